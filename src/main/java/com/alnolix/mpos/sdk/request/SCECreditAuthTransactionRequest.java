/*
 * Builds a credit authorization from only an amount and a reference number, tagged
 * TransactionType.CreditAuth. Android recreates it from a Parcel through CREATOR, whose
 * createFromParcel calls the Parcel constructor, so what is read back is whatever
 * LocalizedSaleTransactionRequest reads.
 */
package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.LocalizedSaleTransactionRequest;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * A credit authorization whose card the customer enters on the secure card entry page.
 */
public class SCECreditAuthTransactionRequest extends LocalizedSaleTransactionRequest {
    /**
     * Android finds this through reflection when unparceling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Parcelable.Creator<SCECreditAuthTransactionRequest> CREATOR = new Parcelable.Creator<SCECreditAuthTransactionRequest>() {
        @Override
        public SCECreditAuthTransactionRequest createFromParcel(Parcel in) {
            return new SCECreditAuthTransactionRequest(in);
        }

        @Override
        public SCECreditAuthTransactionRequest[] newArray(int size) {
            return new SCECreditAuthTransactionRequest[size];
        }
    };

    public SCECreditAuthTransactionRequest(Amount amount, String referenceNumber) {
        super(TransactionType.CreditAuth, amount, referenceNumber);
    }

    public SCECreditAuthTransactionRequest(Parcel in) {
        super(in);
    }
}
