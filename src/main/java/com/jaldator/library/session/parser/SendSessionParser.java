package com.jaldator.library.session.parser;

import com.jaldator.library.session.sendsession.SendSessionReply;

import org.json.JSONObject;

/**
 * Builds the reply of SendSession from the gateway's reply object, or an error reply from the raw text.
 */
public class SendSessionParser {
    public SendSessionReply getSendSessionReply(JSONObject reply, String raw) throws Exception {
        return new SendSessionReply().read(reply, raw);
    }
}
