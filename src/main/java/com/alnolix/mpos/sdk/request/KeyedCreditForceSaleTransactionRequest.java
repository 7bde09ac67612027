package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A keyed credit force sale request; the SDK names it to its native side, and its values are those of
 * TokenizableSaleTransactionRequest.
 */
public abstract class KeyedCreditForceSaleTransactionRequest extends TokenizableSaleTransactionRequest {
    protected KeyedCreditForceSaleTransactionRequest(Parcel in) {
        super(in);
    }
}
