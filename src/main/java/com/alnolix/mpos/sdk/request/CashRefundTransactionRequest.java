package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.payment.tasks.base.request.AmountTransactionRequest;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;

/** Class to request a cash refund sale transaction */
public class CashRefundTransactionRequest extends AmountTransactionRequest {
    /**
     * Cash refund sale transaction constructor without terminal
     *
     * @param storeId The store ID
     * @param amount The amount
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     */
    public CashRefundTransactionRequest (
            String storeId,
            Amount amount,
            String operatorId,
            String referenceId) {
        // Fills terminalId with null; the argument order differs from the other overloads, with
        // storeId first.
        this (
                storeId,
                amount,
                null, /* terminalId */
                operatorId,
                referenceId);
    }


    /**
     * Cash refund sale transaction constructor
     *
     * @param storeId The store ID
     * @param amount The amount to refund
     * @param terminalId The terminal ID or null
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     */
    public CashRefundTransactionRequest(
            String storeId,
            Amount amount,
            String terminalId,
            String operatorId,
            String referenceId) {
        this (
                storeId,
                amount,
                terminalId,
                operatorId,
                referenceId,
                null /* invoiceNumber */);
    }

    /**
     * Cash refund sale transaction constructor
     *
     * @param storeId The store ID
     * @param amount The amount to refund
     * @param terminalId The terminal ID or null
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     * @param invoiceNumber The invoice number or null
     */
    public CashRefundTransactionRequest(
            String storeId,
            Amount amount,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber)
    {
        this (
                storeId,
                amount,
                terminalId,
                operatorId,
                referenceId,
                invoiceNumber,
                null /* customerReference */);
    }

    /**
     * Cash sale refund transaction constructor
     *
     * @param storeId The store ID
     * @param amount The amount to refund
     * @param terminalId The terminal ID or null
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     * @param invoiceNumber The invoice number or null
     * @param customerReference The customer reference or null
     */
    public CashRefundTransactionRequest(
            String storeId,
            Amount amount,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber,
            String customerReference)
    {
        // Defaults tipRequiredPrompt to FALSE, unlike the cash sale chain, which passes null.
        this (
                storeId,
                amount,
                terminalId,
                operatorId,
                referenceId,
                invoiceNumber,
                customerReference,
                Boolean.FALSE /* tip required prompt */);
    }

    /**
     * Cash sale refund transaction constructor
     *
     * @param storeId The store ID
     * @param amount The amount to refund
     * @param terminalId The terminal ID or null
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     * @param invoiceNumber The invoice number or null
     * @param customerReference The customer reference or null
     * @param tipRequiredPrompt The tip required prompt value
     */
    public CashRefundTransactionRequest(
            String storeId,
            Amount amount,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber,
            String customerReference,
            Boolean tipRequiredPrompt)
    {
        // Passes a null countryId; cash refunds never set a country through these constructors.
        super(
                TransactionType.CashRefund,
                storeId,
                amount,
                terminalId,
                operatorId,
                referenceId,
                invoiceNumber,
                customerReference,
                null /* countryId */,
                tipRequiredPrompt);
    }

    /**
     * Instantiate the transaction request from a parcel
     *
     * @param in The parcel
     */
    public CashRefundTransactionRequest (
            Parcel in)
    {
        // Adds no fields, so the parcel holds only what the base class writes.
        super(in);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Adds nothing of its own; read and write order is entirely up to the base class.
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<CashRefundTransactionRequest> CREATOR = new Parcelable.Creator<CashRefundTransactionRequest>() {
        @Override
        public CashRefundTransactionRequest createFromParcel(Parcel source) {
            return new CashRefundTransactionRequest(source);
        }

        @Override
        public CashRefundTransactionRequest[] newArray(int size) {
            return new CashRefundTransactionRequest[size];
        }
    };
}
