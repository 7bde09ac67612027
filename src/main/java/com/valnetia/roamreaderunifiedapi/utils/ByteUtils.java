package com.valnetia.roamreaderunifiedapi.utils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Hex text and byte conversions of reader frames.
 */
public final class ByteUtils {
    /** The bytes of a hex string; null when it is not whole hex bytes. */
    public static List<Byte> hexString2ByteArrayList(String hex) {
        if (hex == null || hex.length() % 2 != 0 || !hex.matches("[0-9A-Fa-f]*"))
            return null;
        List<Byte> bytes = new ArrayList<>();
        for (int i = 0; i < hex.length(); i += 2)
            bytes.add((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        return bytes;
    }

    public static String byteArray2HexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null)
            for (byte b : bytes)
                hex.append(String.format("%02X", b));
        return hex.toString();
    }

    /** A fixed-width text field of a frame, one character a byte. */
    public static String byteArray2StringFromIndexWithLength(byte[] bytes, int index, int length) {
        return new String(bytes, index, length, StandardCharsets.ISO_8859_1);
    }
}
