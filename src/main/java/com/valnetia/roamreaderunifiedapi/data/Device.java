package com.valnetia.roamreaderunifiedapi.data;

/**
 * A reader found or known by its identifier (a Bluetooth address, or none for a wired reader).
 */
public class Device {
    private final String identifier;

    public Device(String identifier) {
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
