package com.jaldator.library.reports.parser;

import com.jaldator.library.reports.gettransactiondetails.GetTransactionDetailsReply;

import org.json.JSONObject;

/**
 * Builds the reply of GetTransactionDetails from the gateway's reply object, or an error reply from the raw text.
 */
public class GetTransactionDetailsParser {
    public GetTransactionDetailsReply getTransactionDetailsReply(JSONObject reply, String raw) throws Exception {
        return new GetTransactionDetailsReply().read(reply, raw);
    }
}
