/*
 * Holds the QR URL template list; getUrls returns the very list passed to setUrls, not a copy.
 */
package com.selbelix.library.ad.model;

import java.util.List;

/**
 * QR image URL templates, each with one %s for the encoded share link; null until configured.
 */
public class QrCodeConfig {
    private List<String> urls;

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }
}
