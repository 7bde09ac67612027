package com.valnetia.roamreaderunifiedapi.constants;

/**
 * How an audio jack calibration ended.
 */
public enum CalibrationResult {
    Succeeded, Failed, Interrupted
}
