package com.alnolix.mpos.sdk.constants;

/**
 * What the reader's firmware check asks for.
 */
public enum FirmwareUpdateAction {
    Unknown, Optional, Required, NoUpdate
}
