package com.jaldator.library.images.parser;

import com.jaldator.library.images.uploadsignature.UploadSignatureReply;

import org.json.JSONObject;

/**
 * Builds the reply of UploadSignature from the gateway's reply object, or an error reply from the raw text.
 */
public class UploadSignatureParser {
    public UploadSignatureReply getUploadSignatureReply(JSONObject reply, String raw) throws Exception {
        return new UploadSignatureReply().read(reply, raw);
    }
}
