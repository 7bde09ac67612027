package com.jaldator.library.session.callback;

import com.jaldator.library.session.checksession.CheckSessionReply;

/**
 * Takes the reply of CheckSession on the UI thread; null when the call gave nothing to parse.
 */
public interface CheckSessionCallback {
    void getCheckSessionReply(CheckSessionReply reply);
}
