package com.jaldator.library.images.parser;

import com.jaldator.library.images.uploadreceipt.UploadReceiptReply;

import org.json.JSONObject;

/**
 * Builds the reply of UploadReceipt from the gateway's reply object, or an error reply from the raw text.
 */
public class UploadReceiptParser {
    public UploadReceiptReply getUploadReceiptReply(JSONObject reply, String raw) throws Exception {
        return new UploadReceiptReply().read(reply, raw);
    }
}
