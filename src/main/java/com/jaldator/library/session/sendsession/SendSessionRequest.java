package com.jaldator.library.session.sendsession;

import com.jaldator.library.BaseRequest;

/**
 * The request of SendSession: sends a session's payment link to the customer.
 */
public class SendSessionRequest extends BaseRequest {
    private String sessionId;
    private String email;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
