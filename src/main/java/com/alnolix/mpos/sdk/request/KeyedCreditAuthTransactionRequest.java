package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A keyed credit auth request; the SDK names it to its native side, and its values are those of
 * TokenizableSaleTransactionRequest.
 */
public abstract class KeyedCreditAuthTransactionRequest extends TokenizableSaleTransactionRequest {
    protected KeyedCreditAuthTransactionRequest(Parcel in) {
        super(in);
    }
}
