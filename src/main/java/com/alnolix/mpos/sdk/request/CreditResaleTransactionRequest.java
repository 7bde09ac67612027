package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.LocalizedSaleTransactionRequest;

import android.os.Parcel;

/**
 * A credit resale request; the SDK names it to its native side, and its values are those of
 * LocalizedSaleTransactionRequest.
 */
public abstract class CreditResaleTransactionRequest extends LocalizedSaleTransactionRequest {
    protected CreditResaleTransactionRequest(Parcel in) {
        super(in);
    }
}
