package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A credit sale request; the SDK names it to its native side, and its values are those of
 * TokenizableSaleTransactionRequest.
 */
public abstract class CreditSaleTransactionRequest extends TokenizableSaleTransactionRequest {
    protected CreditSaleTransactionRequest(Parcel in) {
        super(in);
    }
}
