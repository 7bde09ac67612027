package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A keyed card sale transaction with card reader request; the SDK names it to its native side, and its values are those of
 * TokenizableSaleTransactionRequest.
 */
public abstract class KeyedCardSaleTransactionWithCardReaderRequest extends TokenizableSaleTransactionRequest {
    protected KeyedCardSaleTransactionWithCardReaderRequest(Parcel in) {
        super(in);
    }
}
