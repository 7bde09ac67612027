/*
 * Carries GetOpenBatch's result: the open batch's transaction IDs, a count and a total, read
 * through getters.
 */
package com.jaldator.library.reports.getopenbatch;

import com.jaldator.library.BaseReply;

import java.util.List;

/**
 * The gateway's reply to GetOpenBatch.
 */
public class GetOpenBatchReply extends BaseReply {
    private List<String> transactionIds;
    private int count;
    private String total;

    /**
     * Hands out the list itself, not a copy, so a change to it changes this reply.
     */
    public List<String> getTransactionIds() {
        return transactionIds;
    }

    public int getCount() {
        return count;
    }

    public String getTotal() {
        return total;
    }
}
