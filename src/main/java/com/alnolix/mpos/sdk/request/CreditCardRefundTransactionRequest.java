package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A credit card refund request; the SDK names it to its native side, and its values are those of
 * TokenizableRefundTransactionRequest.
 */
public abstract class CreditCardRefundTransactionRequest extends TokenizableRefundTransactionRequest {
    protected CreditCardRefundTransactionRequest(Parcel in) {
        super(in);
    }
}
