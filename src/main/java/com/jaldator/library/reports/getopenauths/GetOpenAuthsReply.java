/*
 * BaseReply.read fills transactionIds from a JSON array under that key, taking each element as a
 * string, and fills total from the "total" key as text.
 */
package com.jaldator.library.reports.getopenauths;

import com.jaldator.library.BaseReply;

import java.util.List;

/**
 * The gateway's reply to GetOpenAuths.
 */
public class GetOpenAuthsReply extends BaseReply {
    private List<String> transactionIds;
    private String total;

    public List<String> getTransactionIds() {
        return transactionIds;
    }

    public String getTotal() {
        return total;
    }
}
