/*
 * Abstract base for refund requests that may carry TokenRequestParameters next to the
 * TransactionRequest fields. The caller's transaction type is passed through unchanged. It defines
 * no CREATOR, so each concrete subclass must supply one that calls a Parcel constructor chaining
 * to this one.
 */
package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.TransactionRequest;

import android.os.Parcel;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public abstract class TokenizableRefundTransactionRequest extends TransactionRequest {

    public TokenRequestParameters tokenRequestParameters;

    public TokenizableRefundTransactionRequest(TransactionType transactionType, String terminalID, String operatorID,
                                               String referenceNumber, String transactionID, String transactionDescription,
                                               Boolean allowDuplicate, String invoiceOrderNumber,
                                               TokenRequestParameters tokenRequestParameters, String transactionTag) {

        // The transaction tag is passed up to super, while the token parameters, which come just
        // before it in this signature, are kept here.
        super(transactionType, terminalID, operatorID, referenceNumber, transactionID,
                transactionDescription, allowDuplicate, invoiceOrderNumber, transactionTag);
        this.tokenRequestParameters = tokenRequestParameters;
    }

    public TokenRequestParameters getTokenRequestParameters() { return tokenRequestParameters; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the superclass fields and read back at the same position. A subclass
        // appending fields must write them after calling this method.
        dest.writeParcelable(tokenRequestParameters, flags);
    }

    public TokenizableRefundTransactionRequest(Parcel in) {
        super(in);
        // Uses the class loader of TokenRequestParameters so that readParcelable can instantiate
        // it. A null written above reads back as null.
        tokenRequestParameters = in.readParcelable(TokenRequestParameters.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
