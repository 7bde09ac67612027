package com.alnolix.mpos.sdk.data;

/**
 * The merchant's transactions between two dates: how many, and their total in cents.
 */
public class TransactionsSummary {
    public final String startDate, endDate;
    public final Integer transactionCount, totalAmount;

    public TransactionsSummary(String startDate, String endDate, Integer transactionCount, Integer totalAmount) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.transactionCount = transactionCount;
        this.totalAmount = totalAmount;
    }
}
