package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A keyed card sale request; the SDK names it to its native side, and its values are those of
 * TokenizableSaleTransactionRequest.
 */
public abstract class KeyedCardSaleTransactionRequest extends TokenizableSaleTransactionRequest {
    protected KeyedCardSaleTransactionRequest(Parcel in) {
        super(in);
    }
}
