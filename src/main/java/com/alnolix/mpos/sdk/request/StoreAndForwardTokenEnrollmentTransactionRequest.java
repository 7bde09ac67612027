/*
 * Token enrollment for store-and-forward use that adds one primitive flag,
 * validateCardExpirationDate, to TokenEnrollmentTransactionRequest. The constructors default the
 * UCI format to Unknown, the invoice or order number to null and the flag to false before reaching
 * the widest one. The flag is written to the Parcel after the enrollment fields as a boxed value
 * and unboxed on reading.
 */
package com.alnolix.mpos.sdk.request;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.UCIFormat;
import com.alnolix.mpos.sdk.data.TokenRequestParameters;

public class StoreAndForwardTokenEnrollmentTransactionRequest extends TokenEnrollmentTransactionRequest {

    public static final Parcelable.Creator<StoreAndForwardTokenEnrollmentTransactionRequest> CREATOR = new Parcelable.Creator<StoreAndForwardTokenEnrollmentTransactionRequest>() {
        @Override
        public StoreAndForwardTokenEnrollmentTransactionRequest createFromParcel(Parcel in) {
            return new StoreAndForwardTokenEnrollmentTransactionRequest(in);
        }

        @Override
        public StoreAndForwardTokenEnrollmentTransactionRequest[] newArray(int size) {
            return new StoreAndForwardTokenEnrollmentTransactionRequest[size];
        }
    };

    /**
     * Being primitive, this field is never null. It is also not final, so it can change after
     * construction.
     */
    public boolean validateCardExpirationDate;
    public StoreAndForwardTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String merchantID, String terminalID, String operatorID) {
        this(tokenRequestParameters, merchantID, terminalID, operatorID, UCIFormat.Unknown);
    }

    /**
     * Returns the primitive boxed, so the result is never null.
     */
    public Boolean isValidateCardExpirationDate() {
        return validateCardExpirationDate;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Autoboxed to Boolean.TRUE or Boolean.FALSE, so the Parcel always holds a non-null value
        // at this position.
        dest.writeValue(validateCardExpirationDate);
    }

    public StoreAndForwardTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String merchantID, String terminalID, String operatorID, UCIFormat uciFormat) {
        this(tokenRequestParameters, merchantID, terminalID, operatorID, uciFormat, null);
    }

    public StoreAndForwardTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String merchantID, String terminalID, String operatorID, UCIFormat uciFormat, String invoiceOrOrderNumber) {
        // The expiration-date check defaults to false.
        this(tokenRequestParameters, merchantID, terminalID, operatorID, uciFormat, invoiceOrOrderNumber, false);
    }

    public StoreAndForwardTokenEnrollmentTransactionRequest(TokenRequestParameters tokenRequestParameters, String merchantID, String terminalID, String operatorID, UCIFormat uciFormat, String invoiceOrOrderNumber, boolean validateCardExpirationDate) {
        super(tokenRequestParameters, merchantID, terminalID, operatorID, uciFormat, invoiceOrOrderNumber);
        this.validateCardExpirationDate = validateCardExpirationDate;
    }

    public StoreAndForwardTokenEnrollmentTransactionRequest(Parcel in) {
        super(in);
        // The cast result is unboxed into the primitive field. It is never null here because
        // writeToParcel always writes a boolean at this position.
        validateCardExpirationDate = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }
}
