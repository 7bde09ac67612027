package com.valnetia.roamreaderunifiedapi;

import com.valnetia.roamreaderunifiedapi.constants.DeviceType;

/**
 * A reader model: what it supports, its keypad and display, its release.
 */
public interface DeviceManager {
    boolean supportsBluetoothInterface();

    boolean supportsAudioJackInterface();

    boolean supportsNFC();

    boolean supportsUSBInterface();

    boolean supportsRKI();

    DisplayControl getDisplayControl();

    KeyPadControl getKeypadControl();

    boolean release();

    DeviceType getType();
}
