/*
 * Describes a keyed-card credit sale to be stored and forwarded. It adds CVV, AVS, card-present
 * and UCI format settings to the fields kept by BaseStoreAndForwardTransactionRequest. A chain of
 * constructors fills each omitted argument with a default and ends in the widest one. That
 * constructor fixes the transaction type to CreditSale and hands the shared fields to the
 * superclass. The four extra values travel through an Android Parcel after the superclass fields,
 * so writeToParcel and the Parcel constructor must keep the same order.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.Amount;
import com.alnolix.mpos.sdk.data.Product;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

import java.util.List;

public class StoreAndForwardKeyedCardSaleTransactionRequest extends BaseStoreAndForwardTransactionRequest {

    /**
     * Android rebuilds requests from a Parcel through this creator. Each instance it makes comes
     * from the Parcel constructor, so that constructor's read order governs what the fields
     * receive.
     */
    public static final Parcelable.Creator<StoreAndForwardKeyedCardSaleTransactionRequest> CREATOR = new Parcelable.Creator<StoreAndForwardKeyedCardSaleTransactionRequest>() {
        @Override
        public StoreAndForwardKeyedCardSaleTransactionRequest createFromParcel(Parcel in) {
            return new StoreAndForwardKeyedCardSaleTransactionRequest(in);
        }

        @Override
        public StoreAndForwardKeyedCardSaleTransactionRequest[] newArray(int size) {
            return new StoreAndForwardKeyedCardSaleTransactionRequest[size];
        }
    };

    /**
     * Holds null if a caller passes null. After a Parcel round trip it is never null, because
     * writeToParcel writes UCIFormat.Unknown in place of null.
     */
    public final UCIFormat uciFormat;
    /**
     * These flags are boxed, so each may be null. writeValue and readValue carry a null across a
     * Parcel unchanged.
     */
    public final Boolean cardCVVRequested;
    public final Boolean cardAVSRequested;
    public final Boolean cardPresent;

    /**
     * Shortest form: products, terminal, operator and reference number become null. The rest of
     * the chain then adds AVS false, CVV true, UCI format Unknown and card present false, and
     * leaves notes and token parameters null.
     */
    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount, Boolean allowPartialApproval) {
        this(amount, null, null, null, null, allowPartialApproval);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount, List<Product> products, String terminalID, String operatorID, String referenceNumber, Boolean allowPartialApproval) {
        this(amount, products, null, terminalID, operatorID, referenceNumber, allowPartialApproval);
    }

    /**
     * Passes null for invoice or order number, transaction ID, description and allowDuplicate.
     */
    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount, List<Product> products, String merchantID, String terminalID, String operatorID, String referenceNumber, Boolean allowPartialApproval) {
        this(amount, products, merchantID, terminalID, operatorID, null, null, null, null, referenceNumber, allowPartialApproval);
    }

    /**
     * Sets AVS to false and CVV to true, the values that every shorter constructor ends up with.
     */
    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount, List<Product> products, String merchantID, String terminalID, String operatorID, String invoiceOrderNumber, String transactionID, String transactionDescription, Boolean allowDuplicate, String referenceNumber, Boolean allowPartialApproval) {
        this(amount, products, merchantID, terminalID, operatorID, invoiceOrderNumber, transactionID, transactionDescription, allowDuplicate, referenceNumber, allowPartialApproval, false, true);
    }

    /**
     * Keeps CVV requested as true when only the AVS choice is given.
     */
    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount, List<Product> products, String merchantID, String terminalID, String operatorID, String invoiceOrderNumber, String transactionID, String transactionDescription, Boolean allowDuplicate, String referenceNumber, Boolean allowPartialApproval, Boolean isAvsRequested) {
        this(amount, products, merchantID, terminalID, operatorID, invoiceOrderNumber, transactionID, transactionDescription, allowDuplicate, referenceNumber, allowPartialApproval, isAvsRequested, true);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount, List<Product> products, String merchantID, String terminalID, String operatorID, String invoiceOrderNumber, String transactionID, String transactionDescription, Boolean allowDuplicate, String referenceNumber, Boolean allowPartialApproval, Boolean isAvsRequested, Boolean isCvvRequested) {
        // An unspecified UCI format becomes UCIFormat.Unknown rather than null.
        this(amount, products, merchantID, terminalID, operatorID, invoiceOrderNumber, transactionID, transactionDescription, allowDuplicate, referenceNumber, allowPartialApproval, isAvsRequested,isCvvRequested, UCIFormat.Unknown);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount, List<Product> products, String merchantID, String terminalID, String operatorID,
                                                  String invoiceOrderNumber, String transactionID, String transactionDescription, Boolean allowDuplicate,
                                                  String referenceNumber, Boolean allowPartialApproval, Boolean isAvsRequested, Boolean isCvvRequested,
                                                  UCIFormat uciFormat) {
        // Card present defaults to false.
        this(amount, products, merchantID, terminalID, operatorID, invoiceOrderNumber, transactionID, transactionDescription, allowDuplicate, referenceNumber, allowPartialApproval, isAvsRequested, isCvvRequested, uciFormat, false);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount, List<Product> products, String merchantID, String terminalID, String operatorID,
                                                  String invoiceOrderNumber, String transactionID, String transactionDescription, Boolean allowDuplicate,
                                                  String referenceNumber, Boolean allowPartialApproval, Boolean isAvsRequested, Boolean isCvvRequested,
                                                  UCIFormat uciFormat, Boolean isCardPresent) {
        // Notes default to null.
        this(amount, products, merchantID, terminalID, operatorID, invoiceOrderNumber, transactionID, transactionDescription, allowDuplicate, referenceNumber, allowPartialApproval, isAvsRequested, isCvvRequested, uciFormat, isCardPresent, null);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount, List<Product> products, String merchantID, String terminalID, String operatorID,
                                                  String invoiceOrderNumber, String transactionID, String transactionDescription, Boolean allowDuplicate,
                                                  String referenceNumber, Boolean allowPartialApproval, Boolean isAvsRequested, Boolean isCvvRequested,
                                                  UCIFormat uciFormat, Boolean isCardPresent, String notes) {
        // Token request parameters default to null.
        this(amount, products, merchantID, terminalID, operatorID, invoiceOrderNumber, transactionID, transactionDescription, allowDuplicate, referenceNumber, allowPartialApproval, isAvsRequested, isCvvRequested, uciFormat, isCardPresent, notes, null);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Amount amount, List<Product> products, String merchantID, String terminalID, String operatorID,
                                                  String invoiceOrderNumber, String transactionID, String transactionDescription, Boolean allowDuplicate,
                                                  String referenceNumber, Boolean allowPartialApproval, Boolean isAvsRequested, Boolean isCvvRequested,
                                                  UCIFormat uciFormat, Boolean isCardPresent, String notes, TokenRequestParameters tokenRequestParameters) {
        // Only this constructor reaches super, so every instance carries CreditSale whichever
        // constructor built it. The AVS, CVV, UCI and card-present values are not forwarded and
        // live only in this class.
        super(TransactionType.CreditSale, amount, products, merchantID, terminalID, operatorID, invoiceOrderNumber, transactionID, transactionDescription, allowDuplicate, referenceNumber, allowPartialApproval, notes, tokenRequestParameters);
        this.cardCVVRequested = isCvvRequested;
        this.cardAVSRequested = isAvsRequested;
        this.uciFormat = uciFormat;
        this.cardPresent = isCardPresent;
    }

    public UCIFormat getUCIFormat() {
        return uciFormat;
    }

    public Boolean isCardAVSRequested() {
        return cardAVSRequested;
    }

    public Boolean isCardCVVRequested() {
        return cardCVVRequested;
    }

    /**
     * @return Returns true if the card is present, false otherwise.
     */
    public Boolean isCardPresent() {
        return cardPresent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields go first because the Parcel constructor calls super(in) before it
        // reads the four values below.
        super.writeToParcel(dest, flags);
        dest.writeValue(cardCVVRequested);
        dest.writeValue(cardAVSRequested);
        // Writing Unknown in place of null keeps valueOf in the Parcel constructor from receiving
        // a null name. A request built with a null format therefore reads back as Unknown.
        UCIFormat uciFormat = (this.uciFormat != null) ? this.uciFormat : UCIFormat.Unknown;
        dest.writeString(uciFormat.name());
        dest.writeValue(cardPresent);
    }

    public StoreAndForwardKeyedCardSaleTransactionRequest(Parcel in) {
        super(in);
        // Reads CVV, AVS, UCI name and card present in exactly the order they were written.
        // Swapping two reads would silently exchange those flags.
        cardCVVRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        cardAVSRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        // valueOf needs the exact constant name produced by name(). A name that this UCIFormat
        // does not declare makes it throw IllegalArgumentException.
        uciFormat = UCIFormat.valueOf(in.readString());
        cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }
}
