package com.jaldator.library.session.parser;

import com.jaldator.library.session.getsessionfields.GetSessionFieldsReply;

import org.json.JSONObject;

/**
 * Builds the reply of GetSessionFields from the gateway's reply object, or an error reply from the raw text.
 */
public class GetSessionFieldsParser {
    public GetSessionFieldsReply getSessionFieldsReply(JSONObject reply, String raw) throws Exception {
        return new GetSessionFieldsReply().read(reply, raw);
    }
}
