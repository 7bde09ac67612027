package com.jaldator.library.session.callback;

import com.jaldator.library.session.destroysession.DestroySessionReply;

/**
 * Takes the reply of DestroySession on the UI thread; null when the call gave nothing to parse.
 */
public interface DestroySessionCallback {
    void getDestroySessionReply(DestroySessionReply reply);
}
