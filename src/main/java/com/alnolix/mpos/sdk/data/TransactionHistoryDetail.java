package com.alnolix.mpos.sdk.data;

import com.alnolix.mpos.sdk.constants.AVSResponse;
import com.alnolix.mpos.sdk.constants.CVVResponse;
import com.alnolix.mpos.sdk.constants.CardPresentment;
import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.CardVerificationMethod;
import com.alnolix.mpos.sdk.constants.POSEntryMode;
import com.alnolix.mpos.sdk.constants.TransactionResponseCode;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.List;
import java.util.Locale;

/***************************************************
 * Value class containg all the information about a given transaction
 */

public class TransactionHistoryDetail {

    /**
     * Create a TransactionHistoryDetail object with all information
     */
    public TransactionHistoryDetail(final TransactionType transactionType,
                                    final POSEntryMode posEntryMode,
                                    final TransactionResponseCode transactionResponseCode,
                                    final TransactionStatus transactionStatus,
                                    final CardVerificationMethod cardVerificationMethod,
                                    final String authCode,
                                    final String transactionId,
                                    final String transactionGUID,
                                    final String clientTransactionId,
                                    final String originalTransactionId,
                                    final String processorTimestamp,
                                    final String processorTimezone,
                                    final String deviceTimestamp,
                                    final String deviceTimezone,
                                    final String paymentServiceTimestamp,
                                    final String paymentServiceTimezone,
                                    final Amount amount,
                                    final Integer approvedAmount,
                                    final String clerkId,
                                    final CardType cardType,
                                    final String redactedCardNumber,
                                    final String cardExpirationDate,
                                    final Integer refundableAmount,
                                    final String clerkDisplay,
                                    final String invoiceId,
                                    final String transactionNote,
                                    final String merchantInvoiceId,
                                    final CardholderInfo cardholderInfo,
                                    final String customData,
                                    final String cardHolderName,
                                    final List<Product> products,
                                    final Integer availableBalance,
                                    final TokenResponseParameters tokenResponse,
                                    final EmvData emvData,
                                    final CardPresentment cardPresentment,
                                    final String customReference,
                                    final Boolean showNotesAndInvoiceIDOnReceipt,
                                    final String batchNumber,
                                    final String orderNumber,
                                    final AVSResponse avsResponse,
                                    final CVVResponse cvdResponse,
                                    final String processorResponseCode,
                                    final String locale) {
        // Every argument is stored exactly as passed, with no null checks or validation. Any field
        // may therefore be null, and each getter hands that null straight back.
        this.transactionType = transactionType;
        this.posEntryMode = posEntryMode;
        this.transactionResponseCode = transactionResponseCode;
        this.transactionStatus = transactionStatus;
        this.cardVerificationMethod = cardVerificationMethod;
        this.authCode = authCode;
        this.transactionId = transactionId;
        this.transactionGUID = transactionGUID;
        this.clientTransactionId = clientTransactionId;
        this.originalTransactionId = originalTransactionId;
        this.processorTimestamp = processorTimestamp;
        this.processorTimezone = processorTimezone;
        this.deviceTimestamp = deviceTimestamp;
        this.deviceTimezone = deviceTimezone;
        this.paymentServiceTimestamp = paymentServiceTimestamp;
        this.paymentServiceTimezone = paymentServiceTimezone;
        this.amount = amount;
        this.approvedAmount = approvedAmount;
        this.clerkId = clerkId;
        this.cardType = cardType;
        this.redactedCardNumber = redactedCardNumber;
        this.cardExpirationDate = cardExpirationDate;
        this.refundableAmount = refundableAmount;
        this.clerkDisplay = clerkDisplay;
        this.invoiceId = invoiceId;
        this.transactionNote = transactionNote;
        this.merchantInvoiceId = merchantInvoiceId;
        this.cardholderInfo = cardholderInfo;
        this.customData = customData;
        this.cardHolderName = cardHolderName;
        // The list is kept by reference and not copied. Changes the caller later makes to it show
        // through both the products field and getProducts().
        this.products = products;
        this.availableBalance = availableBalance;
        this.tokenResponse = tokenResponse;
        this.emvData = emvData;
        this.cardPresentment = cardPresentment;
        this.customReference = customReference;
        this.showNotesAndInvoiceIDOnReceipt = showNotesAndInvoiceIDOnReceipt;
        this.batchNumber = batchNumber;
        this.orderNumber = orderNumber;
        this.avsResponse = avsResponse;
        this.cvdResponse = cvdResponse;
        this.processorResponseCode = processorResponseCode;
        // locale is kept as the raw language tag string. It is turned into a Locale only when
        // getLocale() is called, and again on every call.
        this.locale = locale;
    }

    /**
     * @return the requested amount
     */
    public Amount getAmount() {
        // Each getter returns its field unchanged. The public final fields hold the same values,
        // so reading the field or calling the getter always gives the same result.
        return amount;
    }

    /**
     * @return the approved amount
     */
    public Integer getApprovedAmount() {
        // This is a boxed Integer, so an absent amount arrives as null rather than 0. Assigning it
        // to an int without a check throws NullPointerException.
        return approvedAmount;
    }

    /**
     * @return the authorization code as returned by the host
     */
    public String getAuthCode() {
        return authCode;
    }

    /**
     * @return the available balance
     */
    public Integer getAvailableBalance() {
        // This is boxed like the other amounts and may be null. Check for null before unboxing.
        return availableBalance;
    }

    /**
     * @return the AVS response as returned by the host
     */
    public AVSResponse getAvsResponse() {
        return avsResponse;
    }

    /**
     * @return the batch number in which the transaction has been added
     */
    public String getBatchNumber() {
        return batchNumber;
    }

    /**
     * @return the card expiration date
     */
    public String getCardExpirationDate() {
        return cardExpirationDate;
    }

    /**
     * @return the cardholder name
     */
    public String getCardHolderName() {
        return cardHolderName;
    }

    /**
     * @return the card presentment mode
     */
    public CardPresentment getCardPresentment() {
        return cardPresentment;
    }

    /**
     * @return the card type
     */
    public CardType getCardType() {
        return cardType;
    }

    /**
     * @return the card verification method
     */
    public CardVerificationMethod getCardVerificationMethod() {
        return cardVerificationMethod;
    }

    /**
     * @return the cardholder information provided in the transaction request
     */
    public CardholderInfo getCardholderInfo() {
        return cardholderInfo;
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
     * @return the client side generated transaction Id
     */
    public String getClientTransactionId() {
        return clientTransactionId;
    }

    /**
     * @return the custom data provided in the transaction request
     */
    public String getCustomData() {
        return customData;
    }

    /**
     * @return the custom reference provided in the transaction request
     */
    public String getCustomReference() {
        return customReference;
    }

    /**
     * @return the cvd response as returned by the host
     */
    public CVVResponse getCvdResponse() {
        return cvdResponse;
    }

    /**
     * @return the timestamp generated on the Mobile device where the transaction happened.
     * See also {@link #getPaymentServiceTimestamp} and {@link #getPaymentServiceTimezone}.
     */
    public String getDeviceTimestamp() {
        // Timestamps and timezones are strings kept as received. Nothing here parses them or
        // converts between the device, processor and payment service clocks. To compare two of
        // them, pair each timestamp with its own timezone field.
        return deviceTimestamp;
    }

    /**
     * @return the timezone obtained from the Mobile device clock.
     * See also {@link #getPaymentServiceTimestamp()} and {@link #getPaymentServiceTimezone()}.
     */
    public String getDeviceTimezone() {
        return deviceTimezone;
    }

    /**
     * @return the EMV data provided with the transaction
     */
    public EmvData getEmvData() {
        return emvData;
    }

    /**
     * @return the invoice Id.
     */
    public String getInvoiceId() {
        return invoiceId;
    }

    /**
     * @return the locale used during the transaction
     */
    public Locale getLocale() {
        // A null tag returns null instead of reaching Locale.forLanguageTag, which throws
        // NullPointerException on null. A tag such as "fr-CA" gives language fr and country CA.
        return locale!=null? Locale.forLanguageTag(locale): null;
    }

    /**
     * @return the Merchant invoice Id.
     */
    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    /**
     * @return the order Number
     */
    public String getOrderNumber() {
        return orderNumber;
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
     * @return the Point-Of-Sale mode in which the transaction happened. {@link POSEntryMode} for details.
     */
    public POSEntryMode getPosEntryMode() {
        return posEntryMode;
    }

    /**
     * @return the processor response code
     */
    public String getProcessorResponseCode() {
        return processorResponseCode;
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
     * @return the products associated with the transaction
     */
    public List<Product> getProducts() {
        // This returns the list held by this object, not a copy. Changing it changes what every
        // later caller sees.
        return products;
    }

    /**
     * @return the redacted card number "**** **** **** 1234"
     */
    public String getRedactedCardNumber() {
        return redactedCardNumber;
    }

    /**
     * @return the refundable amount
     */
    public Integer getRefundableAmount() {
        return refundableAmount;
    }

    /**
     * @return the flag that specifies if the Note and Invoice ID are printed on receipts or not
     */
    public Boolean getShowNotesAndInvoiceIDOnReceipt() {
        // This is a boxed Boolean, so it can be null as well as true or false. Unboxing it without
        // a check throws NullPointerException.
        return showNotesAndInvoiceIDOnReceipt;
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
     * Card verification method *
     */
    final public CardVerificationMethod cardVerificationMethod;
    /**
     * The authorization code
     */
    final public String authCode;
    /**
     * The transaction ID (server)
     */
    final public String transactionId;
    /**
     * The transaction GUID  (server)
     */
    final public String transactionGUID;
    /**
     * The client transaction ID
     */
    final public String clientTransactionId;
    /**
     * The original transaction ID (server)
     */
    final public String originalTransactionId;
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
     * The amount detail
     */
    final public Amount amount;
    /**
     * The approved amount
     */
    final public Integer approvedAmount;
    /**
     * The clerk Id using on the mobile device when the transaction happened
     */
    final public String clerkId;
    /**
     * The card type
     */
    final public CardType cardType;
    /**
     * The redacted card number "**** **** **** 1234"
     */
    final public String redactedCardNumber;
    /**
     * The card expiration date
     */
    final public String cardExpirationDate;
    /**
     * The refundable amount.
     */
    final public Integer refundableAmount;
    /**
     * The Clerk name
     */
    final public String clerkDisplay;
    /**
     * The invoice Id
     */
    final public String invoiceId;
    /**
     * The transaction level custom note id
     */
    final public String transactionNote;
    /**
     * The merchant Invoice Id
     */
    final public String merchantInvoiceId;
    /**
     * The cardholder information
     */
    final public CardholderInfo cardholderInfo;
    /**
     * The custom data
     */
    final public String customData;
    /**
     * The cardholder name
     */
    final public String cardHolderName;
    /**
     * The products
     */
    final public List<Product> products;
    /**
     * The card available balance
     */
    final public Integer availableBalance;
    /**
     * The Token Response
     */
    final public TokenResponseParameters tokenResponse;
    /**
     * The technology specific data
     */
    final public EmvData emvData;
    /**
     * @hide
     * Card presentment
     */
    final public CardPresentment cardPresentment;

    /**
     * The custom reference provided in the transaction request
     */
    final public String customReference;

    /**
     * The flag specifying if the transaction and invoice notes are printable on receipts
     */
    final public Boolean showNotesAndInvoiceIDOnReceipt;

    /**
     * The batch number where the transaction has been added
     */
    final public String batchNumber;

    /**
     * The order number
     */
    final public String orderNumber;

    /**
     * The address verification response
     */
    final public AVSResponse avsResponse;

    /**
     * Cardholder verification code response
     */
    final public CVVResponse cvdResponse;
    /**
     * Processor response code
     */
    final public String processorResponseCode;

    /**
     * The locale information used by the cardholder when the transaction occurred (language[-country])
     */
    final public String locale;

    @Override
    public String toString() {
        // Each field is printed on its own line. paymentServiceTimestamp and
        // paymentServiceTimezone appear under the labels mcmTimestamp and mcmTimezone, so searches
        // of this output must use those names. A null String field prints as 'null', the same as
        // the literal text "null".
        return "TransactionHistoryDetail{" +
                "\ntransactionType=" + transactionType +
                "\n posEntryMode=" + posEntryMode +
                "\n transactionResponseCode=" + transactionResponseCode +
                "\n transactionStatus=" + transactionStatus +
                "\n cardVerificationMethod=" + cardVerificationMethod +
                "\n authCode='" + authCode + '\'' +
                "\n transactionId='" + transactionId + '\'' +
                "\n transactionGUID='" + transactionGUID + '\'' +
                "\n clientTransactionId='" + clientTransactionId + '\'' +
                "\n originalTransactionId='" + originalTransactionId + '\'' +
                "\n processorTimestamp='" + processorTimestamp + '\'' +
                "\n processorTimezone='" + processorTimezone + '\'' +
                "\n deviceTimestamp='" + deviceTimestamp + '\'' +
                "\n deviceTimezone='" + deviceTimezone + '\'' +
                "\n mcmTimestamp='" + paymentServiceTimestamp + '\'' +
                "\n mcmTimezone='" + paymentServiceTimezone + '\'' +
                "\n amount=" + amount +
                "\n approvedAmount=" + approvedAmount +
                "\n clerkId='" + clerkId + '\'' +
                "\n cardType=" + cardType +
                "\n redactedCardNumber='" + redactedCardNumber + '\'' +
                "\n cardExpirationDate='" + cardExpirationDate + '\'' +
                "\n refundableAmount=" + refundableAmount +
                "\n clerkDisplay='" + clerkDisplay + '\'' +
                "\n invoiceId='" + invoiceId + '\'' +
                "\n transactionNote='" + transactionNote + '\'' +
                "\n merchantInvoiceId='" + merchantInvoiceId + '\'' +
                "\n cardholderInfo=" + cardholderInfo +
                "\n customData='" + customData + '\'' +
                "\n cardHolderName='" + cardHolderName + '\'' +
                "\n products='" + products + '\'' +
                "\n availableBalance='" + availableBalance + '\'' +
                "\n tokenResponse='" + tokenResponse + '\'' +
                "\n emvData='" + emvData + '\'' +
                "\n cardPresentment='" + cardPresentment + '\'' +
                "\n customReference='" + customReference + '\'' +
                "\n showNotesAndInvoiceIDOnReceipt='" + showNotesAndInvoiceIDOnReceipt + '\'' +
                "\n batchNumber='" + batchNumber + '\'' +
                "\n orderNumber='" + orderNumber + '\'' +
                "\n avsResponse='" + avsResponse + '\'' +
                "\n cvdResponse='" + cvdResponse + '\'' +
                "\n processorResponseCode='" + processorResponseCode + '\'' +
                "\n locale='" + locale + '\'' +
                '}';
    }
}
