package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A keyed token enrollment request; the SDK names it to its native side, and its values are those of
 * TokenEnrollmentTransactionRequest.
 */
public abstract class KeyedTokenEnrollmentTransactionRequest extends TokenEnrollmentTransactionRequest {
    protected KeyedTokenEnrollmentTransactionRequest(Parcel in) {
        super(in);
    }
}
