/*
 * Carries the IDs of the transactions SearchTransactions found between its two dates, as a list
 * returned uncopied.
 */
package com.jaldator.library.reports.searchtransactions;

import com.jaldator.library.BaseReply;

import java.util.List;

/**
 * The gateway's reply to SearchTransactions.
 */
public class SearchTransactionsReply extends BaseReply {
    private List<String> transactionIds;

    public List<String> getTransactionIds() {
        return transactionIds;
    }
}
