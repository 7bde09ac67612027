package com.valnetia.roamreaderunifiedapi;

/**
 * The reader's display; a reader without one has a control that supports nothing.
 */
public interface DisplayControl {
}
