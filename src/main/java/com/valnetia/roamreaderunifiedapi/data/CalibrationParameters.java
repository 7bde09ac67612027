package com.valnetia.roamreaderunifiedapi.data;

import com.landicorp.emv.comm.api.CommParameter;

/**
 * The audio link parameters a calibration found, to open the reader with.
 */
public class CalibrationParameters {
    private final CommParameter params;

    public CalibrationParameters(CommParameter params) {
        this.params = params;
    }

    public CommParameter getParams() {
        return params;
    }
}
