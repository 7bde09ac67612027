package com.jaldator.library.session.callback;

import com.jaldator.library.session.sendsession.SendSessionReply;

/**
 * Takes the reply of SendSession on the UI thread; null when the call gave nothing to parse.
 */
public interface SendSessionCallback {
    void getSendSessionReply(SendSessionReply reply);
}
