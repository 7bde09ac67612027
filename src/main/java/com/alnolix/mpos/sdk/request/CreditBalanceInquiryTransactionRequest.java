/*
 * Builds a credit balance inquiry request. Each shorter constructor fills one more default and
 * delegates to the next: referenceId becomes null, then uciFormat becomes UCIFormat.Unknown, then
 * customerReference becomes null. The longest constructor sets the transaction type and the base
 * fields through super. Parcelling writes the base fields first, then the UCI format name, and the
 * Parcel constructor reads them back in that same order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.payment.tasks.base.request.TransactionRequest;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;

/** Request for balance inquiry */
public class CreditBalanceInquiryTransactionRequest extends TransactionRequest {
    /**
     * Stays null only when null is passed explicitly to the five- or six-argument constructor. The
     * shorter constructors supply Unknown instead.
     */
    public UCIFormat uciFormat;

    /**
     * Constructor for non device specific transaction
     *
     * @param terminalId
     * @param storeId
     * @param operatorId
     */
    public CreditBalanceInquiryTransactionRequest(
        String terminalId, String storeId, String operatorId) {
        this(terminalId, storeId, operatorId, null);
    }

    /**
     * Constructor for non device specific transaction
     *
     * @param terminalId
     * @param storeId
     * @param operatorId
     * @param referenceId
     */
    public CreditBalanceInquiryTransactionRequest(
    String terminalId, String storeId, String operatorId, String referenceId) {
        // The format defaults to Unknown here, not null. So a request built with three or four
        // arguments always carries a non-null format.
        this(
            terminalId,
            storeId,
            operatorId,
            referenceId,
            UCIFormat.Unknown);
    }

    /**
     * Constructor for non device specific transaction
     *
     * @param terminalId
     * @param storeId
     * @param operatorId
     * @param referenceId
     * @param uciFormat
     */
    public CreditBalanceInquiryTransactionRequest(
        String terminalId,
        String storeId,
        String operatorId,
        String referenceId,
        UCIFormat uciFormat) {
        this (
            terminalId,
            storeId,
            operatorId,
            referenceId,
            uciFormat,
            null /* customerReference */);
    }

    public CreditBalanceInquiryTransactionRequest(
        String terminalId,
        String storeId,
        String operatorId,
        String referenceId,
        UCIFormat uciFormat,
        String customerReference) {
        // The transaction type is fixed to CreditBalanceInquiry. The three unused base slots are
        // passed as null.
        super(
            TransactionType.CreditBalanceInquiry,
            terminalId,
            storeId,
            operatorId,
            null,
            null,
            null,
            referenceId,
            customerReference);
        this.uciFormat = uciFormat;
    }


    /**
     * Getter for UCIFormat
     *
     * @return UCIFormat
     */
    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    public CreditBalanceInquiryTransactionRequest(Parcel in) {
        // The base class must consume its fields first, so the next read lands on the format name.
        super(in);
        // valueOf throws if the string is null or not a constant name. writeToParcel always writes
        // a valid name, so a parcel it produced reads back without error.
        uciFormat = UCIFormat.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Example: if uciFormat is null, "Unknown" is written. After the round trip the field
        // reads Unknown rather than null.
        UCIFormat format = uciFormat;
        if (format == null) {
            format = UCIFormat.Unknown;
        }
        dest.writeString(format.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CreditBalanceInquiryTransactionRequest> CREATOR = new Parcelable.Creator<CreditBalanceInquiryTransactionRequest>() {
        @Override
        public CreditBalanceInquiryTransactionRequest createFromParcel(Parcel source) {
            return new CreditBalanceInquiryTransactionRequest(source);
        }

        @Override
        public CreditBalanceInquiryTransactionRequest[] newArray(int size) {
            // The new array is filled with nulls of the requested size.
            return new CreditBalanceInquiryTransactionRequest[size];
        }
    };
}
