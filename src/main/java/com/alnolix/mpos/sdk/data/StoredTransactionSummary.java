package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;

import java.util.List;

/**
 * Contains transaction-specific information and metadata, including optional supplementary data associated
 * with a payment transaction.
 */
public class StoredTransactionSummary {

    /*
     * Fields
     */

    public final String clientTransactionId;
    /**
     * Every field is final and may be null; the boxed Booleans and Integers must be checked before
     * unboxing.
     */
    public final String clerkId;
    public final TransactionType transactionType;
    /**
     * Latitude and longitude are strings, not numbers, and are never parsed here.
     */
    public final String gpsLatitude;
    public final String gpsLongitude;
    public final String customData;
    public final String transactionNotes;
    public final String merchantInvoiceId;
    public final Boolean showNotesAndInvoiceOnReceipt;
    /**
     * The products list is stored by reference, so it is final but its contents can still change.
     */
    public final List<Product> products;
    public final String transactionGroupID;
    public final Amount amount;
    public final String customReference;
    public final POSEntryMode posEntryMode;
    public final String transactionDate;
    public final String transactionTime;
    public final String transactionTimezone;
    public final String originalClientTransactionId;
    public final String signatureImage;
    /**
     * The cardholder info, GPS values, signature image and last receipt email are still stored,
     * but their getters are deprecated.
     */
    public final CardholderInfo cardholderInfo;
    public final String responseCode;
    public final Integer retryCount;
    /**
     * This is filled from the constructor parameter named state.
     */
    public final Boolean isCompleted;
    public final UCIFormat uciFormat;
    public final String lastStoredEmailAddressForReceipt;
    public final Boolean hasStoredVoid;
    public final String orderNumber;
    public final String redactedCardNumber;
    public final String storeTransactionUsername;

    /*
     * Public
     */

    /**
     * Creates a transaction object with the specified parameters.
     *
     * @param clientTransactionId a merchant-generated, transaction Id.
     * @param clerkId the clerk id
     * @param transactionType the transaction type
     * @param gpsLongitude the GPS location longitude where this transaction was performed
     * @param gpsLatitude the GPS location latitude where this transaction was performed
     * @param customData the custom data
     * @param transactionNotes the transaction notes
     * @param merchantInvoiceId the invoice id
     * @param showNotesAndInvoiceOnReceipt whether notes and invoice id are shown on the receipt
     * @param products the {@link Product} list
     * @param transactionGroupID the transaction group id
     * @param amount the amount object
     * @param customReference the custom reference
     * @param posEntryMode the entry mode of the transaction
     * @param transactionDate the date
     * @param transactionTime the time
     * @param transactionTimezone the timezone
     * @param originalClientTransactionId the original client transaction id
     *                                    (of the original transaction)
     * @param signatureImage the signature picture
     * @param cardholderInfo the card holder info
     * @param responseCode the response code of the transaction
     * @param retryCount the number of the transaction retries
     * @param state whether the transaction is completed
     * @param uciFormat the user created invoice format
     * @param lastStoredEmailAddressForReceipt the last used receipt email
     * @param hasStoredVoid true if void has been stored
     * @param orderNumber order number
     * @param redactedCardNumber redacted card number
     * @param storeTransactionUsername the store transaction username
     */
    public StoredTransactionSummary(String clientTransactionId,
                                    String clerkId,
                                    TransactionType transactionType,
                                    String gpsLongitude,
                                    String gpsLatitude,
                                    String customData,
                                    String transactionNotes,
                                    String merchantInvoiceId,
                                    Boolean showNotesAndInvoiceOnReceipt,
                                    List<Product> products,
                                    String transactionGroupID,
                                    Amount amount,
                                    String customReference,
                                    POSEntryMode posEntryMode,
                                    String transactionDate,
                                    String transactionTime,
                                    String transactionTimezone,
                                    String originalClientTransactionId,
                                    String signatureImage,
                                    CardholderInfo cardholderInfo,
                                    String responseCode,
                                    Integer retryCount,
                                    Boolean state,
                                    UCIFormat uciFormat,
                                    String lastStoredEmailAddressForReceipt,
                                    Boolean hasStoredVoid,
                                    String orderNumber,
                                    String redactedCardNumber,
                                    String storeTransactionUsername) {
        // The constructor's parameter order puts gpsLongitude before gpsLatitude, the reverse of
        // the field order; check positional callers carefully.
        this.clientTransactionId = clientTransactionId;
        this.clerkId = clerkId;
        this.transactionType = transactionType;
        // Each coordinate is matched to its field by name, so the reversed parameter order does
        // not swap the values.
        this.gpsLatitude = gpsLatitude;
        this.gpsLongitude = gpsLongitude;
        this.customData = customData;
        this.transactionNotes = transactionNotes;
        this.merchantInvoiceId = merchantInvoiceId;
        this.showNotesAndInvoiceOnReceipt = showNotesAndInvoiceOnReceipt;
        this.products = products;
        this.transactionGroupID = transactionGroupID;
        this.amount = amount;
        this.customReference = customReference;
        this.posEntryMode = posEntryMode;
        this.transactionDate = transactionDate;
        this.transactionTime = transactionTime;
        this.transactionTimezone = transactionTimezone;
        this.originalClientTransactionId = originalClientTransactionId;
        this.signatureImage = signatureImage;
        this.cardholderInfo = cardholderInfo;
        this.responseCode = responseCode;
        this.retryCount = retryCount;
        // The parameter is named state, but it stores the completion flag.
        this.isCompleted = state;
        this.uciFormat = uciFormat;
        this.lastStoredEmailAddressForReceipt = lastStoredEmailAddressForReceipt;
        this.hasStoredVoid = hasStoredVoid;
        this.orderNumber = orderNumber;
        this.redactedCardNumber = redactedCardNumber;
        this.storeTransactionUsername = storeTransactionUsername;
    }

    /**
     * Returns the amount object.
     *
     * @return the amount object
     */
    public Amount getAmount() {
        return amount;
    }

    /**
     * Returns the card holder information.
     *
     * @return the card holder information
     */
    @Deprecated
    public CardholderInfo getCardholderInfo() {
        // Deprecated, but it still returns whatever value was stored.
        return cardholderInfo;
    }

    /**
     * Returns clerk id.
     *
     * @return the clerk id
     */
    public String getClerkId() { return clerkId; }

    /**
     * Returns a merchant-generated, transaction Id.
     *
     * @return a merchant-generated, transaction Id
     */
    public String getClientTransactionId() {
        return clientTransactionId;
    }

    /**
     * Returns the custom data.
     *
     * @return the custom data
     */
    public String getCustomData() {
        return customData;
    }

    /**
     * Returns the custom reference.
     *
     * @return the custom reference
     */
    public String getCustomReference() {
        return customReference;
    }

    /**
     * Returns the GPS location latitude where this transaction was performed.
     *
     * @return the GPS location latitude where this transaction was performed
     */
    @Deprecated
    public String getGpsLatitude() {
        return gpsLatitude;
    }

    /**
     * Returns the GPS location longitude where this transaction was performed.
     *
     * @return the GPS location longitude where this transaction was performed
     */
    @Deprecated
    public String getGpsLongitude() {
        return gpsLongitude;
    }

    /**
     * Returns the merchant invoice id.
     *
     * @return the merchant invoice id
     */
    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    /**
     * Returns the order number.
     *
     * @return the order number
     */
    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * Returns client transaction id of the original transaction.
     *
     * @return client transaction id of the original transaction
     */
    public String getOriginalClientTransactionId() {
        return originalClientTransactionId;
    }

    /**
     * Returns entry mode of the transaction.
     *
     * @return entry mode of the transaction
     */
    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    /**
     * Returns the {@link Product} list.
     *
     * @return  the {@link Product} list
     */
    public List<Product> getProducts() {
        return products;
    }

    /**
     * Returns the redacted card number of the transaction.
     *
     * @return the redacted card number of the transaction
     */
    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    /**
     * Returns the response code.
     *
     * @return the response code
     */
    public String getResponseCode() {
        return responseCode;
    }

    /**
     * Returns the number of the transaction retries.
     *
     * @return the number of the transaction retries
     */
    public Integer getRetryCount() {
        return retryCount;
    }

    /**
     * Returns whether the notes and invoice is to be printed on receipt.
     *
     * @return whether the notes and invoice is to be printed on receipt
     */
    public Boolean getShowNotesAndInvoiceOnReceipt() {
        return showNotesAndInvoiceOnReceipt;
    }

    /**
     * Returns the signature picture.
     *
     * @return the signature picture
     */
    @Deprecated
    public String getSignatureImage() {
        return this.signatureImage;
    }

    /**
     * Returns the username used to store the transaction.
     *
     * @return The username used to store the transaction
     */
    public String getStoreTransactionUsername() {
        return storeTransactionUsername;
    }

    /**
     * Returns the transaction date.
     *
     * @return the transaction date
     */
    public String getTransactionDate() {
        return transactionDate;
    }

    /**
     * Returns the transaction group id.
     *
     * @return the transaction group id
     */
    public String getTransactionGroupID() {
        return transactionGroupID;
    }

    /**
     * Returns the transaction notes.
     *
     * @return the transaction notes
     */
    public String getTransactionNotes() {
        return transactionNotes;
    }

    /**
     * Returns the time.
     *
     * @return the time
     */
    public String getTransactionTime() {
        return transactionTime;
    }

    /**
     * Returns the transaction time zone.
     *
     * @return the transaction time zone
     */
    public String getTransactionTimezone() {
        return transactionTimezone;
    }

    /**
     * Returns the transaction Type.
     *
     * @return the transaction type
     */
    public TransactionType getTransactionType() {
        return transactionType;
    }

    /**
     * Returns the user created invoice format.
     *
     * @return the user created invoice format
     */
    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    /**
     * Returns true if void has been stored.
     *
     * @return true if void has been stored
     */
    public Boolean hasStoredVoid() {
        // Returns a boxed Boolean that may be null; using it directly in an if statement can
        // throw.
        return hasStoredVoid;
    }

    /**
     * Returns true if the transaction is completed, otherwise is false.
     *
     * @return true if the transaction is completed, otherwise is false
     */
    public Boolean isCompleted() {
        // Boxed value; null means the state was not given, and it is not treated as false here.
        return this.isCompleted;
    }

    /**
     * Returns the last stored receipt email address.
     *
     * @return the last stored receipt email address
     */
    @Deprecated
    public String lastStoredEmailAddressForReceipt() {
        return this.lastStoredEmailAddressForReceipt;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        // The signature image, cardholder info and email address are printed in full, so logging
        // this string writes all of them out.
        return "StoredTransactionSummary{" +
                "clientTransactionId=" + clientTransactionId +
                ", clerkId=" + clerkId +
                ", transactionType=" + transactionType +
                ", gpsLongitude='" + gpsLongitude + '\'' +
                ", gpsLatitude='" + gpsLatitude + '\'' +
                ", customData='" + customData + '\'' +
                ", transactionNotes='" + transactionNotes + '\'' +
                ", merchantInvoiceId='" + merchantInvoiceId + '\'' +
                ", showNotesAndInvoiceOnReceipt='" + showNotesAndInvoiceOnReceipt + '\'' +
                ", products='" + products + '\'' +
                ", transactionGroupID='" + transactionGroupID + '\'' +
                ", amount='" + amount + '\'' +
                ", customReference='" + customReference + '\'' +
                ", posEntryMode='" + posEntryMode + '\'' +
                ", transactionDate='" + transactionDate + '\'' +
                ", transactionTime='" + transactionTime + '\'' +
                ", transactionTimezone='" + transactionTimezone + '\'' +
                ", originalClientTransactionId='" + originalClientTransactionId + '\'' +
                ", signatureImage='" + signatureImage + '\'' +
                ", cardholderInfo='" + cardholderInfo + '\'' +
                ", responseCode='" + responseCode + '\'' +
                ", retryCount='" + retryCount + '\'' +
                ", isCompleted='" + isCompleted + '\'' +
                ", uciFormat='" + uciFormat + '\'' +
                ", lastStoredEmailAddressForReceipt='" + lastStoredEmailAddressForReceipt + '\'' +
                ", hasStoredVoid='" + hasStoredVoid + '\'' +
                ", orderNumber='" + orderNumber + '\'' +
                ", redactedCardNumber='" + redactedCardNumber + '\'' +
                ", storeTransactionUsername='" + storeTransactionUsername + '\'' +
                '}';
    }
}
