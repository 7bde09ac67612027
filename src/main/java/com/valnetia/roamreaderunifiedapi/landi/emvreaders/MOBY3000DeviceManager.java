/*
 * Provides the MOBY3000 reader manager as a single shared instance, built on a
 * LandiCommunicationManager unless another communication manager is supplied. It reports Bluetooth
 * and USB support but not audio jack, NFC or RKI. It hands back not-supported display and keypad
 * controls.
 */
package com.valnetia.roamreaderunifiedapi.landi.emvreaders;

import com.valnetia.roamreaderunifiedapi.DeviceManager;
import com.valnetia.roamreaderunifiedapi.DisplayControl;
import com.valnetia.roamreaderunifiedapi.KeyPadControl;
import com.valnetia.roamreaderunifiedapi.TransactionManager;
import com.valnetia.roamreaderunifiedapi.communicationmanager.BaseCommunicationManager;
import com.valnetia.roamreaderunifiedapi.constants.DeviceType;
import com.valnetia.roamreaderunifiedapi.landi.communicationadapter.LandiCommunicationManager;

public class MOBY3000DeviceManager extends BaseDeviceManager implements TransactionManager {

    /**
     * Cached instance, null until the first getInstance call and again after release.
     */
    private static DeviceManager instance;

    /**
     * Private, so instances are created only through getInstance.
     */
    private MOBY3000DeviceManager(BaseCommunicationManager communicationManager) {
        this.communicationManager = communicationManager;
    }


    public static DeviceManager getInstance() {
        if (instance == null) {
            instance = new MOBY3000DeviceManager(new LandiCommunicationManager());
        }
        return instance;
    }

    /**
     * The given communication manager is used only when no instance exists yet; otherwise it is
     * ignored and the existing instance is returned.
     */
    public static DeviceManager getInstance(BaseCommunicationManager communicationManager) {
        if (instance == null) {
            instance = new MOBY3000DeviceManager(communicationManager);
        }
        return instance;
    }

    @Override
    public boolean supportsBluetoothInterface() {
        return true;
    }

    @Override
    public boolean supportsAudioJackInterface() {
        return false;
    }

    @Override
    public boolean supportsNFC() {
        return false;
    }

    @Override
    public boolean supportsUSBInterface() {
        return true;
    }

    @Override
    public boolean supportsRKI() {
        return false;
    }

    @Override
    public DisplayControl getDisplayControl() {
        // This class extends BaseDeviceManager directly rather than the keypad-and-display base,
        // so both controls come from the not-supported factories.
        return getNotSupportedDisplayControl();
    }

    @Override
    public KeyPadControl getKeypadControl() {
        return getNotSupportedKeyPadControl();
    }

    @Override
    public boolean release() {
        // Cleared before delegating, so the next getInstance call builds a fresh manager.
        instance = null;

        return super.release();
    }

    @Override
    public DeviceType getType() {
        return DeviceType.MOBY3000;
    }


}
