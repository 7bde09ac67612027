package com.valnetia.roamreaderunifiedapi.data;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

/**
 * A parameter a command accepts, and whether the command requires it.
 */
public class EMVTag {
    private final Parameter param;
    private final boolean mandatory;

    public EMVTag(Parameter param, boolean mandatory) {
        this.param = param;
        this.mandatory = mandatory;
    }

    public Parameter getParam() {
        return param;
    }

    public boolean isMandatory() {
        return mandatory;
    }
}
