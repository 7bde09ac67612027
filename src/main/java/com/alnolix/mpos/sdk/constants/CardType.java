package com.alnolix.mpos.sdk.constants;

/**
 * The card brand.
 */
public enum CardType {
    Unknown, Visa, MasterCard, Amex, Discover
}
