package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.LocalizedSaleTransactionRequest;

import android.os.Parcel;

/**
 * A debit sale request; the SDK names it to its native side, and its values are those of
 * LocalizedSaleTransactionRequest.
 */
public abstract class DebitSaleTransactionRequest extends LocalizedSaleTransactionRequest {
    protected DebitSaleTransactionRequest(Parcel in) {
        super(in);
    }
}
