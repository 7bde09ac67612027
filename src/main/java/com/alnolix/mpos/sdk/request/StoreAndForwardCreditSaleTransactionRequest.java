/*
 * Builds a credit sale, typed TransactionType.CreditSale, to be kept and forwarded later. The
 * caller gives only the amount, products, invoice number and description. CREATOR rebuilds the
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
 * A credit sale with the card reader, kept on the device to be forwarded later.
 */
public class StoreAndForwardCreditSaleTransactionRequest extends BaseStoreAndForwardTransactionRequest {
    public static final Parcelable.Creator<StoreAndForwardCreditSaleTransactionRequest> CREATOR = new Parcelable.Creator<StoreAndForwardCreditSaleTransactionRequest>() {
        @Override
        public StoreAndForwardCreditSaleTransactionRequest createFromParcel(Parcel in) {
            return new StoreAndForwardCreditSaleTransactionRequest(in);
        }

        @Override
        public StoreAndForwardCreditSaleTransactionRequest[] newArray(int size) {
            return new StoreAndForwardCreditSaleTransactionRequest[size];
        }
    };

    public StoreAndForwardCreditSaleTransactionRequest(Amount amount, List<Product> products, String invoiceOrderNumber, String transactionDescription) {
        // The fourteen arguments follow the parent's order. Merchant, terminal, operator,
        // transaction ID, reference, notes and token parameters are null. Both allowDuplicate and
        // allowPartialApproval are false.
        super(TransactionType.CreditSale, amount, products, null, null, null, invoiceOrderNumber, null, transactionDescription, false, null, false, null, null);
    }

    public StoreAndForwardCreditSaleTransactionRequest(Parcel in) {
        super(in);
    }
}
