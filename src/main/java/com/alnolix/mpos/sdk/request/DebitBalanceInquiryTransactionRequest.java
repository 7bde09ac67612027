package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.TransactionRequest;

import android.os.Parcel;

/**
 * A debit balance inquiry request; the SDK names it to its native side, and its values are those of
 * TransactionRequest.
 */
public abstract class DebitBalanceInquiryTransactionRequest extends TransactionRequest {
    protected DebitBalanceInquiryTransactionRequest(Parcel in) {
        super(in);
    }
}
