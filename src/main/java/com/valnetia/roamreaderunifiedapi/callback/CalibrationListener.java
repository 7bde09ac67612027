package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.CalibrationResult;
import com.valnetia.roamreaderunifiedapi.data.CalibrationParameters;

/**
 * Follows an audio jack calibration: its progress, its messages and its result.
 */
public interface CalibrationListener {
    void onComplete(CalibrationResult result, CalibrationParameters parameters);

    void onInformation(String information);

    void onProgress(double progress);
}
