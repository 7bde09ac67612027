/*
 * Builds a credit sale from only an amount and a reference number, tagged
 * TransactionType.CreditSale. CREATOR's createFromParcel calls the Parcel constructor, so
 * unparceling reads back whatever LocalizedSaleTransactionRequest writes, in its order.
 */
package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.LocalizedSaleTransactionRequest;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/**
 * A credit sale whose card the customer enters on the secure card entry page.
 */
public class SCECreditSaleTransactionRequest extends LocalizedSaleTransactionRequest {
    /**
     * Android finds this through reflection when unparceling, so it must stay public, static and
     * named CREATOR.
     */
    public static final Parcelable.Creator<SCECreditSaleTransactionRequest> CREATOR = new Parcelable.Creator<SCECreditSaleTransactionRequest>() {
        @Override
        public SCECreditSaleTransactionRequest createFromParcel(Parcel in) {
            return new SCECreditSaleTransactionRequest(in);
        }

        @Override
        public SCECreditSaleTransactionRequest[] newArray(int size) {
            return new SCECreditSaleTransactionRequest[size];
        }
    };

    public SCECreditSaleTransactionRequest(Amount amount, String referenceNumber) {
        super(TransactionType.CreditSale, amount, referenceNumber);
    }

    public SCECreditSaleTransactionRequest(Parcel in) {
        super(in);
    }
}
