package com.jaldator.library.session.cancelsession;

import com.jaldator.library.BaseRequest;

/**
 * The request of CancelSession: cancels an open session.
 */
public class CancelSessionRequest extends BaseRequest {
    private String sessionId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
