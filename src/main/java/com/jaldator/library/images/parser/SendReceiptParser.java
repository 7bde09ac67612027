package com.jaldator.library.images.parser;

import com.jaldator.library.images.sendreceipt.SendReceiptReply;

import org.json.JSONObject;

/**
 * Builds the reply of SendReceipt from the gateway's reply object, or an error reply from the raw text.
 */
public class SendReceiptParser {
    public SendReceiptReply getSendReceiptReply(JSONObject reply, String raw) throws Exception {
        return new SendReceiptReply().read(reply, raw);
    }
}
