package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A debit card refund request; the SDK names it to its native side, and its values are those of
 * TokenizableRefundTransactionRequest.
 */
public abstract class DebitCardRefundTransactionRequest extends TokenizableRefundTransactionRequest {
    protected DebitCardRefundTransactionRequest(Parcel in) {
        super(in);
    }
}
