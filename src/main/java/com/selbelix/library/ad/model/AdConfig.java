/*
 * Mutable holder for one ad id entry: each field starts null and changes only through its setter,
 * which stores the value given without any check.
 */
package com.selbelix.library.ad.model;

/**
 * One id_config entry: its name, ad type, unit id and the unit id for new users.
 */
public class AdConfig {
    private String name;
    private String adType;
    private String id;
    private String freshId;

    public void setName(String name) {
        this.name = name;
    }

    public void setAdType(String adType) {
        this.adType = adType;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFreshId(String freshId) {
        this.freshId = freshId;
    }
}
