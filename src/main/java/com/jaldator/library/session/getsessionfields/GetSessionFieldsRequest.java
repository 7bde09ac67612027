package com.jaldator.library.session.getsessionfields;

import com.jaldator.library.BaseRequest;

/**
 * The request of GetSessionFields: reads a session's fields.
 */
public class GetSessionFieldsRequest extends BaseRequest {
    private String sessionId;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }
}
