package com.alnolix.mpos.sdk.constants;

/**
 * A way to pay the account accepts.
 */
public enum TenderType {
    Card, Cash
}
