package com.valnetia.roamreaderunifiedapi.callback;

import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.Map;

/**
 * Receives a command's response as a map of parameters (Command, ResponseCode, ErrorCode and the
 * data the command returns).
 */
public interface DeviceResponseHandler {
    void onResponse(Map<Parameter, Object> data);
}
