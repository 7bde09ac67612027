package com.jaldator.library.images.callback;

import com.jaldator.library.images.uploadreceipt.UploadReceiptReply;

/**
 * Takes the reply of UploadReceipt on the UI thread; null when the call gave nothing to parse.
 */
public interface UploadReceiptCallback {
    void getUploadReceiptReply(UploadReceiptReply reply);
}
