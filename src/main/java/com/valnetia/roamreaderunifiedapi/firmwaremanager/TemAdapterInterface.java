package com.valnetia.roamreaderunifiedapi.firmwaremanager;

import com.valnetia.roamreaderunifiedapi.constants.Command;
import com.valnetia.roamreaderunifiedapi.constants.Parameter;

import java.util.Map;

/**
 * The estate manager's link, which the caller hands to TemCommunicationManager: it runs the
 * estate-manager commands and answers each as a response map.
 */
public interface TemAdapterInterface {
    Map<Parameter, Object> initialize();

    Map<Parameter, Object> execute(Command command);
}
