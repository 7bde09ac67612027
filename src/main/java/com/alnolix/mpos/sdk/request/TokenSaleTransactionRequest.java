/*
 * Credit sale charged to a token, holding only AmountTransactionRequest fields with the type fixed
 * to CreditSale. The short constructor nulls every optional value except allowDuplicate, and the
 * thirteen-argument one adds a null loyalty card number. The superclass does all of the parceling.
 */
package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.AmountTransactionRequest;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

public class TokenSaleTransactionRequest extends AmountTransactionRequest {


    public static final Parcelable.Creator<TokenSaleTransactionRequest> CREATOR = new Parcelable.Creator<TokenSaleTransactionRequest>() {
        @Override
        public TokenSaleTransactionRequest createFromParcel(Parcel in) {
            return new TokenSaleTransactionRequest(in);
        }

        @Override
        public TokenSaleTransactionRequest[] newArray(int size) {
            return new TokenSaleTransactionRequest[size];
        }
    };

    public TokenSaleTransactionRequest(Amount amount, String terminalID, String operatorID, Boolean allowDuplicate) {
        // Nine nulls fill product list through transaction tag, leaving allowPartialApproval null.
        // The next constructor then adds a null loyalty card number.
        this(amount, terminalID, operatorID, null, null, null, null, null, null, null, null,null, allowDuplicate);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Adds nothing to the Parcel, in line with the Parcel constructor, which only calls
        // super(in). Any new field must be written here and read there at the same position.
        super.writeToParcel(dest, flags);
    }

    public TokenSaleTransactionRequest(Amount amount, String terminalID, String operatorID, List<Product> productList, String referenceNumber, String transactionID, String transactionDescription, String shipToZipCode, String customerCode, String invoiceOrderNumber, Boolean allowPartialApproval, String transactionTag, Boolean allowDuplicate) {
        this(amount, terminalID, operatorID, productList, referenceNumber, transactionID, transactionDescription, shipToZipCode, customerCode, invoiceOrderNumber, allowPartialApproval, transactionTag, allowDuplicate, null);
    }

    public TokenSaleTransactionRequest(Amount amount, String terminalID, String operatorID, List<Product> productList, String referenceNumber, String transactionID, String transactionDescription, String shipToZipCode, String customerCode, String invoiceOrderNumber, Boolean allowPartialApproval, String transactionTag, Boolean allowDuplicate, String loyaltyCardNumber) {
        // Uses the same CreditSale type as the keyed store-and-forward sale; they differ in base
        // class and extra fields.
        super(TransactionType.CreditSale, amount, terminalID, operatorID, productList, referenceNumber, transactionID, transactionDescription, shipToZipCode, customerCode, invoiceOrderNumber, allowPartialApproval, transactionTag, allowDuplicate, loyaltyCardNumber);
    }

    public TokenSaleTransactionRequest(Parcel in) {
        // Every field is restored by the superclass.
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
