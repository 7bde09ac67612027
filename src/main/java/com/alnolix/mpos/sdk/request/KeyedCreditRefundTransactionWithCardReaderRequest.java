package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A keyed credit refund transaction with card reader request; the SDK names it to its native side, and its values are those of
 * TokenizableRefundTransactionRequest.
 */
public abstract class KeyedCreditRefundTransactionWithCardReaderRequest extends TokenizableRefundTransactionRequest {
    protected KeyedCreditRefundTransactionWithCardReaderRequest(Parcel in) {
        super(in);
    }
}
