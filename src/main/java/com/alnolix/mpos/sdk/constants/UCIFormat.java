package com.alnolix.mpos.sdk.constants;

/**
 * The format of the unique card identifier a transaction returns.
 */
public enum UCIFormat {
    Unknown, Ingenico, Proprietary
}
