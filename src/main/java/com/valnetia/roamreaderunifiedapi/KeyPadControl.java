package com.valnetia.roamreaderunifiedapi;

/**
 * The reader's keypad; a reader without one has a control that supports nothing.
 */
public abstract class KeyPadControl {
}
