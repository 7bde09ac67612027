package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The reader models the library drives.
 */
public enum DeviceType {
    MOBY3000
}
