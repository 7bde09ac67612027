package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A partial void request; the SDK names it to its native side, and its values are those of
 * VoidTransactionRequest.
 */
public abstract class PartialVoidTransactionRequest extends VoidTransactionRequest {
    protected PartialVoidTransactionRequest(Parcel in) {
        super(in);
    }
}
