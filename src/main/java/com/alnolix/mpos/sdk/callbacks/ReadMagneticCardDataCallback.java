package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to read magnetic card data, on the main thread (ResponseDelegate).
 */
public interface ReadMagneticCardDataCallback {
    void done(Integer result, String cardData);
}
