package com.jaldator.library.images.parser;

import com.jaldator.library.images.uploadcheck.UploadCheckReply;

import org.json.JSONObject;

/**
 * Builds the reply of UploadCheck from the gateway's reply object, or an error reply from the raw text.
 */
public class UploadCheckParser {
    public UploadCheckReply getUploadCheckReply(JSONObject reply, String raw) throws Exception {
        return new UploadCheckReply().read(reply, raw);
    }
}
