package com.alnolix.mpos.sdk.data;

/**
 * The processor the logged-in merchant's payments go to.
 */
public class ProcessorInfo {
    public final String processorName, merchantId;

    public ProcessorInfo(String processorName, String merchantId) {
        this.processorName = processorName;
        this.merchantId = merchantId;
    }
}
