/*
 * Builds a keyed token enrollment for store-and-forward use by adding three boxed flags to
 * TokenEnrollmentTransactionRequest. That superclass carries the token parameters, identifiers and
 * UCI format. The constructors narrow to the nine-argument one, the only one that calls super.
 * Unlike the keyed card sale, omitted flags here default to null rather than to false or true.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

/**
 * Adds AVS, CVV and card-present flags to a token enrollment; they are written to the Parcel after
 * the enrollment's own fields.
 */
public class StoreAndForwardKeyedTokenEnrollmentTransactionRequest extends TokenEnrollmentTransactionRequest {

    /**
     * Rebuilds instances through the Parcel constructor, which reads the enrollment fields and
     * then the three flags.
     */
    public static final Parcelable.Creator<StoreAndForwardKeyedTokenEnrollmentTransactionRequest> CREATOR = new Parcelable.Creator<StoreAndForwardKeyedTokenEnrollmentTransactionRequest>() {
        @Override
        public StoreAndForwardKeyedTokenEnrollmentTransactionRequest createFromParcel(Parcel in) {
            return new StoreAndForwardKeyedTokenEnrollmentTransactionRequest(in);
        }

        @Override
        public StoreAndForwardKeyedTokenEnrollmentTransactionRequest[] newArray(int size) {
            return new StoreAndForwardKeyedTokenEnrollmentTransactionRequest[size];
        }
    };

    public final Boolean cardAVSRequested;
    public final Boolean cardCVVRequested;
    public final Boolean cardPresent;
    /**
     * Sets the UCI format to Unknown. The rest of the chain then sets the invoice or order number
     * and all three flags to null.
     */
    public StoreAndForwardKeyedTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String merchantID, String terminalID, String operatorID) {
        this(tokenRequestParameters, merchantID, terminalID, operatorID, UCIFormat.Unknown);
    }

    public Boolean isCardAVSRequested() {
        return cardAVSRequested;
    }

    public Boolean isCardCVVRequested() {
        return cardCVVRequested;
    }

    public Boolean isCardPresent() {
        return cardPresent;
    }

    public StoreAndForwardKeyedTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String merchantID, String terminalID, String operatorID, UCIFormat uciFormat) {
        this(tokenRequestParameters, merchantID, terminalID, operatorID, uciFormat, null);
    }

    public StoreAndForwardKeyedTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String merchantID, String terminalID,
                                                         String operatorID, UCIFormat uciFormat, String invoiceOrderNumber) {
        // Passes null for AVS, CVV and card present, so code reading these getters must handle
        // null.
        this(tokenRequestParameters, merchantID, terminalID, operatorID, uciFormat, invoiceOrderNumber, null, null, null);
    }

    public StoreAndForwardKeyedTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String merchantID, String terminalID,
                                                         String operatorID, UCIFormat uciFormat, String invoiceOrderNumber, Boolean isAvsRequested,
                                                         Boolean isCvvRequested, Boolean isCardPresent) {
        // The superclass stores the token parameters and UCI format and fixes the type to
        // TokenEnrollment. A null uciFormat is still parceled as Unknown there.
        super(tokenRequestParameters, merchantID, terminalID, operatorID, uciFormat, invoiceOrderNumber);
        this.cardAVSRequested = isAvsRequested;
        this.cardCVVRequested = isCvvRequested;
        this.cardPresent = isCardPresent;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeValue keeps a null flag as null.
        dest.writeValue(cardAVSRequested);
        dest.writeValue(cardCVVRequested);
        dest.writeValue(cardPresent);
    }

    public StoreAndForwardKeyedTokenEnrollmentTransactionRequest(Parcel in) {
        super(in);
        // Reads AVS, then CVV, then card present. The keyed card sale writes CVV before AVS, so
        // reading code from one class cannot be reused unchanged for the other.
        cardAVSRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        cardCVVRequested = (Boolean) in.readValue(Boolean.class.getClassLoader());
        cardPresent = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }
}
