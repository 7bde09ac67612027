/*
 * Builds a credit authorization, typed TransactionType.CreditAuth, to be kept and forwarded later.
 * The caller gives only the amount, products, invoice number and description. CREATOR rebuilds the
 * request through the Parcel constructor, which leaves all reading to the parent.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * A credit authorization with the card reader, kept on the device to be forwarded later.
 */
public class StoreAndForwardCreditAuthTransactionRequest extends BaseStoreAndForwardTransactionRequest {
    public static final Parcelable.Creator<StoreAndForwardCreditAuthTransactionRequest> CREATOR = new Parcelable.Creator<StoreAndForwardCreditAuthTransactionRequest>() {
        @Override
        public StoreAndForwardCreditAuthTransactionRequest createFromParcel(Parcel in) {
            return new StoreAndForwardCreditAuthTransactionRequest(in);
        }

        @Override
        public StoreAndForwardCreditAuthTransactionRequest[] newArray(int size) {
            return new StoreAndForwardCreditAuthTransactionRequest[size];
        }
    };

    public StoreAndForwardCreditAuthTransactionRequest(Amount amount, List<Product> products, String invoiceOrderNumber, String transactionDescription) {
        // The fourteen arguments follow the parent's order. Merchant, terminal, operator,
        // transaction ID, reference, notes and token parameters are null. Both allowDuplicate and
        // allowPartialApproval are false.
        super(TransactionType.CreditAuth, amount, products, null, null, null, invoiceOrderNumber, null, transactionDescription, false, null, false, null, null);
    }

    public StoreAndForwardCreditAuthTransactionRequest(Parcel in) {
        super(in);
    }
}
