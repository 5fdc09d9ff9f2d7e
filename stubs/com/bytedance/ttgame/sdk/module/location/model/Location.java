package com.bytedance.ttgame.sdk.module.location.model;

/**
 * Stand-in for the SDK's location model.
 */
public class Location {
    private final String countryCode;

    public Location(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
