package com.alnolix.mpos.sdk.constants;

/**
 * Why a pending transaction is reversed.
 */
public enum ReversalReason {
    Unknown, Timeout, CardRemoved
}
