package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.UserProfile;

/**
 * Takes the answer to refresh user session, on the main thread (ResponseDelegate).
 */
public interface RefreshUserSessionCallback {
    void done(Integer result, UserProfile userProfile);
}
