package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.LocalizedSaleTransactionRequest;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;
import java.util.Locale;

/**
 * Concrete subclasses supply their own CREATOR, since this abstract class cannot be instantiated
 * from a Parcel.
 */
public abstract class TokenizableSaleTransactionRequest extends LocalizedSaleTransactionRequest {

    public TokenRequestParameters tokenRequestParameters;

    public TokenizableSaleTransactionRequest(TransactionType transactionType, Amount amount, List<Product> productList,
                                             String terminalID, String operatorID, String referenceNumber,
                                             String transactionID, String transactionDescription, String shipToZipCode,
                                             Boolean allowPartialApproval, TokenRequestParameters tokenRequestParameters,
                                             String customerCode, Boolean allowDuplicate, String invoiceOrderNumber) {
        // Forwards every argument with a null locale added last.
        this(transactionType, amount, productList, terminalID, operatorID, referenceNumber, transactionID,
                transactionDescription, shipToZipCode, allowPartialApproval, tokenRequestParameters, customerCode,
                allowDuplicate, invoiceOrderNumber,null);
    }

        public TokenizableSaleTransactionRequest(TransactionType transactionType, Amount amount, List<Product> productList,
                                                 String terminalID, String operatorID, String referenceNumber,
                                                 String transactionID, String transactionDescription, String shipToZipCode,
                                                 Boolean allowPartialApproval, TokenRequestParameters tokenRequestParameters,
                                                 String customerCode, Boolean allowDuplicate, String invoiceOrderNumber, Locale locale) {

        // tokenRequestParameters sits between allowPartialApproval and customerCode in this
        // signature but is left out of the super call. Reordering here must not shift the
        // arguments the superclass receives.
        super(transactionType, amount, productList, terminalID, operatorID, referenceNumber, transactionID,
                transactionDescription, shipToZipCode, allowPartialApproval, customerCode,
                allowDuplicate, invoiceOrderNumber,locale);
        this.tokenRequestParameters = tokenRequestParameters;
    }

    public TokenRequestParameters getTokenRequestParameters() { return tokenRequestParameters; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeParcelable handles null, so a sale without token parameters reads back with null.
        dest.writeParcelable(tokenRequestParameters, flags);
    }

    public TokenizableSaleTransactionRequest(Parcel in) {
        super(in);
        // Reads the token parameters right after the superclass fields, mirroring writeToParcel.
        tokenRequestParameters = in.readParcelable(TokenRequestParameters.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
