package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A credit refund request; the SDK names it to its native side, and its values are those of
 * TokenizableRefundTransactionRequest.
 */
public abstract class CreditRefundTransactionRequest extends TokenizableRefundTransactionRequest {
    protected CreditRefundTransactionRequest(Parcel in) {
        super(in);
    }
}
