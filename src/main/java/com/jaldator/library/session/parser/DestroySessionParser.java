package com.jaldator.library.session.parser;

import com.jaldator.library.session.destroysession.DestroySessionReply;

import org.json.JSONObject;

/**
 * Builds the reply of DestroySession from the gateway's reply object, or an error reply from the raw text.
 */
public class DestroySessionParser {
    public DestroySessionReply getDestroySessionReply(JSONObject reply, String raw) throws Exception {
        return new DestroySessionReply().read(reply, raw);
    }
}
