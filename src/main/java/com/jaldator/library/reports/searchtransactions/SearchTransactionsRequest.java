package com.jaldator.library.reports.searchtransactions;

import com.jaldator.library.BaseRequest;

/**
 * The request of SearchTransactions: finds the transactions between two dates (yyyyMMdd).
 */
public class SearchTransactionsRequest extends BaseRequest {
    private String fromDate;
    private String toDate;

    public void setFromDate(String fromDate) {
        this.fromDate = fromDate;
    }

    public void setToDate(String toDate) {
        this.toDate = toDate;
    }
}
