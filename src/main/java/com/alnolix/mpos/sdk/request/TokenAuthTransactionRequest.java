/*
 * Credit authorization paid with a token, built entirely from AmountTransactionRequest fields with
 * the type fixed to CreditAuth. It adds no state of its own. The short constructor fills every
 * optional value with null except allowDuplicate, and all parceling goes through the superclass.
 */
package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.AmountTransactionRequest;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class TokenAuthTransactionRequest extends AmountTransactionRequest {

    public static final Parcelable.Creator<TokenAuthTransactionRequest> CREATOR = new Parcelable.Creator<TokenAuthTransactionRequest>() {
        @Override
        public TokenAuthTransactionRequest createFromParcel(Parcel in) {
            return new TokenAuthTransactionRequest(in);
        }

        @Override
        public TokenAuthTransactionRequest[] newArray(int size) {
            return new TokenAuthTransactionRequest[size];
        }
    };

    public TokenAuthTransactionRequest(Amount amount, String terminalID, String operatorID, Boolean allowDuplicate) {
        // Nine nulls cover product list through transaction tag, and a tenth fills the loyalty
        // card number. allowPartialApproval is among them, so it ends up null, not false.
        this(amount, terminalID, operatorID, null, null, null, null, null, null, null, null, null, allowDuplicate, null);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes nothing beyond the superclass fields, matching the Parcel constructor, which only
        // calls super(in). A new field needs a write here and a read there in the same position.
        super.writeToParcel(dest, flags);
    }

    public TokenAuthTransactionRequest(Amount amount, String terminalID, String operatorID, List<Product> productList, String referenceNumber, String transactionID, String transactionDescription, String shipToZipCode, String customerCode, String invoiceOrderNumber, Boolean allowPartialApproval, String transactionTag, Boolean allowDuplicate, String loyaltyCardNumber) {
        super(TransactionType.CreditAuth, amount, terminalID, operatorID, productList, referenceNumber, transactionID, transactionDescription, shipToZipCode, customerCode, invoiceOrderNumber, allowPartialApproval, transactionTag, allowDuplicate, loyaltyCardNumber);
    }

    public TokenAuthTransactionRequest(Parcel in) {
        // All state comes from the superclass read, as nothing extra was written.
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
