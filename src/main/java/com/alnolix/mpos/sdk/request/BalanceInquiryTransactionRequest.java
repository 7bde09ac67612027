package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.payment.tasks.base.request.TransactionRequest;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;

/** Request for balance inquiry */
public class BalanceInquiryTransactionRequest extends TransactionRequest {
    public UCIFormat uciFormat;

    /**
     * Constructor for non device specific transaction
     *
     * @param merchantTerminalId
     * @param merchantStoreId
     * @param merchantOperatorId
     */
    public BalanceInquiryTransactionRequest(
        String merchantTerminalId, String merchantStoreId, String merchantOperatorId) {
        // Passes a null referenceId; the next constructor defaults the format to Unknown.
        this(merchantTerminalId, merchantStoreId, merchantOperatorId, null);
    }

    /**
     * Constructor for non device specific transaction
     *
     * @param merchantTerminalId
     * @param merchantStoreId
     * @param merchantOperatorId
     * @param referenceId
     */
    public BalanceInquiryTransactionRequest(
    String merchantTerminalId, String merchantStoreId, String merchantOperatorId, String referenceId) {
        this(merchantTerminalId, merchantStoreId, merchantOperatorId, referenceId, UCIFormat.Unknown);
    }

    /**
     * Constructor for non device specific transaction
     *
     * @param merchantTerminalId
     * @param merchantStoreId
     * @param merchantOperatorId
     * @param referenceId
     * @param uciFormat
     */
    public BalanceInquiryTransactionRequest(
        String merchantTerminalId,
        String merchantStoreId,
        String merchantOperatorId,
        String referenceId,
        UCIFormat uciFormat) {
        this(merchantTerminalId, merchantStoreId, merchantOperatorId, referenceId, uciFormat, null);
    }

    /**
     * Constructor for non device specific transaction
     *
     * @param merchantTerminalId
     * @param merchantStoreId
     * @param merchantOperatorId
     * @param referenceId
     * @param uciFormat
     * @param customerReference
     */
    public BalanceInquiryTransactionRequest(
        String merchantTerminalId,
        String merchantStoreId,
        String merchantOperatorId,
        String referenceId,
        UCIFormat uciFormat,
        String customerReference) {
        // Passes null for the three base-class slots between operatorId and referenceId.
        super(
            TransactionType.BalanceInquiry,
            merchantTerminalId,
            merchantStoreId,
            merchantOperatorId,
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

    /**
     * Reads base fields first, then uciFormat, matching writeToParcel's order.
     */
    public BalanceInquiryTransactionRequest(Parcel in) {
        super(in);
        // valueOf throws on null or an unknown name; the writer always writes a valid constant
        // name.
        uciFormat = UCIFormat.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Falls back to Unknown so a null format still writes a name valueOf can read back.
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

    public static final Parcelable.Creator<BalanceInquiryTransactionRequest> CREATOR = new Parcelable.Creator() {
        @Override
        public BalanceInquiryTransactionRequest createFromParcel(Parcel source) {
            return new BalanceInquiryTransactionRequest(source);
        }

        @Override
        public BalanceInquiryTransactionRequest[] newArray(int size) {
            return new BalanceInquiryTransactionRequest[size];
        }
    };
}
