package com.jaldator.library.reports.parser;

import com.jaldator.library.reports.getopenbatch.GetOpenBatchReply;

import org.json.JSONObject;

/**
 * Builds the reply of GetOpenBatch from the gateway's reply object, or an error reply from the raw text.
 */
public class GetOpenBatchParser {
    public GetOpenBatchReply getOpenBatchReply(JSONObject reply, String raw) throws Exception {
        return new GetOpenBatchReply().read(reply, raw);
    }
}
