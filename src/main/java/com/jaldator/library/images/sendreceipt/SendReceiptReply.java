/*
 * Holds the status that BaseReply.read copies from the reply's "status" key; it is null when the
 * key is absent.
 */
package com.jaldator.library.images.sendreceipt;

import com.jaldator.library.BaseReply;

/**
 * The gateway's reply to SendReceipt.
 */
public class SendReceiptReply extends BaseReply {
    private String status;

    public String getStatus() {
        return status;
    }
}
