package com.jaldator.library.session.parser;

import com.jaldator.library.session.cancelsession.CancelSessionReply;

import org.json.JSONObject;

/**
 * Builds the reply of CancelSession from the gateway's reply object, or an error reply from the raw text.
 */
public class CancelSessionParser {
    public CancelSessionReply getCancelSessionReply(JSONObject reply, String raw) throws Exception {
        return new CancelSessionReply().read(reply, raw);
    }
}
