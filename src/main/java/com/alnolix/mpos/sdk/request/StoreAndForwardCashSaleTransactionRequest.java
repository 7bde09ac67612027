/*
 * Builds a cash sale, typed TransactionType.CashSale, to be kept and forwarded later. The caller
 * gives only the amount, products, invoice number and description. CREATOR rebuilds the request
 * through the Parcel constructor, which leaves all reading to the parent.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/**
 * A cash sale, kept on the device to be forwarded later.
 */
public class StoreAndForwardCashSaleTransactionRequest extends BaseStoreAndForwardTransactionRequest {
    public static final Parcelable.Creator<StoreAndForwardCashSaleTransactionRequest> CREATOR = new Parcelable.Creator<StoreAndForwardCashSaleTransactionRequest>() {
        @Override
        public StoreAndForwardCashSaleTransactionRequest createFromParcel(Parcel in) {
            return new StoreAndForwardCashSaleTransactionRequest(in);
        }

        @Override
        public StoreAndForwardCashSaleTransactionRequest[] newArray(int size) {
            return new StoreAndForwardCashSaleTransactionRequest[size];
        }
    };

    public StoreAndForwardCashSaleTransactionRequest(Amount amount, List<Product> products, String invoiceOrderNumber, String transactionDescription) {
        // The fourteen arguments follow the parent's order. Merchant, terminal, operator,
        // transaction ID, reference, notes and token parameters are null. Both allowDuplicate and
        // allowPartialApproval are false.
        super(TransactionType.CashSale, amount, products, null, null, null, invoiceOrderNumber, null, transactionDescription, false, null, false, null, null);
    }

    public StoreAndForwardCashSaleTransactionRequest(Parcel in) {
        super(in);
    }
}
