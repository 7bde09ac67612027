package com.valnetia.roamreaderunifiedapi.utils;

/**
 * Numbers carried in reader frames.
 */
public final class HexUtils {
    /** The unsigned big-endian value of the bytes. */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes)
            value = value << 8 | b & 0xFF;
        return value;
    }
}
