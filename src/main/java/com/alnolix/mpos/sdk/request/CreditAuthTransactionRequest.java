package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Card;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

/** Class to request a credit auth transaction */
public class CreditAuthTransactionRequest extends TokenizableSaleTransactionRequest {
    /**
     * Not set by any constructor; only setCard or parcel restore fill it.
     */
    public Card card;
    public UCIFormat uciFormat;
    /**
     * Credit auth transaction constructor without storeId
     *
     * @param amount The amount
     * @param forceEligibilityTest if true, a real-time request will be conducted to force an
     *     eligibility test
     */
    public CreditAuthTransactionRequest(Amount amount, Boolean forceEligibilityTest) {
        // Everything except amount and forceEligibilityTest is null, which also makes uciFormat
        // null further down.
        this(
                amount,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                forceEligibilityTest,
                null,
                null,
                null);
    }


    /**
     * Credit auth transaction constructor without storeId
     *
     * @param amount The amount
     * @param products The product list
     * @param terminalId The terminal ID
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     */
    public CreditAuthTransactionRequest(
            Amount amount,
            List<Product> products,
            String terminalId,
            String operatorId,
            String referenceId) {
        this (
                amount,
                products,
                null /* storeId */,
                terminalId,
                operatorId,
                referenceId);
    }

    /**
     * Credit auth transaction constructor
     *
     * @param amount The amount
     * @param products The product list
     * @param storeId The store ID
     * @param terminalId The terminal ID
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     */
    public CreditAuthTransactionRequest(
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId) {
        this (
                amount,
                products,
                storeId,
                terminalId,
                operatorId,
                referenceId,
                null /* invoiceNumber */,
                null /* customerReference */,
                null /* forceEligibilityTest */);
    }

    /**
     * Credit auth transaction constructor
     *
     * @param amount The amount
     * @param products The product list
     * @param storeId The store ID
     * @param terminalId The terminal ID
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     * @param invoiceNumber The invoice number
     */
    public CreditAuthTransactionRequest(
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber,
            String customerReference,
            Boolean forceEligibilityTest) {
        this (
                amount,
                products,
                storeId,
                terminalId,
                operatorId,
                referenceId,
                invoiceNumber,
                customerReference,
                forceEligibilityTest,
                null /* tokenRequestParameters */);
    }

    /**
     * Credit auth transaction constructor
     *
     * @param amount The amount
     * @param products The product list
     * @param storeId The store ID
     * @param terminalId The terminal ID
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     * @param invoiceNumber The invoice number
     * @param forceEligibilityTest if true, a real-time request will be conducted to force an
     *     eligibility test
     * @param tokenRequestParameters Token request parameters or null
     */
    public CreditAuthTransactionRequest(
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber,
            String customerReference,
            Boolean forceEligibilityTest,
            TokenRequestParameters tokenRequestParameters) {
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
                tokenRequestParameters,
                null);
    }

    /**
     * Credit auth transaction constructor
     *
     * @param amount The amount
     * @param products The product list
     * @param storeId The store ID
     * @param terminalId The terminal ID
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     * @param invoiceNumber The invoice number
     * @param forceEligibilityTest if true, a real-time request will be conducted to force an
     *     eligibility test
     * @param tokenRequestParameters Token request parameters or null
     * @param customerTicketReceiptHeaderText The customer ticket receipt header text or null
     */
    public CreditAuthTransactionRequest(
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber,
            String customerReference,
            Boolean forceEligibilityTest,
            TokenRequestParameters tokenRequestParameters,
            String customerTicketReceiptHeaderText) {
        // Defaults demandScreenSignature to FALSE.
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
                tokenRequestParameters,
                customerTicketReceiptHeaderText,
                Boolean.FALSE);
    }

    /**
     * Credit auth transaction constructor
     *
     * @param amount The amount
     * @param products The product list
     * @param storeId The store ID
     * @param terminalId The terminal ID
     * @param operatorId The operator ID
     * @param referenceId The reference ID
     * @param invoiceNumber The invoice number
     * @param forceEligibilityTest if true, a real-time request will be conducted to force an
     *     eligibility test
     * @param tokenRequestParameters Token request parameters or null
     * @param customerTicketReceiptHeaderText The customer ticket receipt header text or null
     * @param demandScreenSignature The demand screen signature flag
     */
    public CreditAuthTransactionRequest(
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber,
            String customerReference,
            Boolean forceEligibilityTest,
            TokenRequestParameters tokenRequestParameters,
            String customerTicketReceiptHeaderText,
            Boolean demandScreenSignature) {
        // Passes a null uciFormat, unlike the balance-inquiry classes, which default to Unknown;
        // writeToParcel turns null into Unknown.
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
                tokenRequestParameters,
                customerTicketReceiptHeaderText,
                demandScreenSignature,
                null /* uciFormat */);
    }

    public CreditAuthTransactionRequest(
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber,
            String customerReference,
            Boolean forceEligibilityTest,
            TokenRequestParameters tokenRequestParameters,
            String customerTicketReceiptHeaderText,
            Boolean demandScreenSignature,
            UCIFormat uciFormat) {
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
                tokenRequestParameters,
                customerTicketReceiptHeaderText,
                demandScreenSignature,
                uciFormat,
                null /* invoiceDescription */);
    }

    public CreditAuthTransactionRequest(
            Amount amount,
            List<Product> products,
            String storeId,
            String terminalId,
            String operatorId,
            String referenceId,
            String invoiceNumber,
            String customerReference,
            Boolean forceEligibilityTest,
            TokenRequestParameters tokenRequestParameters,
            String customerTicketReceiptHeaderText,
            Boolean demandScreenSignature,
            UCIFormat uciFormat,
            String invoiceDescription) {
        // The base class keeps the token parameters, receipt header, signature flag and invoice
        // description; only card and uciFormat live in this class.
        super(
                TransactionType.CreditAuth,
                amount,
                products,
                storeId,
                terminalId,
                operatorId,
                referenceId,
                invoiceNumber,
                customerReference,
                forceEligibilityTest,
                tokenRequestParameters,
                customerTicketReceiptHeaderText,
                demandScreenSignature,
                invoiceDescription
                );
                this.uciFormat = uciFormat;
    }

    /**
     * Card getter
     *
     * @return The card
     */
    public Card getCard() {
        return card;
    }

    /**
     * {@link UCIFormat} getter
     *
     * @return The {@link UCIFormat}
     */
    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    /**
     * Card setter
     *
     * @param card The card to set
     */
    public void setCard(Card card) {
        this.card = card;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);

        // The card is written before the format; the parcel constructor reads them in the same
        // order after the base fields.
        dest.writeParcelable(card, flags);
        // Falls back to Unknown because valueOf on the reading side cannot take null.
        UCIFormat format = uciFormat;
        if( format == null )
            format = UCIFormat.Unknown;
        dest.writeString(format.name());
    }

    public static final Parcelable.Creator<CreditAuthTransactionRequest> CREATOR = new Parcelable.Creator<CreditAuthTransactionRequest>() {
        @Override
        public CreditAuthTransactionRequest createFromParcel(Parcel source) {
            return new CreditAuthTransactionRequest(source);
        }

        @Override
        public CreditAuthTransactionRequest[] newArray(int size) {
            return new CreditAuthTransactionRequest[size];
        }
    };

    public CreditAuthTransactionRequest(Parcel in) {
        super(in);

        // Uses Card's class loader so the nested Parcelable can be built; a null card written
        // earlier reads back as null.
        card = in.readParcelable(Card.class.getClassLoader());
        // valueOf throws on null or an unknown name, which is why the writer never writes a null
        // format.
        uciFormat = UCIFormat.valueOf(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
