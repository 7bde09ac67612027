package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.POSEntrySource;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

/***************************************************
 * Value class containg basic information about a given transaction
 */
public class TransactionHistorySummary {

    /**
     * Create a TransactionHistorySummary object with all information
     * @hide
     */
    public TransactionHistorySummary(final TransactionType transactionType,
                                     final POSEntryMode posEntryMode,
                                     final TransactionResponseCode transactionResponseCode,
                                     final TransactionStatus transactionStatus,
                                     final CardType cardType,
                                     final Amount amount,
                                     final Integer approvedAmount,
                                     final String clerkId,
                                     final String invoiceId,
                                     final String merchantInvoiceId,
                                     final String transactionId,
                                     final String clientTransactionId,
                                     final String originalTransactionId,
                                     final String clerkDisplay,
                                     final String redactedCardNumber,
                                     final String transactionNote,
                                     final String processorTimestamp,
                                     final String processorTimezone,
                                     final String deviceTimestamp,
                                     final String deviceTimezone,
                                     final String paymentServiceTimestamp,
                                     final String paymentServiceTimezone,
                                     final TokenResponseParameters tokenResponseParameters,
                                     final String transactionGUID,
                                     final POSEntrySource posEntrySource) {
        // Every argument is stored as passed, with no checks, so any field may be null. The order
        // of the assignments has no meaning, since no field depends on another.
        this.transactionType = transactionType;
        this.posEntryMode = posEntryMode;
        this.transactionResponseCode = transactionResponseCode;
        this.transactionStatus = transactionStatus;
        this.cardType = cardType;
        this.amount = amount;
        this.approvedAmount = approvedAmount;
        this.clerkId = clerkId;
        this.invoiceId = invoiceId;
        this.transactionId = transactionId;
        this.clientTransactionId = clientTransactionId;
        this.originalTransactionId = originalTransactionId;
        this.clerkDisplay = clerkDisplay;
        this.redactedCardNumber = redactedCardNumber;
        this.transactionNote = transactionNote;
        this.processorTimestamp = processorTimestamp;
        this.processorTimezone = processorTimezone;
        this.deviceTimestamp = deviceTimestamp;
        this.deviceTimezone = deviceTimezone;
        this.paymentServiceTimestamp = paymentServiceTimestamp;
        this.paymentServiceTimezone = paymentServiceTimezone;
        // The parameter name differs from the field name: tokenResponseParameters is stored in
        // tokenResponse.
        this.tokenResponse = tokenResponseParameters;
        this.transactionGUID = transactionGUID;
        this.posEntrySource = posEntrySource;
        // This comes last although merchantInvoiceId is the tenth parameter. Moving it is
        // harmless, but removing it would not compile, because every final field must be assigned
        // in the constructor.
        this.merchantInvoiceId = merchantInvoiceId;
    }

    /**
     * @return the requested amount
     */
    public Amount getAmount() {
        // Each getter returns its field unchanged, the same value as the matching public final
        // field.
        return amount;
    }

    /**
     * @return the approved amount
     */
    public Integer getApprovedAmount() {
        // This is a boxed Integer and may be null. Check it before unboxing.
        return approvedAmount;
    }

    /**
     * @return the card type
     */
    public CardType getCardType() {
        return cardType;
    }

    /**
     * @return the clerk name at the time of the transaction
     */
    public String getClerkDisplay() {
        return clerkDisplay;
    }

    /**
     * @return the clerk Id provided at the time of the transaction
     */
    public String getClerkId() {
        return clerkId;
    }

    /**
     * @return the client side generated transaction ID
     */
    public String getClientTransactionId() {
        return clientTransactionId;
    }

    /**
     * @return the timestamp generated on the Mobile device where the transaction happened.
     * See also {@link #getPaymentServiceTimestamp} and {@link #getPaymentServiceTimezone}.
     */
    public String getDeviceTimestamp() {
        // This is the raw device clock string and is not normalised against processorTimestamp or
        // paymentServiceTimestamp. Read it with deviceTimezone, not with another clock's timezone.
        return deviceTimestamp;
    }

    /**
     * @return the timezone obtained from the mPOS device clock.
     * See also {@link #getPaymentServiceTimestamp()} and {@link #getPaymentServiceTimezone()}.
     */
    public String getDeviceTimezone() {
        return deviceTimezone;
    }

	/**
     * @return the invoice Id.
     */
    public String getInvoiceId() {
        return invoiceId;
    }

    /**
     * @return the Merchant Invoice Id
     */
    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }


    /**
     * @return the original client side generated transaction ID
     */
    public String getOriginalTransactionId() {
        return originalTransactionId;
    }

    /**
     * @return the timestamp generated by the payment services
     */
    public String getPaymentServiceTimestamp() {
        return paymentServiceTimestamp;
    }

    /**
     * @return the timezone obtained from the payment services
     */
    public String getPaymentServiceTimezone() {
        return paymentServiceTimezone;
    }


    /**
     * @return the Point-Of-Sale mode in which the transaction happened. see {@link POSEntryMode} for details.
     */
    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    /**
     * @return the Point-Of-Sale source in which the transaction happened. see {@link POSEntrySource} for details.
     */
    public POSEntrySource getPosEntrySource(){
        // posEntrySource is carried by this summary but has no counterpart in
        // TransactionHistoryDetail. Code moving from a summary to a detail cannot read it there.
        return posEntrySource;
    }

    /**
     * @return the transaction's timestamp as returned by the host
     */
    public String getProcessorTimestamp() {
        return processorTimestamp;
    }

    /**
     * @return the transaction's timezone as returned by the host
     */
    public String getProcessorTimezone() {
        return processorTimezone;
    }

    /**
     * @return the redacted card number "**** **** **** 1234"
     */
    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    /**
     * @return the tokenization scheme response parameters
     */
    public TokenResponseParameters getTokenResponse() {
        return tokenResponse;
    }

    /**
     * @return the transaction's server side generated GUID
     */
    public String getTransactionGUID() {
        return transactionGUID;
    }

    /**
     * @return the transaction's server side generated ID.
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * @return the transaction note provided at the time of the transaction
     */
    public String getTransactionNote() {
        return transactionNote;
    }

    /**
     * @return the transaction's response code
     */
    public TransactionResponseCode getTransactionResponseCode() {
        return transactionResponseCode;
    }

    /**
     * @return the transaction's status
     */
    public TransactionStatus getTransactionStatus() {
        return transactionStatus;
    }

    /**
     * @return the transaction's type {@link TransactionType}
     */
    public TransactionType getTransactionType() {
        return transactionType;
    }

    /**
     * The transaction type.
     */
    final public TransactionType transactionType;
    /**
     * The POS Entry mode
     */
    final public POSEntryMode posEntryMode;
    /**
     * The transaction result
     */
    final public TransactionResponseCode transactionResponseCode;
    /**
     * The transaction status
     */
    final public TransactionStatus transactionStatus;
    /**
     * The card type
     */
    final public CardType cardType;
    /**
     * The amount detail
     */
    final public Amount amount;
    /**
     * The approved amount
     */
    final public Integer approvedAmount;
    /**
     * The clerk Id using on the mPOS device when the transaction happened
     */
    final public String clerkId;
    /**
     * The invoice Id
     */
    final public String invoiceId;
    /**
     * The merchant Invoice Id
     */
    final public String merchantInvoiceId;
    /**
     * The transaction ID (server)
     */
    final public String transactionId;
    /**
     * The client transaction ID
     */
    final public String clientTransactionId;
    /**
     * The original transaction ID (server)
     */
    final public String originalTransactionId;
    /**
     * The Clerk name
     */
    final public String clerkDisplay;
    /**
     * The redacted card number "**** **** **** 1234"
     */
    final public String redactedCardNumber;
    /**
     * The transaction level custom note value.
     */
    final public String transactionNote;
    /**
     * The timestamp when the transaction was performed
     */
    final public String processorTimestamp;
    /**
     * The time zone where the transaction was performed
     */
    final public String processorTimezone;
    /**
     * The timestamp when the transaction was performed (from the device clock)
     */
    final public String deviceTimestamp;
    /**
     * The time zone where the transaction was performed (from the device clock)
     */
    final public String deviceTimezone;
    /**
     * The timestamp when the transaction was performed (from mcm clock)
     */
    final public String paymentServiceTimestamp;
    /**
     * The time zone where the transaction was performed (from the mcm clock)
     */
    final public String paymentServiceTimezone;
    /**
     * The Token Response
     */
    final public TokenResponseParameters tokenResponse;
    /**
     * Transaction GUID provided in the transaction history
     */
    final public String transactionGUID;
    /**
     * Transaction POS entry source
     */
    final public POSEntrySource posEntrySource;


    @Override
    public String toString() {
        // Unlike the detail class, this prints on a single comma-separated line. The payment
        // service clock again appears under the mcmTimestamp and mcmTimezone labels.
        return "TransactionHistorySummary{" +
            "transactionType=" + transactionType +
            ", posEntryMode=" + posEntryMode +
            ", transactionResponseCode=" + transactionResponseCode +
            ", transactionStatus=" + transactionStatus +
            ", cardType=" + cardType +
            ", amount=" + amount +
            ", approvedAmount=" + approvedAmount +
            ", clerkId='" + clerkId + '\'' +
            ", invoiceId='" + invoiceId + '\'' +
            ", merchantInvoiceId='" + merchantInvoiceId + '\'' +
            ", transactionId='" + transactionId + '\'' +
            ", clientTransactionId='" + clientTransactionId + '\'' +
            ", originalTransactionId='" + originalTransactionId + '\'' +
            ", clerkDisplay='" + clerkDisplay + '\'' +
            ", redactedCardNumber='" + redactedCardNumber + '\'' +
            ", transactionNote='" + transactionNote + '\'' +
            ", processorTimestamp='" + processorTimestamp + '\'' +
            ", processorTimezone='" + processorTimezone + '\'' +
            ", deviceTimestamp='" + deviceTimestamp + '\'' +
            ", deviceTimezone='" + deviceTimezone + '\'' +
            ", mcmTimestamp='" + paymentServiceTimestamp + '\'' +
            ", mcmTimezone='" + paymentServiceTimezone + '\'' +
            ", tokenResponse='" + tokenResponse + '\'' +
            ", transactionGUID='" + transactionGUID + '\'' +
            ", posEntrySource='" + posEntrySource + '\'' +
            '}';
    }

}
