package com.alnolix.mpos.sdk.constants;

/**
 * How the card data entered the point of sale.
 */
public enum POSEntryMode {
    Unknown, Keyed, Swipe, ContactEMV, ContactlessEMV, SecureCardEntry
}
