package com.jaldator.library.session.parser;

import com.jaldator.library.session.checksession.CheckSessionReply;

import org.json.JSONObject;

/**
 * Builds the reply of CheckSession from the gateway's reply object, or an error reply from the raw text.
 */
public class CheckSessionParser {
    public CheckSessionReply getCheckSessionReply(JSONObject reply, String raw) throws Exception {
        return new CheckSessionReply().read(reply, raw);
    }
}
