package com.alnolix.mpos.sdk.request;

import android.os.Parcel;

/**
 * A keyed token enrollment with card reader request; the SDK names it to its native side, and its values are those of
 * TokenEnrollmentTransactionRequest.
 */
public abstract class KeyedTokenEnrollmentWithCardReaderTransactionRequest extends TokenEnrollmentTransactionRequest {
    protected KeyedTokenEnrollmentWithCardReaderTransactionRequest(Parcel in) {
        super(in);
    }
}
