/*
 * Requests a void of a store-and-forward transaction, named by the client transaction ID of the
 * one to cancel. The constructors pass null for omitted merchant, terminal, operator, reference
 * and invoice values and FALSE for allowDuplicate. The chain ends in one that calls
 * TransactionRequest with type Unknown. The original ID is the only field added to the Parcel,
 * after the superclass fields.
 */
package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.TransactionRequest;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;

public class StoreAndForwardVoidTransactionRequest extends TransactionRequest {

    public static final Parcelable.Creator<StoreAndForwardVoidTransactionRequest> CREATOR = new Parcelable.Creator<StoreAndForwardVoidTransactionRequest>() {
        @Override
        public StoreAndForwardVoidTransactionRequest createFromParcel(Parcel in) {
            return new StoreAndForwardVoidTransactionRequest(in);
        }

        @Override
        public StoreAndForwardVoidTransactionRequest[] newArray(int size) {
            return new StoreAndForwardVoidTransactionRequest[size];
        }
    };

    /**
     * May be null. writeString and readString carry a null through the Parcel unchanged.
     */
    public final String originalClientTransactionID;

    public StoreAndForwardVoidTransactionRequest(String originalClientTransactionID) {
        // For example, new StoreAndForwardVoidTransactionRequest(id) ends with merchant, terminal,
        // operator, reference and invoice null and allowDuplicate Boolean.FALSE.
        this(originalClientTransactionID, null, null, null, null);
    }

    public String getOriginalClientTransactionID() {
        return originalClientTransactionID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(originalClientTransactionID);
    }

    public StoreAndForwardVoidTransactionRequest(String originalClientTransactionID, String merchantID, String terminalID, String operatorID, String referenceNumber) {
        this(originalClientTransactionID, merchantID, terminalID, operatorID, referenceNumber, null);
    }

    public StoreAndForwardVoidTransactionRequest(String originalClientTransactionID, String merchantID, String terminalID, String operatorID, String referenceNumber, String invoiceOrderNumber) {
        // Supplies Boolean.FALSE rather than null for allowDuplicate.
        this(originalClientTransactionID, merchantID, terminalID, operatorID, referenceNumber, invoiceOrderNumber, Boolean.FALSE);
    }

    public StoreAndForwardVoidTransactionRequest(String originalClientTransactionID, String merchantID, String terminalID, String operatorID, String referenceNumber, String invoiceOrderNumber, Boolean allowDuplicate) {
        // The type is TransactionType.Unknown, and the two null arguments are fixed for every
        // instance of this class.
        super(TransactionType.Unknown, merchantID, terminalID, operatorID, null, null, allowDuplicate, referenceNumber, invoiceOrderNumber);
        this.originalClientTransactionID = originalClientTransactionID;
    }

    public StoreAndForwardVoidTransactionRequest(Parcel in) {
        // super(in) consumes the base fields first, so the ID read next is the one writeToParcel
        // put last.
        super(in);
        originalClientTransactionID = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }
}
