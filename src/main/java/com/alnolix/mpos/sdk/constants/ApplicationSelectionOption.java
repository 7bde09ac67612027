package com.alnolix.mpos.sdk.constants;

/**
 * How the reader chooses among a card's applications.
 */
public enum ApplicationSelectionOption {
    CardholderSelection, AutomaticSelection
}
