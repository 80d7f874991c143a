/*
 * Checked exception the HTTP code raises on a 400 response.
 */
package com.veltazo.lib.utils.net;

public class BadRequestException extends Exception {

    public BadRequestException(String msg) {
        super(msg);
    }
}
