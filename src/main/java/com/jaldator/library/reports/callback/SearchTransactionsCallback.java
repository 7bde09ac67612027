package com.jaldator.library.reports.callback;

import com.jaldator.library.reports.searchtransactions.SearchTransactionsReply;

/**
 * Takes the reply of SearchTransactions on the UI thread; null when the call gave nothing to parse.
 */
public interface SearchTransactionsCallback {
    void getSearchTransactionsReply(SearchTransactionsReply reply);
}
