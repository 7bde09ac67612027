/*
 * Carries the session status CheckSession returned, as text; CheckSessionParser builds it.
 */
package com.jaldator.library.session.checksession;

import com.jaldator.library.BaseReply;

/**
 * The gateway's reply to CheckSession.
 */
public class CheckSessionReply extends BaseReply {
    private String status;

    public String getStatus() {
        return status;
    }
}
