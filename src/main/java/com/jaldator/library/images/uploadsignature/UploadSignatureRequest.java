package com.jaldator.library.images.uploadsignature;

import com.jaldator.library.BaseRequest;

/**
 * The request of UploadSignature: keeps the cardholder's signature (base64 PNG) with a transaction.
 */
public class UploadSignatureRequest extends BaseRequest {
    private String transactionId;
    private String image;

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
