/*
 * Requests enrollment of a card token, carrying TokenRequestParameters and a UCI format on top of
 * TransactionRequest fields. The type is fixed to TokenEnrollment. The constructors default the
 * format to Unknown and the invoice or order number to null. Both extra fields follow the
 * superclass fields in the Parcel, and store-and-forward subclasses append their own values after
 * them.
 */
package com.alnolix.mpos.sdk.request;

import app.payment.tasks.base.request.TransactionRequest;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.TransactionType;
import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public class TokenEnrollmentTransactionRequest extends TransactionRequest {

    public static final Parcelable.Creator<TokenEnrollmentTransactionRequest> CREATOR = new Parcelable.Creator<TokenEnrollmentTransactionRequest>() {
        @Override
        public TokenEnrollmentTransactionRequest createFromParcel(Parcel in) {
            return new TokenEnrollmentTransactionRequest(in);
        }

        @Override
        public TokenEnrollmentTransactionRequest[] newArray(int size) {
            return new TokenEnrollmentTransactionRequest[size];
        }
    };

    /**
     * Neither extra field is final, so either can change after construction. writeToParcel stores
     * whatever value they hold when it runs.
     */
    public TokenRequestParameters tokenRequestParameters;
    public UCIFormat uciFormat;

    public TokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String merchantID, String terminalID, String operatorID) {
        this(tokenRequestParameters, merchantID, terminalID, operatorID, UCIFormat.Unknown);
    }

    public TokenRequestParameters getTokenRequestParameters() { return tokenRequestParameters; }

    public UCIFormat getUCIFormat() { return uciFormat; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // writeParcelable records null as well as an object, so a request without token parameters
        // reads back with null.
        dest.writeParcelable(tokenRequestParameters, flags);
        // A null format is written as Unknown, so valueOf in the Parcel constructor always
        // receives a name.
        UCIFormat newUciFormat = (uciFormat != null) ? uciFormat : UCIFormat.Unknown;
        dest.writeString(newUciFormat.name());
    }

    public TokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String merchantID, String terminalID, String operatorID, UCIFormat uciFormat) {
        this(tokenRequestParameters, merchantID, terminalID, operatorID, uciFormat, null);
    }

    public TokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String merchantID, String terminalID, String operatorID, UCIFormat uciFormat, String invoiceOrOrderNumber) {
        // The four null arguments are fixed for every enrollment; only the invoice or order number
        // varies, in the last position.
        super(TransactionType.TokenEnrollment, merchantID, terminalID, operatorID, null, null, null, null, invoiceOrOrderNumber);
        this.tokenRequestParameters = tokenRequestParameters;
        this.uciFormat = uciFormat;
    }

    public TokenEnrollmentTransactionRequest(Parcel in) {
        super(in);
        tokenRequestParameters = in.readParcelable(TokenRequestParameters.class.getClassLoader());
        // Reads the name written above. A name this UCIFormat does not declare makes valueOf throw
        // IllegalArgumentException.
        uciFormat = UCIFormat.valueOf(in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
