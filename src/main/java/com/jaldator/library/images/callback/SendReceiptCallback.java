package com.jaldator.library.images.callback;

import com.jaldator.library.images.sendreceipt.SendReceiptReply;

/**
 * Takes the reply of SendReceipt on the UI thread; null when the call gave nothing to parse.
 */
public interface SendReceiptCallback {
    void getSendReceiptReply(SendReceiptReply reply);
}
