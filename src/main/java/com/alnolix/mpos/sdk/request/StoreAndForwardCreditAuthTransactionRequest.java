package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A store and forward credit auth request; the SDK names it to its native side, and its values are those of
 * BaseStoreAndForwardTransactionRequest.
 */
public abstract class StoreAndForwardCreditAuthTransactionRequest extends BaseStoreAndForwardTransactionRequest {
    protected StoreAndForwardCreditAuthTransactionRequest(Parcel in) {
        super(in);
    }
}
