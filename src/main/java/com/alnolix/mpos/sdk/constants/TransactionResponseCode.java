package com.alnolix.mpos.sdk.constants;

/**
 * The processor's answer to a transaction.
 */
public enum TransactionResponseCode {
    Unknown, Approved, Declined, PartiallyApproved
}
