package com.alnolix.mpos.sdk.constants;

/**
 * How the card was presented.
 */
public enum CardPresentment {
    Unknown, CardPresent, CardNotPresent
}
