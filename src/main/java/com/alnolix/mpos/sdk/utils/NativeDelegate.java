package com.alnolix.mpos.sdk.utils;

import java.util.UUID;

/**
 * What the native side asks of the app: where to keep its database and firmware files, and the
 * installation's identifier.
 */
public abstract class NativeDelegate {
    public abstract String getDatabasePath();

    public abstract String getFirmwaresPath();

    public abstract String getInstallationIdentifier();

    public String getUUID() {
        return UUID.randomUUID().toString();
    }
}
