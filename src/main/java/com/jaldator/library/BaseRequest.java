package com.jaldator.library;

/**
 * What every gateway request sends: the merchant's API key. Each call's request adds its own
 * fields, which Utility turns into the POST parameters.
 */
public abstract class BaseRequest {
    private String apiKey;

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }
}
