package com.jaldator.library.images.uploadcheck;

import com.jaldator.library.BaseRequest;

/**
 * The request of UploadCheck: keeps a check image (base64 PNG) with a transaction.
 */
public class UploadCheckRequest extends BaseRequest {
    private String transactionId;
    private String image;

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
