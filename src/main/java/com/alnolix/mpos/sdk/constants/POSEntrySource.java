package com.alnolix.mpos.sdk.constants;

/**
 * What read the card.
 */
public enum POSEntrySource {
    Unknown, CardReader, Keypad, WebPage
}
