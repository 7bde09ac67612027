package com.jaldator.library.reports.gettransactiondetails;

import com.jaldator.library.BaseRequest;

/**
 * The request of GetTransactionDetails: reads one transaction and the images kept with it.
 */
public class GetTransactionDetailsRequest extends BaseRequest {
    private String transactionId;

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
