/*
 * Builds a credit refund from only an amount and a reference number, tagged
 * TransactionType.CreditRefund, on AmountTransactionRequest rather than the localized sale parent.
 * CREATOR's createFromParcel calls the Parcel constructor, so unparceling reads exactly what
 * AmountTransactionRequest writes.
 */
package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.AmountTransactionRequest;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * A credit refund to a card the customer enters on the secure card entry page.
 */
public class SCECreditRefundTransactionRequest extends AmountTransactionRequest {
    /**
     * Android finds this through reflection when unparceling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Parcelable.Creator<SCECreditRefundTransactionRequest> CREATOR = new Parcelable.Creator<SCECreditRefundTransactionRequest>() {
        @Override
        public SCECreditRefundTransactionRequest createFromParcel(Parcel in) {
            return new SCECreditRefundTransactionRequest(in);
        }

        @Override
        public SCECreditRefundTransactionRequest[] newArray(int size) {
            return new SCECreditRefundTransactionRequest[size];
        }
    };

    public SCECreditRefundTransactionRequest(Amount amount, String referenceNumber) {
        super(TransactionType.CreditRefund, amount, referenceNumber);
    }

    public SCECreditRefundTransactionRequest(Parcel in) {
        super(in);
    }
}
