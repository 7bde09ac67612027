package com.jaldator.library.reports.callback;

import com.jaldator.library.reports.gettransactiondetails.GetTransactionDetailsReply;

/**
 * Takes the reply of GetTransactionDetails on the UI thread; null when the call gave nothing to parse.
 */
public interface GetTransactionDetailsCallback {
    void getTransactionDetailsReply(GetTransactionDetailsReply reply);
}
