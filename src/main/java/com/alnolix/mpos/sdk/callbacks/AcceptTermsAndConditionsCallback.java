package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to accept terms and conditions, on the main thread (ResponseDelegate).
 */
public interface AcceptTermsAndConditionsCallback {
    void done(Integer result);
}
