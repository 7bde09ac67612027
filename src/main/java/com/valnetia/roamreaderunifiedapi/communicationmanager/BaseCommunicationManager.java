package com.valnetia.roamreaderunifiedapi.communicationmanager;

import com.valnetia.roamreaderunifiedapi.communicationadapter.CommunicationAdapterInterface;

/**
 * What a device manager talks to its reader through: the reader's adapter.
 */
public abstract class BaseCommunicationManager {
    protected final CommunicationAdapterInterface adapter;

    protected BaseCommunicationManager(CommunicationAdapterInterface adapter) {
        this.adapter = adapter;
    }

    /** Closes the reader's connection. */
    public boolean release() {
        adapter.close(null, null);
        return true;
    }
}
