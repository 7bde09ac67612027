/*
 * Translates the library's CommunicationType into the SDK's DeviceCommunicationChannel and back,
 * and turns a one-byte hex progress code into a ProgressMessage. The two channel maps are inverse
 * for Bluetooth, Usb and UsbHid. Any other value falls to the audio-jack default in both
 * directions.
 */
package com.valnetia.roamreaderunifiedapi.utils;

import com.landicorp.emv.comm.api.CommunicationManagerBase.DeviceCommunicationChannel;
import com.valnetia.roamreaderunifiedapi.constants.CommunicationType;
import com.valnetia.roamreaderunifiedapi.constants.ProgressMessage;

/**
 * Translates between the library's link types and the Landi SDK's channels, and names the
 * reader's progress codes.
 */
public final class LandiHelper {
    public static DeviceCommunicationChannel getDeviceCommunicationChannel(CommunicationType type) {
        // A null type throws NullPointerException, as a switch on a null enum does. Every type not
        // listed, AudioJack included, gets AUDIOJACK.
        switch (type) {
            case Bluetooth:
                return DeviceCommunicationChannel.BLUETOOTH;
            case Usb:
                // Usb is the TLV command channel and UsbHid the HID channel, so the connection
                // behaviours choose the mode by type alone.
                return DeviceCommunicationChannel.USB_TLV;
            case UsbHid:
                return DeviceCommunicationChannel.USB_HID;
            default:
                return DeviceCommunicationChannel.AUDIOJACK;
        }
    }

    public static CommunicationType getCommunicationType(DeviceCommunicationChannel channel) {
        switch (channel) {
            case BLUETOOTH:
                return CommunicationType.Bluetooth;
            case USB_TLV:
                return CommunicationType.Usb;
            case USB_HID:
                return CommunicationType.UsbHid;
            default:
                return CommunicationType.AudioJack;
        }
    }

    /** The reader's progress code (one byte as hex) while a command runs. */
    public static ProgressMessage getProgressMessage(String hex) {
        // Matches the exact text, so "01" is PleaseInsertCard but "1" or "001" gives Unknown. A
        // null code throws.
        switch (hex) {
            case "01":
                return ProgressMessage.PleaseInsertCard;
            case "02":
                return ProgressMessage.CardInserted;
            default:
                return ProgressMessage.Unknown;
        }
    }
}
