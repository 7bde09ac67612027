package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.payment.tasks.base.request.TransactionRequest;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;

/** Request for AVSOnly */
public class AVSOnlyTransactionRequest extends TransactionRequest {
    public UCIFormat uciFormat;
    public String avsZipCode;
    public String avsAddress;

    /**
     * Constructor for non device specific transaction
     *
     * @param terminalId
     * @param storeId
     * @param operatorId
     * @param avsZipCode
     * @param avsAddress
     */
    public AVSOnlyTransactionRequest(
    String terminalId, String storeId, String operatorId, String avsZipCode, String avsAddress) {
        // Passes a null referenceId; the chain then defaults the format to Unknown and
        // customerReference to null.
        this(terminalId, storeId, operatorId, null, avsZipCode, avsAddress);
    }

    /**
     * Constructor for non device specific transaction
     *
     * @param terminalId
     * @param storeId
     * @param operatorId
     * @param referenceId
     * @param avsZipCode
     * @param avsAddress
     */
    public AVSOnlyTransactionRequest(
    String terminalId, String storeId, String operatorId, String referenceId, String avsZipCode, String avsAddress) {
        // Defaults the format to Unknown rather than null, so the usual construction path always
        // stores a non-null format.
        this(terminalId, storeId, operatorId, referenceId, UCIFormat.Unknown, avsZipCode, avsAddress);
    }

    /**
     * Constructor for non device specific transaction
     *
     * @param terminalId
     * @param storeId
     * @param operatorId
     * @param referenceId
     * @param uciFormat
     * @param avsZipCode
     * @param avsAddress
     */
    public AVSOnlyTransactionRequest(
            String terminalId,
            String storeId,
            String operatorId,
            String referenceId,
            UCIFormat uciFormat,
            String avsZipCode,
            String avsAddress) {
        this(terminalId, storeId, operatorId, referenceId, uciFormat, avsZipCode, avsAddress, null);
    }

    /**
     * Constructor for non device specific transaction
     *
     * @param terminalId
     * @param storeId
     * @param operatorId
     * @param referenceId
     * @param uciFormat
     * @param avsZipCode
     * @param avsAddress
     * @param customerReference
     */
    public AVSOnlyTransactionRequest(
        String terminalId,
        String storeId,
        String operatorId,
        String referenceId,
        UCIFormat uciFormat,
        String avsZipCode,
        String avsAddress,
        String customerReference) {
        // Passes null for the three base-class slots between operatorId and referenceId.
        super(TransactionType.AVSOnly, terminalId, storeId, operatorId, null, null, null, referenceId, customerReference);
        this.uciFormat = uciFormat;
        this.avsZipCode = avsZipCode;
        this.avsAddress = avsAddress;
    }

    // GETTERS
    /**
     * Getter for avsAddress
     *
     * @return String avsAddress
     */
    public String getAvsAddress() {
        return avsAddress;
    }

    /**
     * Getter for avsZipCode
     *
     * @return String avsZipCode
     */
    public String getAvsZipCode() {
        return avsZipCode;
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
     * Restores the base fields, uciFormat, avsZipCode and avsAddress in the order they were written.
     */
    public AVSOnlyTransactionRequest(Parcel in) {
        super(in);
        // valueOf throws on null or an unknown name, so the writer must always write a valid
        // constant name.
        uciFormat = UCIFormat.valueOf(in.readString());
        avsZipCode = in.readString();
        avsAddress = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base fields go first; the parcel constructor reads them back in the same order
        // before uciFormat.
        super.writeToParcel(dest, flags);
        // Replaces a null format with Unknown so the reader's valueOf always receives a valid
        // name.
        UCIFormat format = uciFormat;
        if (format == null) {
            format = UCIFormat.Unknown;
        }
        dest.writeString(format.name());
        dest.writeString(avsZipCode);
        dest.writeString(avsAddress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AVSOnlyTransactionRequest> CREATOR = new Parcelable.Creator() {
        @Override
        public AVSOnlyTransactionRequest createFromParcel(Parcel source) {
            return new AVSOnlyTransactionRequest(source);
        }

        @Override
        public AVSOnlyTransactionRequest[] newArray(int size) {
            return new AVSOnlyTransactionRequest[size];
        }
    };
}
