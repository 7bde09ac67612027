package com.jaldator.library.session.callback;

import com.jaldator.library.session.cancelsession.CancelSessionReply;

/**
 * Takes the reply of CancelSession on the UI thread; null when the call gave nothing to parse.
 */
public interface CancelSessionCallback {
    void getCancelSessionReply(CancelSessionReply reply);
}
