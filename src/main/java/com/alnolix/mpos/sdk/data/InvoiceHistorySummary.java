package com.alnolix.mpos.sdk.data;

import java.util.List;

/**
 * Contains summary information about an individual merchant invoice in a transaction history.
 *
 * This information includes the fields {@code invoiceId, transactions}.
 */
public class InvoiceHistorySummary {

    /*
     * Fields
     */

    /**
     * Invoice id.
     */
    public String invoiceId;
    /**
     * The transactions of the invoice.
     */
    public List<TransactionHistorySummary> transactions;

    /*
     * Public
     */

    /**
     * Create a new instance with the given invoice id and transaction list.
     *
     * @param invoiceId      invoice id
     * @param transactions   the {@link TransactionHistorySummary} list
     */
    public InvoiceHistorySummary(String invoiceId, List<TransactionHistorySummary> transactions) {
        // The transaction list is kept by reference, not copied; a null list is accepted and stays
        // null.
        this.invoiceId = invoiceId;
        this.transactions = transactions;
    }

    /**
     * Returns the merchant invoice id.
     *
     * @return the merchant invoice id
     */
    public String getInvoiceId() {
        return invoiceId;
    }

    /**
     * Returns the transactions.
     *
     * @return the {@link TransactionHistorySummary} list
     */
    public List<TransactionHistorySummary> getTransactions() {
        // Callers get the same list instance, so changes they make also change this summary.
        return transactions;
    }

    /**
     * Returns this object as a string.
     *
     * @return this object represented as a string
     */
    @Override
    public String toString() {
        return "InvoiceHistorySummary{" +
                "invoiceId='" + invoiceId + '\'' +
                ", transactions=" + transactions +
                '}';
    }
}
