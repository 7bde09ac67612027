/*
 * Holds the imageId that BaseReply.read copies from the reply's "imageId" key; it is null when the
 * key is absent.
 */
package com.jaldator.library.images.uploadreceipt;

import com.jaldator.library.BaseReply;

/**
 * The gateway's reply to UploadReceipt.
 */
public class UploadReceiptReply extends BaseReply {
    private String imageId;

    public String getImageId() {
        return imageId;
    }
}
