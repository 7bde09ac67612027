package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import app.payment.tasks.base.request.LocalizedSaleTransactionRequest;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;

import java.util.List;

/** Class to request a credit authorization adjust transaction */
public class CreditAuthAdjustTransactionRequest extends LocalizedSaleTransactionRequest {
    /**
     * Set once from the constructor or from the parcel, and written last so both sides stay in
     * step.
     */
    public final String originalSaleTransactionId;
    /**
     * Credit authorization adjust transaction constructor without storeId
     *
     * @param originalSaleTransactionId The original sale transaction ID
     * @param amount The amount
     */
    public CreditAuthAdjustTransactionRequest(
            String originalSaleTransactionId,
            Amount amount,
            String customerReference,
            Boolean forceEligibilityTest) {
        // customerReference and forceEligibilityTest are its only optional arguments; the four
        // slots between amount and customerReference, and the four after it, are null.
        this(
                originalSaleTransactionId,
                amount,
                null,
                null,
                null,
                null,
                customerReference,
                null,
                null,
                null,
                null,
                forceEligibilityTest);
    }

    /**
     * Credit authorization adjust transaction constructor
     *
     * @param originalSaleTransactionId The original sale transaction ID
     * @param amount The amount
     * @param products The product list
     * @param storeId The store ID
     * @param terminalId The terminal Id
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     */
    public CreditAuthAdjustTransactionRequest(
            String originalSaleTransactionId,
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String customerReference,
            String referenceId,
            String invoiceNumber,
            Boolean tipRequiredPrompt,
            String countryId,
            Boolean forceEligibilityTest) {
        this(
                originalSaleTransactionId,
                amount,
                products,
                storeId,
                terminalId,
                operatorId,
                customerReference,
                referenceId,
                invoiceNumber,
                tipRequiredPrompt,
                countryId,
                forceEligibilityTest,
                null);
    }

    /**
     * Credit authorization adjust transaction constructor
     *
     * @param originalSaleTransactionId The original sale transaction ID
     * @param amount The amount
     * @param products The product list
     * @param storeId The store ID
     * @param terminalId The terminal Id
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     */
    public CreditAuthAdjustTransactionRequest(
            String originalSaleTransactionId,
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String customerReference,
            String referenceId,
            String invoiceNumber,
            Boolean tipRequiredPrompt,
            String countryId,
            Boolean forceEligibilityTest,
            String invoiceDescription) {
        // This overload passes customerReference before referenceId and takes invoiceDescription
        // last, a different base-constructor order from the cash sale class.
        super(
                TransactionType.CreditAuthAdjust,
                amount,
                products,
                storeId,
                terminalId,
                operatorId,
                customerReference,
                referenceId,
                invoiceNumber,
                tipRequiredPrompt,
                countryId,
                forceEligibilityTest,
                invoiceDescription);

        this.originalSaleTransactionId = originalSaleTransactionId;
    }

    /**
     * The original sale transaction ID getter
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

    public static final Parcelable.Creator<CreditAuthAdjustTransactionRequest> CREATOR = new Parcelable.Creator<CreditAuthAdjustTransactionRequest>() {
        @Override
        public CreditAuthAdjustTransactionRequest createFromParcel(Parcel source) {
            return new CreditAuthAdjustTransactionRequest(source);
        }

        @Override
        public CreditAuthAdjustTransactionRequest[] newArray(int size) {
            return new CreditAuthAdjustTransactionRequest[size];
        }
    };

    /**
     * Must read the base fields first so originalSaleTransactionId lines up with the last string
     * written.
     */
    public CreditAuthAdjustTransactionRequest(Parcel in) {
        super(in);

        originalSaleTransactionId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
