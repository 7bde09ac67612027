package com.jaldator.library.session.checksession;

import com.jaldator.library.BaseRequest;

/**
 * The request of CheckSession: asks for a session's status.
 */
public class CheckSessionRequest extends BaseRequest {
    private String sessionId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
