package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A refund request; the SDK names it to its native side, and its values are those of
 * TokenizableRefundTransactionRequest.
 */
public abstract class RefundTransactionRequest extends TokenizableRefundTransactionRequest {
    protected RefundTransactionRequest(Parcel in) {
        super(in);
    }
}
