package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.ReversalReason;
import com.alnolix.mpos.sdk.constants.TransactionType;

/**
 * Represents information about an interrupted transaction.
 *
 * This information includes the fields {@code clientTransactionId, totalAmount, subtotalAmount, tipAmount,
 * taxAmount, discountAmount, surchargeAmount, currency, discountDescription, posEntryMode, transactionType,
 * createdTime, reversalReason}.
 *
 */
public class PendingTransaction {

    /*
     * Fields
     */

    /**
     * Client transaction id of the interrupted transaction.
     */
    public final String clientTransactionId;
    /**
     * Total amount of the interrupted transaction.
     */
    public final Integer totalAmount;
    /**
     * Subtotal amount of the interrupted transaction.
     */
    public final Integer subtotalAmount;
    /**
     * Tip amount of the interrupted transaction.
     */
    public final Integer tipAmount;
    /**
     * Tax amount of the interrupted transaction.
     */
    public final Integer taxAmount;
    /**
     * Discount amount of the interrupted transaction.
     */
    public final Integer discountAmount;
    /**
     * Currency of the interrupted transaction.
     */
    public final String currency;
    /**
     * Discount description of the interrupted transaction.
     */
    public final String discountDescription;
    /**
     * Entry mode used by the interrupted transaction.
     */
    public final POSEntryMode posEntryMode;
    /**
     * Transaction type of the interrupted transaction.
     */
    public final TransactionType transactionType;
    /**
     * Timestamp of the interrupted transaction.
     */
    public final String createdTime;
    /**
     * Reason why the transaction could not be voided.
     */
    public final ReversalReason reversalReason;
    /**
     * Surcharge amount of the interrupted transaction.
     */
    public final Integer surchargeAmount;

    /*
     * Public
     */

    /**
     * Creates a pending transaction details object with the specified parameters and no surcharge.
     *
     * @param clientTransactionId the client transaction id
     * @param totalAmount         the total amount
     * @param subtotalAmount      the subtotal amount
     * @param tipAmount           the tip amount
     * @param taxAmount           the tax amount
     * @param discountAmount      the discount amount
     * @param currency            the currency
     * @param discountDescription the discount description
     * @param posEntryMode        the POS entry mode
     * @param transactionType     the transactionType
     * @param createdTime         the transaction date
     * @param reversalReason      the reason why the card reader could not void the transaction
     */
    public PendingTransaction(String clientTransactionId,
                              Integer totalAmount,
                              Integer subtotalAmount,
                              Integer tipAmount,
                              Integer taxAmount,
                              Integer discountAmount,
                              String currency,
                              String discountDescription,
                              POSEntryMode posEntryMode,
                              TransactionType transactionType,
                              String createdTime,
                              ReversalReason reversalReason) {
        // This constructor takes no surcharge; the last statement sets it to 0, not null.
        this.clientTransactionId = clientTransactionId;
        this.totalAmount = totalAmount;
        this.subtotalAmount = subtotalAmount;
        this.tipAmount = tipAmount;
        this.taxAmount = taxAmount;
        this.discountAmount = discountAmount;
        this.currency = currency;
        this.discountDescription = discountDescription;
        this.posEntryMode = posEntryMode;
        this.transactionType = transactionType;
        this.createdTime = createdTime;
        this.reversalReason = reversalReason;
        // Zero rather than null, so getSurchargeAmount never returns null for objects built here
        // and callers can unbox it directly.
        this.surchargeAmount = 0;
    }

    /**
     * Creates a pending transaction details object with the specified parameters.
     *
     * @param clientTransactionId the client transaction id
     * @param totalAmount         the total amount
     * @param subtotalAmount      the subtotal amount
     * @param tipAmount           the tip amount
     * @param taxAmount           the tax amount
     * @param discountAmount      the discount amount
     * @param surchargeAmount     the surcharge amount
     * @param currency            the currency
     * @param discountDescription the discount description
     * @param posEntryMode        the POS entry mode
     * @param transactionType     the transactionType
     * @param createdTime         the transaction date
     * @param reversalReason      the reason why the card reader could not void the transaction
     */
    public PendingTransaction(String clientTransactionId,
                              Integer totalAmount,
                              Integer subtotalAmount,
                              Integer tipAmount,
                              Integer taxAmount,
                              Integer discountAmount,
                              Integer surchargeAmount,
                              String currency,
                              String discountDescription,
                              POSEntryMode posEntryMode,
                              TransactionType transactionType,
                              String createdTime,
                              ReversalReason reversalReason) {
        // Every value is stored as given; amounts may be null and no check ties the total to the
        // subtotal, tip, tax, discount or surcharge.
        this.clientTransactionId = clientTransactionId;
        this.totalAmount = totalAmount;
        this.subtotalAmount = subtotalAmount;
        this.tipAmount = tipAmount;
        this.taxAmount = taxAmount;
        this.discountAmount = discountAmount;
        this.currency = currency;
        this.discountDescription = discountDescription;
        this.posEntryMode = posEntryMode;
        this.transactionType = transactionType;
        this.createdTime = createdTime;
        this.reversalReason = reversalReason;
        // Here the surcharge comes from the caller and may be null, unlike the other constructor,
        // which always uses 0.
        this.surchargeAmount = surchargeAmount;
    }


    /**
     * Returns the interrupted transaction client transaction id.
     *
     * @return the interrupted transaction client transaction id
     */
    public String getClientTransactionId() {
        // Every amount getter returns a boxed Integer that may be null, so unboxing at the call
        // site can throw.
        return clientTransactionId;
    }

    /**
     * Returns the interrupted transaction timestamp.
     *
     * @return the interrupted transaction timestamp
     */
    public String getCreatedTime() {
        // The timestamp is returned as stored; this class does not parse or validate its format.
        return createdTime;
    }

    /**
     * The interrupted transaction currency.
     *
     * @return the interrupted transaction currency
     */
    public String getCurrency() {
        return currency;
    }

    /**
     * Returns the interrupted transaction discount amount.
     *
     * @return the interrupted transaction discount amount
     */
    public Integer getDiscountAmount() {
        return discountAmount;
    }

    /**
     * Returns the interrupted transaction discount description.
     *
     * @return the interrupted transaction discount description
     */
    public String getDiscountDescription() {
        return discountDescription;
    }

    /**
     * Returns the interrupted transaction pos entry mode.
     *
     * @return the interrupted transaction pos entry mode
     */
    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    /**
     * Returns the reason why the card reader could not void the transaction.
     *
     * @return the reason why the card reader could not void the transaction
     */
    public ReversalReason getReversalReason() {
        return reversalReason;
    }

    /**
     * Returns the interrupted transaction subtotal amount.
     *
     * @return the interrupted transaction subtotal amount
     */
    public Integer getSubtotalAmount() {
        return subtotalAmount;
    }

    /**
     * Returns the interrupted transaction surcharge amount.
     *
     * @return the interrupted transaction surcharge amount
     */
    public Integer getSurchargeAmount() {
        return surchargeAmount;
    }

    /**
     * Returns the interrupted transaction tax amount.
     *
     * @return the interrupted transaction tax amount
     */
    public Integer getTaxAmount() {
        return taxAmount;
    }

    /**
     * Returns the interrupted transaction tip amount.
     *
     * @return the interrupted transaction tip amount
     */
    public Integer getTipAmount() {
        return tipAmount;
    }

    /**
     * Returns the interrupted transaction total amount.
     *
     * @return the interrupted transaction total amount
     */
    public Integer getTotalAmount() {
        return totalAmount;
    }

    /**
     * Returns the interrupted transaction transaction type.
     *
     * @return the interrupted transaction transaction type
     */
    public TransactionType getTransactionType() {
        return transactionType;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        // The string fields are printed without quotes, so a null value and the text "null" look
        // the same here.
        return "PendingTransaction{" +
                "clientTransactionId=" + clientTransactionId +
                ", totalAmount=" + totalAmount +
                ", subtotalAmount=" + subtotalAmount +
                ", tipAmount=" + tipAmount +
                ", taxAmount=" + taxAmount +
                ", discountAmount=" + discountAmount +
                ", surchargeAmount=" + surchargeAmount +
                ", currency=" + currency +
                ", discountDescription=" + discountDescription +
                ", posEntryMode=" + posEntryMode +
                ", transactionType=" + transactionType +
                ", createdTime=" + createdTime +
                ", reversalReason=" + reversalReason +
                '}';
    }
}
