package com.jaldator.library.session.destroysession;

import com.jaldator.library.BaseRequest;

/**
 * The request of DestroySession: deletes a session.
 */
public class DestroySessionRequest extends BaseRequest {
    private String sessionId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
