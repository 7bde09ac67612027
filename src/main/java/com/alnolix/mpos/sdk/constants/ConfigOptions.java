package com.alnolix.mpos.sdk.constants;

/**
 * Whether an account setting is off, optional or required.
 */
public enum ConfigOptions {
    Off, Optional, Required
}
