/*
 * Carries the session status CancelSession returned, as text; CancelSessionParser builds it.
 */
package com.jaldator.library.session.cancelsession;

import com.jaldator.library.BaseReply;

/**
 * The gateway's reply to CancelSession.
 */
public class CancelSessionReply extends BaseReply {
    private String status;

    public String getStatus() {
        return status;
    }
}
