/*
 * Carries CreateSession's result: the new session's ID, which the other session requests take
 * through setSessionId, and its status.
 */
package com.jaldator.library.session.createsession;

import com.jaldator.library.BaseReply;

/**
 * The gateway's reply to CreateSession.
 */
public class CreateSessionReply extends BaseReply {
    private String sessionId;
    private String status;

    public String getSessionId() {
        return sessionId;
    }

    public String getStatus() {
        return status;
    }
}
