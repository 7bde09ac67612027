package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A credit force sale request; the SDK names it to its native side, and its values are those of
 * TokenizableSaleTransactionRequest.
 */
public abstract class CreditForceSaleTransactionRequest extends TokenizableSaleTransactionRequest {
    protected CreditForceSaleTransactionRequest(Parcel in) {
        super(in);
    }
}
