package com.valnetia.roamreaderunifiedapi.constants;

/**
 * The kind of a reader's answer.
 */
public enum ResponseCode {
    Success, Error, Suspended
}
