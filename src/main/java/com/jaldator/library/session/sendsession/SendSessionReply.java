/*
 * Carries the status SendSession returned after sending a session's payment link, as text.
 */
package com.jaldator.library.session.sendsession;

import com.jaldator.library.BaseReply;

/**
 * The gateway's reply to SendSession.
 */
public class SendSessionReply extends BaseReply {
    private String status;

    public String getStatus() {
        return status;
    }
}
