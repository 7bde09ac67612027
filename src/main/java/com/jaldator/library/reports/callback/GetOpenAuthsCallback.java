package com.jaldator.library.reports.callback;

import com.jaldator.library.reports.getopenauths.GetOpenAuthsReply;

/**
 * Takes the reply of GetOpenAuths on the UI thread; null when the call gave nothing to parse.
 */
public interface GetOpenAuthsCallback {
    void getOpenAuthsReply(GetOpenAuthsReply reply);
}
