package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.CardType;
import com.alnolix.mpos.sdk.constants.POSEntrySource;
import com.alnolix.mpos.sdk.constants.TransactionStatus;
import com.alnolix.mpos.sdk.constants.TransactionType;

import java.util.List;

/***************************************************
 * Contains the filters of a transaction history query
 */
public class TransactionQuery implements Parcelable {

    /**
     * The list of transaction types of interest
     */
    final public List<TransactionType> transactionTypes;

    /**
     * Filter for the number of past days
     */
    final public Integer pastDays;

    /**
     * The number of transactions to return
     */
    final public Integer pageSize;

    /**
     * The page number to return.
     */
    final public Integer pageNumber;

    /**
     * The start date for the requested transactions
     */
    final public String startDate;

    /**
     * The end date for the requested transactions
     */
    final public String endDate;

    /**
     * The clerk Id using on the mPOS device when the transaction happened
     */
    final public String clerkId;

    /**
     * The invoice Id.
     */
	final public String invoiceId;

    /**
     * The transaction statuses
     */
	final public List<TransactionStatus> transactionStatuses;

    /**
     * The optional fields
     */
	final public List<OptionalTransactionHistoryField> optionalFields;

    /**
     * Filters the query by transaction ID.
     */
    final public String transactionID;

    /**
     * Filter the query by  transaction GUID.
     */
    final public String transactionGuid;

    /**
     * Filter the query by customer name
     */
    final public String customerName;

    /**
     * Filter the query by cardholder name
     */
    final public String cardholderName;

    /**
     * Filter the query by customer email
     */
    final public String customerEmail;

    /**
     * Filter the query by authorized amount in cents
     */
    final public Integer authAmountInCents;

    /**
     * Filter the query by last four digits of card
     */
    final public String lastFourDigitsOfCard;

    /**
     * Filter the query by requested amount
     */
    final public Integer invoiceAmountInCents;

    /**
     * Filter the query by transaction note
     */
    final public String transactionNote;

    /**
     * Filter the query by card types
     */
    final public List<CardType> cardTypes;

    /**
     * Filter the query by merchant invoice Id
     */
    final public String merchantInvoiceId;

    /**
     * Filter the query by ttransacted by name
     */
    final public String transactedBy;

    /**
     * Filter the query by authorization code
     */
    final public String authCode;

    /**
     * Filter the query by POS entry sources
     */
    final public List<POSEntrySource> posEntrySources;

    /**
     * Includes the (Submerchant) child transactions along with the payfac transactions
     */
    final public Boolean includeSubmerchantTransactions;

    /**
     * The batch number where the transaction has been added
     */
    final public String batchNumber;

    /**
     * The order number used to group transaction Ids.
     */
    final public String orderNumber;


    /*
        Getters
     */
    public Integer getAuthAmountInCents() {
        // These getters return the public final fields unchanged. Any of them may be null, and the
        // lists are the ones passed to the constructor, not copies.
        return authAmountInCents;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getBatchNumber() {
        return batchNumber;
    }

    public List<CardType> getCardTypes() {
        return cardTypes;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public String getClerkId() {
        return clerkId;
    }

    public String getCustomerEmail() {
        return customerEmail;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getEndDate() {
        return endDate;
    }

    public Boolean getIncludeSubmerchantTransactions() {
        return includeSubmerchantTransactions;
    }

    public Integer getInvoiceAmountInCents() {
        return invoiceAmountInCents;
    }

    public String getInvoiceId() {
        return invoiceId;
    }

    public String getLastFourDigitsOfCard() {
        return lastFourDigitsOfCard;
    }

    public String getMerchantInvoiceId() {
        return merchantInvoiceId;
    }

    public List<OptionalTransactionHistoryField> getOptionalFields() {
        return optionalFields;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public Integer getPastDays() {
        return pastDays;
    }

    public List<POSEntrySource> getPosEntrySources() {
        return posEntrySources;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getTransactedBy() {
        return transactedBy;
    }

    public String getTransactionGuid() {
        return transactionGuid;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getTransactionNote() {
        return transactionNote;
    }

    public List<TransactionStatus> getTransactionStatuses() {
        return transactionStatuses;
    }

    public List<TransactionType> getTransactionTypes() {
        return transactionTypes;
    }

    /*
    Enums

     */

    /**
     * Optional fields to be requested in the results
     */
    public enum OptionalTransactionHistoryField {
        /**
         * This is the only value that optionalFields can hold. Adding a constant here widens what
         * can be requested in the results.
         */
        TokenData
    }

    /**
     * Creates a Transaction query instance with the basic filters only; all other filters are left unset
     *
     * @param transactionTypes   list of types of transactions of interest
     * @param pastDays           date range (past number of days from today) of transactions interest
     * @param pageSize           the number of transactions to return
     * @param pageNumber         the page number (assuming paging is used)
     * @param startDate          the start date for the interested transactions
     * @param endDate            the end date for the interested transactions
     * @param clerkId            the clerk ID of interest (optional)
     * @param invoiceId          the id of the invoice of interest (optional)
     * @param transactionStatuses the list of status of Transaction of interest
     * @param optionalFields     the optional fields
     */
    public TransactionQuery(final List<TransactionType> transactionTypes,
                            final Integer pastDays,
                            final Integer pageSize,
                            final Integer pageNumber,
                            final String startDate,
                            final String endDate,
                            final String clerkId,
                            final String invoiceId,
                            final List<TransactionStatus> transactionStatuses,
                            final List<OptionalTransactionHistoryField> optionalFields) {
        // This is the basic-filter constructor. It passes null for the fourteen extended filters,
        // transactionID through posEntrySources, into the next constructor. That constructor then
        // sets includeSubmerchantTransactions to FALSE and leaves batchNumber and orderNumber as
        // null.
        this(  transactionTypes,
                pastDays,
                pageSize,
                pageNumber,
                startDate,
                endDate,
                clerkId,
                invoiceId,
                transactionStatuses,
                optionalFields,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null);
    }

    /**
     * Creates a Transaction query instance
     *
     * @param transactionTypes   list of types of transactions of interest
     * @param pastDays           date range (past number of days from today) of transactions interest
     * @param pageSize           the number of transactions to return
     * @param pageNumber         the page number (assuming paging is used)
     * @param startDate          the start date for the interested transactions
     * @param endDate            the end date for the interested transactions
     * @param clerkId            the clerk ID of interest (optional)
     * @param invoiceId          the id of the invoice of interest (optional)
     * @param transactionStatuses the list of status of Transaction of interest
     * @param optionalFields     the optional fields
     * @hide
     * @param transactionID      filter the query by transaction ID
     * @param transactionGuid    filter the query by transaction GUID
     * @param customerName       filter the query by customer name
     * @param cardholderName     filter the query by cardholder name
     * @param customerEmail      filter the query by customer email
     * @param authAmountInCents  filter the query by authorized amount in cents
     * @param lastFourDigitsOfCard filter the query by last four digits of the card used for the transaction
     * @param invoiceAmountInCents filter the query by requested amount in cents
     * @param transactionNote    filter the query by transaction note
     * @param cardTypes          filter the query by card types (list)
     * @param merchantInvoiceId  filter the query by merchant invoice Id
     * @param transactedBy       filter the query by ttransacted by name
     * @param authCode           filter the query by authorization code
     * @param posEntrySources    filter the query by POS entry sources (list)
     */
    public TransactionQuery(final List<TransactionType> transactionTypes,
                            final Integer pastDays,
                            final Integer pageSize,
                            final Integer pageNumber,
                            final String startDate,
                            final String endDate,
                            final String clerkId,
                            final String invoiceId,
                            final List<TransactionStatus> transactionStatuses,
                            final List<OptionalTransactionHistoryField> optionalFields,
                            final String transactionID,
                            final String transactionGuid,
                            final String customerName,
                            final String cardholderName,
                            final String customerEmail,
                            final Integer authAmountInCents,
                            final String lastFourDigitsOfCard,
                            final Integer invoiceAmountInCents,
                            final String transactionNote,
                            final List<CardType> cardTypes,
                            final String merchantInvoiceId,
                            final String transactedBy,
                            final String authCode,
                            final List<POSEntrySource> posEntrySources) {
        // includeSubmerchantTransactions is filled in as Boolean.FALSE rather than null. Queries
        // built through this constructor or the basic one therefore always carry an explicit false
        // for it.
        this(  transactionTypes,
                pastDays,
                pageSize,
                pageNumber,
                startDate,
                endDate,
                clerkId,
                invoiceId,
                transactionStatuses,
                optionalFields,
                transactionID,
                transactionGuid,
                customerName,
                cardholderName,
                customerEmail,
                authAmountInCents,
                lastFourDigitsOfCard,
                invoiceAmountInCents,
                transactionNote,
                cardTypes,
                merchantInvoiceId,
                transactedBy,
                authCode,
                posEntrySources,
                Boolean.FALSE);
    }

    /**
     * Creates a Transaction query instance
     *
     * @param transactionTypes   list of types of transactions of interest
     * @param pastDays           date range (past number of days from today) of transactions interest
     * @param pageSize           the number of transactions to return
     * @param pageNumber         the page number (assuming paging is used)
     * @param startDate          the start date for the interested transactions
     * @param endDate            the end date for the interested transactions
     * @param clerkId            the clerk ID of interest (optional)
     * @param invoiceId          the id of the invoice of interest (optional)
     * @param transactionStatuses the list of status of Transaction of interest
     * @param optionalFields     the optional fields
     * @hide
     * @param transactionID      filter the query by transaction ID
     * @param transactionGuid    filter the query by transaction GUID
     * @param customerName       filter the query by customer name
     * @param cardholderName     filter the query by cardholder name
     * @param customerEmail      filter the query by customer email
     * @param authAmountInCents  filter the query by authorized amount in cents
     * @param lastFourDigitsOfCard filter the query by last four digits of the card used for the transaction
     * @param invoiceAmountInCents filter the query by requested amount in cents
     * @param transactionNote    filter the query by transaction note
     * @param cardTypes          filter the query by card types (list)
     * @param merchantInvoiceId  filter the query by merchant invoice Id
     * @param transactedBy       filter the query by ttransacted by name
     * @param authCode           filter the query by authorization code
     * @param posEntrySources    filter the query by POS entry sources (list)
     * @param includeSubmerchantTransactions include sub-merchant transactions along with pay fac transactions
     */
    public TransactionQuery(final List<TransactionType> transactionTypes,
                            final Integer pastDays,
                            final Integer pageSize,
                            final Integer pageNumber,
                            final String startDate,
                            final String endDate,
                            final String clerkId,
                            final String invoiceId,
                            final List<TransactionStatus> transactionStatuses,
                            final List<OptionalTransactionHistoryField> optionalFields,
                            final String transactionID,
                            final String transactionGuid,
                            final String customerName,
                            final String cardholderName,
                            final String customerEmail,
                            final Integer authAmountInCents,
                            final String lastFourDigitsOfCard,
                            final Integer invoiceAmountInCents,
                            final String transactionNote,
                            final List<CardType> cardTypes,
                            final String merchantInvoiceId,
                            final String transactedBy,
                            final String authCode,
                            final List<POSEntrySource> posEntrySources,
                            final Boolean includeSubmerchantTransactions) {
        // batchNumber and orderNumber are filled in as null. includeSubmerchantTransactions is
        // passed on unchanged, so it stays null if the caller passes null.
        this(  transactionTypes,
                pastDays,
                pageSize,
                pageNumber,
                startDate,
                endDate,
                clerkId,
                invoiceId,
                transactionStatuses,
                optionalFields,
                transactionID,
                transactionGuid,
                customerName,
                cardholderName,
                customerEmail,
                authAmountInCents,
                lastFourDigitsOfCard,
                invoiceAmountInCents,
                transactionNote,
                cardTypes,
                merchantInvoiceId,
                transactedBy,
                authCode,
                posEntrySources,
                includeSubmerchantTransactions,
                null,
                null);
    }

    /**
     * Creates a Transaction query instance
     *
     * @param transactionTypes   list of types of transactions of interest
     * @param pastDays           date range (past number of days from today) of transactions interest
     * @param pageSize           the number of transactions to return
     * @param pageNumber         the page number (assuming paging is used)
     * @param startDate          the start date for the interested transactions
     * @param endDate            the end date for the interested transactions
     * @param clerkId            the clerk ID of interest (optional)
     * @param invoiceId          the id of the invoice of interest (optional)
     * @param transactionStatuses the list of status of Transaction of interest
     * @param optionalFields     the optional fields
     * @hide
     * @param transactionID      filter the query by transaction ID
     * @param transactionGuid    filter the query by transaction GUID
     * @param customerName       filter the query by customer name
     * @param cardholderName     filter the query by cardholder name
     * @param customerEmail      filter the query by customer email
     * @param authAmountInCents  filter the query by authorized amount in cents
     * @param lastFourDigitsOfCard filter the query by last four digits of the card used for the transaction
     * @param invoiceAmountInCents filter the query by requested amount in cents
     * @param transactionNote    filter the query by transaction note
     * @param cardTypes          filter the query by card types (list)
     * @param merchantInvoiceId  filter the query by merchant invoice Id
     * @param transactedBy       filter the query by ttransacted by name
     * @param authCode           filter the query by authorization code
     * @param posEntrySources    filter the query by POS entry sources (list)
     * @param includeSubmerchantTransactions include sub-merchant transactions along with pay fac transactions
     * @param batchNumber                  filter by the batch number used during the transaction
     * @param orderNumber                  filter by the order number used durin the transaction.
     */
    public TransactionQuery(final List<TransactionType> transactionTypes,
                            final Integer pastDays,
                            final Integer pageSize,
                            final Integer pageNumber,
                            final String startDate,
                            final String endDate,
                            final String clerkId,
                            final String invoiceId,
                            final List<TransactionStatus> transactionStatuses,
                            final List<OptionalTransactionHistoryField> optionalFields,
                            final String transactionID,
                            final String transactionGuid,
                            final String customerName,
                            final String cardholderName,
                            final String customerEmail,
                            final Integer authAmountInCents,
                            final String lastFourDigitsOfCard,
                            final Integer invoiceAmountInCents,
                            final String transactionNote,
                            final List<CardType> cardTypes,
                            final String merchantInvoiceId,
                            final String transactedBy,
                            final String authCode,
                            final List<POSEntrySource> posEntrySources,
                            final Boolean includeSubmerchantTransactions,
                            final String batchNumber,
                            final String orderNumber) {
        // Every constructor chain ends here. Values are stored as passed, with no checks on ranges
        // or consistency: a negative pastDays, a startDate after endDate, or both pastDays and
        // dates set are all kept as given. The lists are held by reference and not copied.
        this.transactionTypes = transactionTypes;
        this.endDate = endDate;
        this.pageSize = pageSize;
        this.pageNumber = pageNumber;
        this.pastDays = pastDays;
        this.startDate = startDate;
        this.clerkId = clerkId;
        this.invoiceId = invoiceId;
        this.transactionID = transactionID;
        this.transactionStatuses = transactionStatuses;
        this.optionalFields = optionalFields;
        this.transactionGuid = transactionGuid;
        this.customerName = customerName;
        this.cardholderName = cardholderName;
        this.customerEmail = customerEmail;
        this.authAmountInCents = authAmountInCents;
        this.lastFourDigitsOfCard = lastFourDigitsOfCard;
        this.invoiceAmountInCents = invoiceAmountInCents;
        this.transactionNote = transactionNote;
        this.cardTypes = cardTypes;
        this.merchantInvoiceId = merchantInvoiceId;
        this.transactedBy = transactedBy;
        this.authCode = authCode;
        this.posEntrySources = posEntrySources;
        this.includeSubmerchantTransactions = includeSubmerchantTransactions;
        this.batchNumber = batchNumber;
        this.orderNumber = orderNumber;
    }

    @Override
    public String toString() {
        // The Integer and list values are quoted here just like the strings. A null entry prints
        // as 'null', the same as the text "null".
        return "TransactionQuery{" +
                "transactionTypes=" + transactionTypes +
                ", pastDays=" + pastDays +
                ", pageSize=" + pageSize +
                ", pageNumber=" + pageNumber +
                ", startDate='" + startDate + '\'' +
                ", endDate='" + endDate + '\'' +
                ", clerkId='" + clerkId + '\'' +
                ", invoiceId='" + invoiceId + '\'' +
                ", transactionStatuses='" + transactionStatuses + '\'' +
                ", optionalFields='" + optionalFields + '\'' +
                ", transactionID='" + transactionID + '\'' +
                ", transactionGUID='" + transactionGuid + '\'' +
                ", customerName='" + customerName + '\'' +
                ", cardholderName='" + cardholderName + '\'' +
                ", customerEmail='" + customerEmail + '\'' +
                ", authAmountInCents='" + authAmountInCents + '\'' +
                ", lastFourDigitsOfCard='" + lastFourDigitsOfCard + '\'' +
                ", invoiceAmountInCents='" + invoiceAmountInCents + '\'' +
                ", transactionNote='" + transactionNote + '\'' +
                ", cardTypes='" + cardTypes + '\'' +
                ", merchantInvoiceId='" + merchantInvoiceId + '\'' +
                ", transactedBy='" + transactedBy + '\'' +
                ", authCode='" + authCode + '\'' +
                ", posEntrySources='" + posEntrySources + '\'' +
                ", includeSubmerchantTransactions='" + includeSubmerchantTransactions + '\'' +
                ", batchNumber='" + batchNumber + '\'' +
                ", orderNumber='" + orderNumber + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel carries no field names, only values in sequence. The Parcel constructor below
        // reads in this same order, so inserting, removing or reordering a write here must be
        // matched there. Otherwise every value after the change lands in the wrong field.
        dest.writeArray(transactionTypes != null ? transactionTypes.toArray() : null);
        dest.writeValue(pastDays);
        dest.writeValue(pageSize);
        dest.writeValue(pageNumber);
        dest.writeString(startDate);
        dest.writeString(endDate);
        dest.writeString(clerkId);
        dest.writeString(invoiceId);
        dest.writeArray(transactionStatuses != null ? transactionStatuses.toArray() : null);
        dest.writeArray(optionalFields != null ? optionalFields.toArray() : null);
        dest.writeString(transactionID);
        dest.writeString(transactionGuid);
        dest.writeString(customerName);
        dest.writeString(cardholderName);
        dest.writeString(customerEmail);
        dest.writeValue(authAmountInCents);
        dest.writeString(lastFourDigitsOfCard);
        dest.writeValue(invoiceAmountInCents);
        dest.writeString(transactionNote);
        dest.writeArray(cardTypes != null ? cardTypes.toArray() : null);
        dest.writeString(merchantInvoiceId);
        dest.writeString(transactedBy);
        dest.writeString(authCode);
        dest.writeArray(posEntrySources != null ? posEntrySources.toArray() : null);
        // writeValue writes a type tag before the value, so a null Boolean is recorded as null.
        // readValue then returns null, not false.
        dest.writeValue(includeSubmerchantTransactions);
        dest.writeString(batchNumber);
        dest.writeString(orderNumber);
    }

    public TransactionQuery(Parcel in) {
        // readArrayList reads back what writeArray wrote and returns a new ArrayList. The class
        // loader given is used to resolve the element classes.
        transactionTypes = in.readArrayList(TransactionType.class.getClassLoader());
        // readValue reads back the type tag and value written by writeValue, so a null written
        // for this field is returned as null.
        pastDays = (Integer)in.readValue(null);
        pageSize = (Integer)in.readValue(null);
        pageNumber = (Integer)in.readValue(null);
        startDate = in.readString();
        endDate = in.readString();
        clerkId = in.readString();
        invoiceId = in.readString();
        transactionStatuses = in.readArrayList(TransactionStatus.class.getClassLoader());
        optionalFields = in.readArrayList(OptionalTransactionHistoryField.class.getClassLoader());
        transactionID = in.readString();
        transactionGuid = in.readString();
        customerName = in.readString();
        cardholderName = in.readString();
        customerEmail = in.readString();
        // This is read with readValue just like pastDays, so it is null here if null was
        // written.
        authAmountInCents = (Integer)in.readValue(null);
        lastFourDigitsOfCard = in.readString();
        invoiceAmountInCents = (Integer)in.readValue(null);
        transactionNote = in.readString();
        cardTypes = in.readArrayList(CardType.class.getClassLoader());
        merchantInvoiceId = in.readString();
        transactedBy = in.readString();
        authCode = in.readString();
        posEntrySources = in.readArrayList(POSEntrySource.class.getClassLoader());
        // A null class loader is enough here because Boolean is a platform class. The cast matches
        // the type written by writeValue.
        includeSubmerchantTransactions = (Boolean)in.readValue(null);
        batchNumber = in.readString();
        orderNumber = in.readString();
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild instances from a
     * Parcel. Renaming it breaks unparcelling.
     */
    public static final Parcelable.Creator<TransactionQuery> CREATOR = new Parcelable.Creator<TransactionQuery>() {
        @Override
        public TransactionQuery createFromParcel(Parcel in) {
            // This delegates to the Parcel constructor, which assigns every final field in
            // writeToParcel's order.
            return new TransactionQuery(in);
        }

        @Override
        public TransactionQuery[] newArray(int size) {
            // Only the array is created; its elements stay null until the caller fills them.
            return new TransactionQuery[size];
        }
    };



}
