package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.payment.tasks.base.request.LocalizedSaleTransactionRequest;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/** Class to request a cash sale transaction */
public class CashSaleTransactionRequest extends LocalizedSaleTransactionRequest {
    /**
     * Class constructor. Initializes a new instance of the {@link CashSaleTransactionRequest } class
     * with a provided amount.
     *
     * @param amount The amount of the sale
     * @param forceEligibilityTest if true, a real-time request will be conducted to force an
     *     eligibility test
     */
    public CashSaleTransactionRequest(Amount amount, Boolean forceEligibilityTest) {
        // Leaves everything but amount and forceEligibilityTest null, including products, store
        // and terminal.
        this(amount, null, null, null, null, null, null, null, forceEligibilityTest);
    }


    /**
     * Cash sale transaction constructor without store id
     *
     * @param amount The amount
     * @param products The products
     * @param terminalId The terminal ID
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     */
    public CashSaleTransactionRequest(
            Amount amount,
            List<Product> products,
            String terminalId,
            String operatorId,
            String referenceId) {
        // Fills storeId with null between products and terminalId.
        this (
                amount,
                products,
                null, /* storeId */
                terminalId,
                operatorId,
                referenceId);
    }

    /**
     * Cash sale transaction constructor
     *
     * @param amount The amount
     * @param products The products
     * @param storeId The store ID
     * @param terminalId The terminal ID or null
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     */
    public CashSaleTransactionRequest(
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId) {
        // Leaves tipRequiredPrompt null here, not FALSE; the documented default is true, so what
        // null means is decided by the base class.
        this (
                amount,
                products,
                storeId,
                terminalId,
                operatorId,
                referenceId,
                null /* invoiceNumber */,
                null /* customerReference */,
                null /* forceEligibilityTest */,
                null /* tipRequiredPrompt */);
    }


    /**
     * Cash sale transaction constructor
     *
     * @param amount The amount
     * @param products The products
     * @param storeId The store ID
     * @param terminalId The terminal ID or null
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     * @param invoiceNumber The invoice number or null
     * @param customerReference The customer reference or null
     * @param forceEligibilityTest if true, a real-time request will be conducted to force an
     *     eligibility test
     */
    public CashSaleTransactionRequest(
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber,
            String customerReference,
            Boolean forceEligibilityTest) {
        this(
                amount,
                products,
                storeId,
                terminalId,
                operatorId,
                referenceId,
                invoiceNumber,
                customerReference,
                forceEligibilityTest,
                null);
    }

    /**
     * Cash sale transaction constructor
     *
     * @param amount The amount
     * @param products The products
     * @param storeId The store ID
     * @param terminalId The terminal ID or null
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     * @param invoiceNumber The invoice number or null
     * @param customerReference The customer reference or null
     * @param forceEligibilityTest if true, a real-time request will be conducted to force an
     *     eligibility test
     * @param tipRequiredPrompt Sets or gets the tip required prompt flag on mobile device. The
     *     default is true
     */
    public CashSaleTransactionRequest(
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber,
            String customerReference,
            Boolean forceEligibilityTest,
            Boolean tipRequiredPrompt) {
        this(
                amount,
                products,
                storeId,
                terminalId,
                operatorId,
                referenceId,
                invoiceNumber,
                customerReference,
                forceEligibilityTest,
                tipRequiredPrompt,
                null);
    }

    /**
     * Cash sale transaction constructor
     *
     * @param amount The amount
     * @param products The products
     * @param storeId The store ID
     * @param terminalId The terminal ID or null
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     * @param invoiceNumber The invoice number or null
     * @param customerReference The customer reference or null
     * @param forceEligibilityTest if true, a real-time request will be conducted to force an
     *     eligibility test
     * @param tipRequiredPrompt Sets or gets the tip required prompt flag on mobile device. The
     *     default is true
     * @param countryId The country ID in ISO 3166-1 numeric format
     */
    public CashSaleTransactionRequest(
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber,
            String customerReference,
            Boolean forceEligibilityTest,
            Boolean tipRequiredPrompt,
            String countryId) {
        // The base constructor takes countryId before tipRequiredPrompt, the reverse of this
        // constructor's parameter order; swapping them here would mix up two unrelated values.
        super(
                TransactionType.CashSale,
                amount,
                products,
                storeId,
                terminalId,
                operatorId,
                referenceId,
                invoiceNumber,
                customerReference,
                forceEligibilityTest,
                countryId,
                tipRequiredPrompt);
    }

    public CashSaleTransactionRequest (
            Parcel in)
    {
        // Adds no fields; the parcel holds only what the base class writes.
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<CashSaleTransactionRequest> CREATOR = new Parcelable.Creator<CashSaleTransactionRequest>() {
        @Override
        public CashSaleTransactionRequest createFromParcel(Parcel source) {
            return new CashSaleTransactionRequest(source);
        }

        @Override
        public CashSaleTransactionRequest[] newArray(int size) {
            return new CashSaleTransactionRequest[size];
        }
    };
}
