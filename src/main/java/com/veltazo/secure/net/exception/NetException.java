/*
 * Checked exception that carries only a message, with no cause.
 */
package com.veltazo.secure.net.exception;

public class NetException extends Exception {
    public NetException(String message) {
        super(message);
    }
}
