package com.jaldator.library.reports.callback;

import com.jaldator.library.reports.getopenbatch.GetOpenBatchReply;

/**
 * Takes the reply of GetOpenBatch on the UI thread; null when the call gave nothing to parse.
 */
public interface GetOpenBatchCallback {
    void getOpenBatchReply(GetOpenBatchReply reply);
}
