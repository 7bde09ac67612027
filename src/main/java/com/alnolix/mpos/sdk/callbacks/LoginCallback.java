package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.UserProfile;

/**
 * Takes the answer to login, on the main thread (ResponseDelegate).
 */
public interface LoginCallback {
    void done(Integer result, UserProfile userProfile);
}
