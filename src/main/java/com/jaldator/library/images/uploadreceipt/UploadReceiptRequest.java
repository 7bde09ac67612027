package com.jaldator.library.images.uploadreceipt;

import com.jaldator.library.BaseRequest;

/**
 * The request of UploadReceipt: keeps a receipt image (base64 PNG) with a transaction.
 */
public class UploadReceiptRequest extends BaseRequest {
    private String transactionId;
    private String image;

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
