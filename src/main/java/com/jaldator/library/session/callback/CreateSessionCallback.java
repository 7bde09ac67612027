package com.jaldator.library.session.callback;

import com.jaldator.library.session.createsession.CreateSessionReply;

/**
 * Takes the reply of CreateSession on the UI thread; null when the call gave nothing to parse.
 */
public interface CreateSessionCallback {
    void getCreateSessionReply(CreateSessionReply reply);
}
