package com.valnetia.roamreaderunifiedapi.constants;

/**
 * How the reader is reached. UsbHid is the USB mode the reader takes for firmware downloads and
 * key injection; Usb is its command mode.
 */
public enum CommunicationType {
    AudioJack, Bluetooth, Usb, UsbHid, UNKNOWN
}
