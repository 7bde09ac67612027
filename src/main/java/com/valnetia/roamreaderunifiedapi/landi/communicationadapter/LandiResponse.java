package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.constants.ErrorCode;
import com.valnetia.roamreaderunifiedapi.constants.ResponseCode;
import com.valnetia.roamreaderunifiedapi.utils.ByteUtils;

import java.util.Arrays;

/**
 * A Landi reader's answer: a two-byte response code (9000 success, 9100 suspended, any other an
 * error whose code it is), then the data.
 */
public class LandiResponse {
    private final int code;
    private final byte[] data;

    public LandiResponse(byte[] bytes) {
        if (bytes == null || bytes.length < 2)
            throw new IllegalArgumentException("no response code");
        code = (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF;
        data = Arrays.copyOfRange(bytes, 2, bytes.length);
    }

    public ResponseCode responseCode() {
        return code == 0x9000 ? ResponseCode.Success : code == 0x9100 ? ResponseCode.Suspended : ResponseCode.Error;
    }

    /** The response code as hex, such as "6F01". */
    public String getResponseCode() {
        return String.format("%04X", code);
    }

    /** The error of an error response; null otherwise. */
    public ErrorCode getErrorCode() {
        return responseCode() == ResponseCode.Error ? ErrorCode.getEnum(code) : null;
    }

    public byte[] getDataBytes() {
        return data;
    }

    public String getData() {
        return ByteUtils.byteArray2HexString(data);
    }
}
