package com.valnetia.roamreaderunifiedapi.landi.communicationadapter;

import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;

/**
 * The communication manager of the Landi readers: their adapter.
 */
public class LandiCommunicationManager extends BaseCommunicationManager {
    public LandiCommunicationManager() {
        super(new LandiCommunicationAdapter());
    }
}
