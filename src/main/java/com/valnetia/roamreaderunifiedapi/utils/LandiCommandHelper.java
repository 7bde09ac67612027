package com.valnetia.roamreaderunifiedapi.utils;

/**
 * Command frames for the Landi readers: class FF, instruction, P1, P2, Le, as hex.
 */
public final class LandiCommandHelper {
    /** Puts the reader in firmware update mode, ready for a download. */
    public static String getEnableFirmwareUpdateCommand() {
        return "FF8E000000";
    }
}
