package com.valnetia.roamreaderunifiedapi;

/**
 * A logger a caller gives in place of the library's own; the payment SDK hands it to its native
 * side.
 */
public interface LoggerInterface {
}
