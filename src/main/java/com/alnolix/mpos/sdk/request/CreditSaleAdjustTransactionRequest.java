package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.LocalizedSaleTransactionRequest;

import android.os.Parcel;

/**
 * A credit sale adjust request; the SDK names it to its native side, and its values are those of
 * LocalizedSaleTransactionRequest.
 */
public abstract class CreditSaleAdjustTransactionRequest extends LocalizedSaleTransactionRequest {
    protected CreditSaleAdjustTransactionRequest(Parcel in) {
        super(in);
    }
}
