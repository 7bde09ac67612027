package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.FirmwareUpdateAction;

/**
 * A container for the capabilities of the connected device.
 */
public class Capabilities
{
    public final Boolean storeAndForwardCapable;
    public final Boolean EMVCapable;
    public final FirmwareUpdateAction firmwareUpdateAction;
    public final Boolean isEMVConfigUptoDate;
    public final Integer storedTransactionsAmountLimit;

    /**
     * Instantiates a new Capabilities.
     *
     * @param storeAndForwardCapable store and forward capable of connected device
     * @param EMVCapable             emv capable of connected device
     * @param firmwareUpdateAction   firmware update action
     * @param isEMVConfigUptoDate    EMV config update status
     * @param storedTransactionsAmountLimit   amount limit for stored transactions
     */
    public Capabilities(Boolean storeAndForwardCapable, Boolean EMVCapable, FirmwareUpdateAction firmwareUpdateAction,
                        Boolean isEMVConfigUptoDate, Integer storedTransactionsAmountLimit)
    {
        this.storeAndForwardCapable = storeAndForwardCapable;
        this.EMVCapable = EMVCapable;
        this.firmwareUpdateAction = firmwareUpdateAction;
        this.isEMVConfigUptoDate = isEMVConfigUptoDate;
        this.storedTransactionsAmountLimit = storedTransactionsAmountLimit;
    }

    /**
     * Get firmware update action of connected device
     *
     * @return the {@link FirmwareUpdateAction}
     */
    public FirmwareUpdateAction getFirmwareUpdateAction()
    {
        return this.firmwareUpdateAction;
    }

    /**
     * Returns the amount limit for Store and Forward transactions.
     * If the value returned is -1, the value is undefined
     *
     * @return amount limit or -1
     */
    public int getStoredTransactionsAmountLimit()
    {
        // Null maps to -1 so callers get a primitive int and can tell "undefined" apart from a
        // real limit such as 0.
        return this.storedTransactionsAmountLimit == null ? -1 : this.storedTransactionsAmountLimit;
    }

    /**
     * Boolean flag to indicate if connected device supports EMV capabilities
     *
     * @return true EMV capable, false otherwise.
     */
    public boolean isEMVCapable()
    {
        // Auto-unboxing; throws NullPointerException if the device did not report this flag.
        return this.EMVCapable;
    }

    /**
     * Boolean flag to indicate if the EMV configuration on the connected device is updated
     *
     * @return true if updated, false otherwise
     */
    public boolean isEMVConfigUptoDate()
    {
        return this.isEMVConfigUptoDate;
    }

    /**
     * Boolean flag to indicate if connected device supports Store and Forward capabilities
     *
     * @return true if supported, false otherwise
     */
    public boolean isStoreAndForwardCapable()
    {
        return this.storeAndForwardCapable;
    }

    @Override
    public String toString()
    {
        return "Capabilities{" +
                "\nstoreAndForwardCapable=" + storeAndForwardCapable +
                ", \nEMVCapable=" + EMVCapable +
                ", \nfirmwareUpdateAction=" + firmwareUpdateAction +
                ", \nisEMVConfigUptoDate=" + isEMVConfigUptoDate +
                ", \nstoredTransactionsAmountLimit=" + storedTransactionsAmountLimit +
                '}';
    }
}
