package com.alnolix.mpos.sdk.callbacks;

/**
 * Takes the answer to set security questions, on the main thread (ResponseDelegate).
 */
public interface SetSecurityQuestionsCallback {
    void done(Integer result);
}
