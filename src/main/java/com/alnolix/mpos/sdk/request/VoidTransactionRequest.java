/*
 * Requests a void of a sale identified by originalSaleTransactionId. A chain of constructors fills
 * an omitted invoice or order number, transaction ID and description with null, and allowDuplicate
 * with FALSE. It ends in one that calls TransactionRequest with type Unknown. The original ID is
 * the only field added to the Parcel, after the superclass fields.
 */
package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.TransactionRequest;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;

public class VoidTransactionRequest extends TransactionRequest {

    public static final Parcelable.Creator<VoidTransactionRequest> CREATOR = new Parcelable.Creator<VoidTransactionRequest>() {
        @Override
        public VoidTransactionRequest createFromParcel(Parcel in) {
            return new VoidTransactionRequest(in);
        }

        @Override
        public VoidTransactionRequest[] newArray(int size) {
            return new VoidTransactionRequest[size];
        }
    };

    /**
     * Set once in the constructor. A null value survives the Parcel round trip through writeString
     * and readString.
     */
    public final String originalSaleTransactionId;

    public VoidTransactionRequest(String originalSaleTransactionId, String terminalID, String operatorID, String referenceNumber) {
        // For example, new VoidTransactionRequest(id, terminal, operator, ref) ends with invoice,
        // transaction ID and description null and allowDuplicate Boolean.FALSE.
        this(originalSaleTransactionId, terminalID, operatorID, referenceNumber, null);
    }

    public String getOriginalSaleTransactionId() { return originalSaleTransactionId; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(originalSaleTransactionId);
    }

    public VoidTransactionRequest(String originalSaleTransactionId, String terminalID, String operatorID, String referenceNumber, String invoiceOrderNumber) {
        this(originalSaleTransactionId, terminalID, operatorID, referenceNumber, invoiceOrderNumber, null);
    }

    public VoidTransactionRequest(String originalSaleTransactionId, String terminalID, String operatorID, String referenceNumber, String invoiceOrderNumber, String transactionID) {
        this(originalSaleTransactionId, terminalID, operatorID, referenceNumber, invoiceOrderNumber, transactionID, null);
    }

    public VoidTransactionRequest(String originalSaleTransactionId, String terminalID, String operatorID, String referenceNumber, String invoiceOrderNumber, String transactionID, String transactionDescription) {
        // Boolean.FALSE, not null, becomes the default for allowDuplicate.
        this(originalSaleTransactionId, terminalID, operatorID, referenceNumber, invoiceOrderNumber, transactionID, transactionDescription, Boolean.FALSE);
    }

    public VoidTransactionRequest(String originalSaleTransactionId, String terminalID, String operatorID, String referenceNumber, String invoiceOrderNumber, String transactionID, String transactionDescription, Boolean allowDuplicate) {
        // The description follows the transaction ID, as in the token sale and auth requests; the
        // last slot is null.
        super(TransactionType.Unknown, terminalID, operatorID, referenceNumber, transactionID, transactionDescription, allowDuplicate, invoiceOrderNumber, null);
        this.originalSaleTransactionId = originalSaleTransactionId;
    }

    public VoidTransactionRequest(Parcel in) {
        // super(in) must run first to consume the base fields. The ID is then read from where
        // writeToParcel put it last.
        super(in);
        originalSaleTransactionId = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }
}
