package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The library's errors. Those with a code come from the reader side: the reader SDK's link errors
 * (positive), its download errors (-1 to -15) and the reader's own status words (0x6Fxx).
 */
public enum ErrorCode {
    CardReaderBusy, CardReaderNotConnected, InvalidParameters, ReaderNotInitialized, TriggerRkiFailed,
    InvalidCommandResponse, ReaderGeneralError, ReaderInterrupted, ReaderTimeout, ERROR_READING_KSN,
    G4x_DECODE_UNKNOWN_ERROR, G4X_DECODE_SWIPE_FAIL, G4X_DECODE_TAP_FAIL, G4X_DECODE_CRC_ERROR, G4X_DECODE_COMM_ERROR,
    G4X_DECODE_CARD_NOT_SUPPORTED,
    CANCEL_EXCHANGE_SUCCESS(11), DEVICE_NOT_DETECTED(12), AUDIO_STREAM_INTERRUPTED(13),
    MEDIA_SERVICE_TERMINATED_OR_RESTARTED(14), AUDIO_PLAYED_BY_ANOTHER_APPLICATION(15), BLUETOOTH_CHANNEL_DISCONNECTED(20),
    DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE(-1), DOWNLOAD_ERROR_NOT_SURPPORT_FILE_TYPE_IN_UNS(-2),
    DOWNLOAD_ERROR_HANDSHAKE_FAILED(-3), DOWNLOAD_ERROR_FILEPATH_WRONG(-4), DOWNLOAD_ERROR_FILE_OPERATE_FAILED(-5),
    DOWNLOAD_ERROR_DEVICE_NOT_OPEN(-6), DOWNLOAD_ERROR_IS_DOWNLOADING_STATE(-7), DOWNLOAD_ERROR_NO_RESPOND_ACK(-8),
    DOWNLOAD_ERROR_WRONG_FRAM(-9), DOWNLOAD_ERROR_EXCHANGE_ERROR_STATE(-10), DOWNLOAD_ERROR_BLUETOOTH_DISCONNECTED(-11),
    DOWNLOAD_ERROR_HANDSHAKE_TIMEOUT(-12), DOWNLOAD_ERROR_UNS_FILE_CRC_ERROR(-13), DOWNLOAD_ERROR_SUSPEND_OK(-14),
    DOWNLOAD_ERROR_SUSPEND_FAILED(-15), DOWNLOAD_ERROR_UNKNOWN_ERROR,
    CardExpired(0x6F01), CardNotYetValid(0x6F02), RSAKeyNotFound(0x6F03);

    private final int code;

    ErrorCode() {
        this(0);
    }

    ErrorCode(int code) {
        this.code = code;
    }

    /** The error of a reader-side code; a code the library does not know is a general error. */
    public static ErrorCode getEnum(int code) {
        for (ErrorCode errorCode : values())
            if (errorCode.code != 0 && errorCode.code == code)
                return errorCode;
        return ReaderGeneralError;
    }
}
