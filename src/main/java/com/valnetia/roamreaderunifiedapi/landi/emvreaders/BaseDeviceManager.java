package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;

/**
 * What the Landi device managers share: their communication manager, the controls of a reader
 * without keypad or display, and the release.
 */
public abstract class BaseDeviceManager implements DeviceManager {
    protected BaseCommunicationManager communicationManager;

    protected DisplayControl getNotSupportedDisplayControl() {
        return new DisplayControl() {
        };
    }

    protected KeyPadControl getNotSupportedKeyPadControl() {
        return new KeyPadControl() {
        };
    }

    @Override
    public boolean release() {
        return communicationManager.release();
    }
}
