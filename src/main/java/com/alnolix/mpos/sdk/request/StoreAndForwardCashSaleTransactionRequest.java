package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A store and forward cash sale request; the SDK names it to its native side, and its values are those of
 * BaseStoreAndForwardTransactionRequest.
 */
public abstract class StoreAndForwardCashSaleTransactionRequest extends BaseStoreAndForwardTransactionRequest {
    protected StoreAndForwardCashSaleTransactionRequest(Parcel in) {
        super(in);
    }
}
