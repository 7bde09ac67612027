package com.jaldator.library.reports.parser;

import com.jaldator.library.reports.searchtransactions.SearchTransactionsReply;

import org.json.JSONObject;

/**
 * Builds the reply of SearchTransactions from the gateway's reply object, or an error reply from the raw text.
 */
public class SearchTransactionsParser {
    public SearchTransactionsReply getSearchTransactionsReply(JSONObject reply, String raw) throws Exception {
        return new SearchTransactionsReply().read(reply, raw);
    }
}
