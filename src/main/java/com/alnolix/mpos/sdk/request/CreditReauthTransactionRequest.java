package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.LocalizedSaleTransactionRequest;

import android.os.Parcel;

/**
 * A credit reauth request; the SDK names it to its native side, and its values are those of
 * LocalizedSaleTransactionRequest.
 */
public abstract class CreditReauthTransactionRequest extends LocalizedSaleTransactionRequest {
    protected CreditReauthTransactionRequest(Parcel in) {
        super(in);
    }
}
