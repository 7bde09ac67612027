package com.jaldator.library.session.callback;

import com.jaldator.library.session.getsessionfields.GetSessionFieldsReply;

/**
 * Takes the reply of GetSessionFields on the UI thread; null when the call gave nothing to parse.
 */
public interface GetSessionFieldsCallback {
    void getSessionFieldsReply(GetSessionFieldsReply reply);
}
