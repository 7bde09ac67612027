package com.jaldator.library.images.sendreceipt;

import com.jaldator.library.BaseRequest;

/**
 * The request of SendReceipt: e-mails a transaction's receipt image.
 */
public class SendReceiptRequest extends BaseRequest {
    private String transactionId;
    private String email;

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
