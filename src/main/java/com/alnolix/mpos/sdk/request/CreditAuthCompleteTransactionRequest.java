package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.payment.tasks.base.request.LocalizedSaleTransactionRequest;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/** Class to request a credit authorization complete transaction */
public class CreditAuthCompleteTransactionRequest extends LocalizedSaleTransactionRequest {
    public final String originalSaleTransactionId;
    /**
     * Credit authorization completion transaction constructor without storeId
     *
     * @param originalSaleTransactionId The original sale transaction ID
     * @param amount The amount
     * @param products The product list
     * @param terminalId The terminal Id
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     */
    public CreditAuthCompleteTransactionRequest(
            String originalSaleTransactionId,
            Amount amount,
            List<Product> products,
            String terminalId,
            String operatorId,
            String referenceId) {
        // Fills storeId with null between products and terminalId.
        this(
                originalSaleTransactionId,
                amount,
                products,
                null /* storeId */,
                terminalId,
                operatorId,
                referenceId);
    }

    /**
     * Credit authorization completion transaction constructor
     *
     * @param originalSaleTransactionId The original sale transaction ID
     * @param amount The amount
     * @param products The product list
     * @param storeId The store ID
     * @param terminalId The terminal Id
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     */
    public CreditAuthCompleteTransactionRequest(
            String originalSaleTransactionId,
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId) {
        this(
                originalSaleTransactionId,
                amount,
                products,
                storeId,
                terminalId,
                operatorId,
                referenceId,
                null /* invoiceNumber */);
    }

    /**
     * Credit authorization completion transaction constructor
     *
     * @param originalSaleTransactionId The original sale transaction ID
     * @param amount The amount
     * @param products The product list
     * @param storeId The store ID
     * @param terminalId The terminal Id
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     * @param invoiceNumber The invoice number
     */
    public CreditAuthCompleteTransactionRequest(
            String originalSaleTransactionId,
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber) {
        this (
                originalSaleTransactionId,
                amount,
                products,
                storeId,
                terminalId,
                operatorId,
                referenceId,
                invoiceNumber,
                null /* forceEligibilityTest */);
    }

    /**
     * Credit authorization completion transaction constructor
     *
     * @param originalSaleTransactionId The original sale transaction ID
     * @param amount The amount
     * @param products The product list
     * @param storeId The store ID
     * @param terminalId The terminal Id
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     * @param invoiceNumber The invoice number
     * @param forceEligibilityTest If true, eligibilty test will be forced
     */
    public CreditAuthCompleteTransactionRequest(
            String originalSaleTransactionId,
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber,
            Boolean forceEligibilityTest) {
        this (
                originalSaleTransactionId,
                amount,
                products,
                storeId,
                terminalId,
                operatorId,
                referenceId,
                invoiceNumber,
                forceEligibilityTest,
                null /* customerReference */);
    }

    /**
     * Credit authorization completion transaction constructor
     *
     * @param originalSaleTransactionId The original sale transaction ID
     * @param amount The amount
     * @param products The product list
     * @param storeId The store ID
     * @param terminalId The terminal Id
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     * @param invoiceNumber The invoice number
     * @param forceEligibilityTest If true, eligibilty test will be forced
     * @param customerReference The customer reference
     */
    public CreditAuthCompleteTransactionRequest(
            String originalSaleTransactionId,
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber,
            Boolean forceEligibilityTest,
            String customerReference) {
        this (
                originalSaleTransactionId,
                amount,
                products,
                storeId,
                terminalId,
                operatorId,
                referenceId,
                invoiceNumber,
                forceEligibilityTest,
                customerReference,
                null /* countryId */);
    }

    /**
     * Credit authorization completion transaction constructor
     *
     * @param originalSaleTransactionId The original sale transaction ID
     * @param amount The amount
     * @param products The product list
     * @param storeId The store ID
     * @param terminalId The terminal Id
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     * @param invoiceNumber The invoice number
     * @param forceEligibilityTest If true, eligibilty test will be forced
     * @param customerReference The customer reference
     * @param countryId The country ID in ISO 3166-1 numeric format
     */
    public CreditAuthCompleteTransactionRequest(
            String originalSaleTransactionId,
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber,
            Boolean forceEligibilityTest,
            String customerReference,
            String countryId)
    {
        // Passes null and false for the two slots after customerReference, so those base settings
        // cannot be changed through this class.
        super(
                TransactionType.CreditAuthCompletion,
                amount,
                products,
                storeId,
                terminalId,
                operatorId,
                referenceId,
                customerReference,
                null,
                false,
                invoiceNumber,
                forceEligibilityTest,
                countryId);


        // Set after super returns because a field assignment cannot come before the super call.
        this.originalSaleTransactionId = originalSaleTransactionId;
    }

    /**
     * Original sale transaction ID getter
     *
     * @return The original sale transaction ID
     */
    public String getOriginalSaleTransactionId() {
        return this.originalSaleTransactionId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The base fields go first; the parcel constructor reads them back before
        // originalSaleTransactionId.
        super.writeToParcel(dest, flags);

        dest.writeString(originalSaleTransactionId);
    }

    public static final Parcelable.Creator<CreditAuthCompleteTransactionRequest> CREATOR = new Parcelable.Creator<CreditAuthCompleteTransactionRequest>() {
        @Override
        public CreditAuthCompleteTransactionRequest createFromParcel(Parcel source) {
            return new CreditAuthCompleteTransactionRequest(source);
        }

        @Override
        public CreditAuthCompleteTransactionRequest[] newArray(int size) {
            return new CreditAuthCompleteTransactionRequest[size];
        }
    };

    /**
     * Reads originalSaleTransactionId last, mirroring writeToParcel.
     */
    public CreditAuthCompleteTransactionRequest(Parcel in) {
        super(in);

        originalSaleTransactionId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
