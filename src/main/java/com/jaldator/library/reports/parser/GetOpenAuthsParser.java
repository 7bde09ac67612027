package com.jaldator.library.reports.parser;

import com.jaldator.library.reports.getopenauths.GetOpenAuthsReply;

import org.json.JSONObject;

/**
 * Builds the reply of GetOpenAuths from the gateway's reply object, or an error reply from the raw text.
 */
public class GetOpenAuthsParser {
    public GetOpenAuthsReply getOpenAuthReply(JSONObject reply, String raw) throws Exception {
        return new GetOpenAuthsReply().read(reply, raw);
    }
}
