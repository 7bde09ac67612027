package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A sale request; the SDK names it to its native side, and its values are those of
 * TokenizableSaleTransactionRequest.
 */
public abstract class SaleTransactionRequest extends TokenizableSaleTransactionRequest {
    protected SaleTransactionRequest(Parcel in) {
        super(in);
    }
}
