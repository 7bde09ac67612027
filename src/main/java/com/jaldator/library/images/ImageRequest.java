package com.jaldator.library.images;

import com.jaldator.library.BaseRequest;

/**
 * What the image uploads send: the transaction the image is kept with, and the image (base64 PNG).
 */
public abstract class ImageRequest extends BaseRequest {
    private String transactionId;
    private String image;

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
