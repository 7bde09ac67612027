package com.alnolix.mpos.sdk.request;

import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

/**
 * Adds AVS, CVV and card-present flags to a token enrollment. Those flags are not written to the
 * Parcel here, and no CREATOR is declared.
 */
public class StoreAndForwardKeyedTokenEnrollmentTransactionRequest extends TokenEnrollmentTransactionRequest {

    public final Boolean cardAVSRequested;
    public final Boolean cardCVVRequested;
    public final Boolean cardPresent;
    /**
     * All three flags stay null here and in every overload except the last.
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

    /**
     * Invoice number defaults to null.
     */
    public StoreAndForwardKeyedTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String merchantID, String terminalID, String operatorID, UCIFormat uciFormat) {
        this(tokenRequestParameters, merchantID, terminalID, operatorID, uciFormat, null);
    }

    public StoreAndForwardKeyedTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String merchantID, String terminalID,
                                                         String operatorID, UCIFormat uciFormat, String invoiceOrderNumber) {
        this(tokenRequestParameters, merchantID, terminalID, operatorID, uciFormat, invoiceOrderNumber, null, null, null);
    }

    public StoreAndForwardKeyedTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String merchantID, String terminalID,
                                                         String operatorID, UCIFormat uciFormat, String invoiceOrderNumber, Boolean isAvsRequested,
                                                         Boolean isCvvRequested, Boolean isCardPresent) {
        // UCI format and invoice number are kept by the parent, which also fixes the type to
        // TokenEnrollment.
        super(tokenRequestParameters, merchantID, terminalID, operatorID, uciFormat, invoiceOrderNumber);
        this.cardAVSRequested = isAvsRequested;
        this.cardCVVRequested = isCvvRequested;
        this.cardPresent = isCardPresent;
    }
}
