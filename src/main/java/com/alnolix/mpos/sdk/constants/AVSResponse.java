package com.alnolix.mpos.sdk.constants;

/**
 * The address verification result.
 */
public enum AVSResponse {
    Unknown, Match, NoMatch, NotVerified
}
