package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.ProcessorInfo;

/**
 * Takes the answer to get processor info, on the main thread (ResponseDelegate).
 */
public interface GetProcessorInfoCallback {
    void done(Integer result, ProcessorInfo processorInfo);
}
