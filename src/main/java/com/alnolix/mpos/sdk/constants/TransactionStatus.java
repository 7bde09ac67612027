package com.alnolix.mpos.sdk.constants;

/**
 * Where a transaction stands.
 */
public enum TransactionStatus {
    Unknown, Approved, Declined, Voided, Refunded
}
