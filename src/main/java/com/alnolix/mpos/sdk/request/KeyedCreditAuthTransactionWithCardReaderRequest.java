package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A keyed credit auth transaction with card reader request; the SDK names it to its native side, and its values are those of
 * TokenizableSaleTransactionRequest.
 */
public abstract class KeyedCreditAuthTransactionWithCardReaderRequest extends TokenizableSaleTransactionRequest {
    protected KeyedCreditAuthTransactionWithCardReaderRequest(Parcel in) {
        super(in);
    }
}
