package com.jaldator.library.session.parser;

import com.jaldator.library.session.createsession.CreateSessionReply;

import org.json.JSONObject;

/**
 * Builds the reply of CreateSession from the gateway's reply object, or an error reply from the raw text.
 */
public class CreateSessionParser {
    public CreateSessionReply getCreateSessionReply(JSONObject reply, String raw) throws Exception {
        return new CreateSessionReply().read(reply, raw);
    }
}
