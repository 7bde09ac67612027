package com.jaldator.library.session.parser;

import com.jaldator.library.session.searchsessions.SearchSessionsReply;

import org.json.JSONObject;

/**
 * Builds the reply of SearchSessions from the gateway's reply object, or an error reply from the raw text.
 */
public class SearchSessionsParser {
    public SearchSessionsReply getSearchSessionReply(JSONObject reply, String raw) throws Exception {
        return new SearchSessionsReply().read(reply, raw);
    }
}
