package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains the token identifier, source, source data, response code, and fee of a tokenized transaction.
 *
 * This information includes the fields {@code tokenIdentifier, tokenSource, tokenSourceData, tokenResponseCode,
 * tokenFeeInCents}.
 */
public class TokenResponseParameters implements Parcelable {

    /*
     * Enumerations
     */

    /**
     * Response code of a token operation.
     */
    public enum TokenResponseCode {
        /**
         * The enum constant names are serialized through name() in writeToParcel; renaming one
         * breaks reading parcels that were written before.
         */
        Approved,
        Declined,
        Error,
        CommunicationError,
        Unknown
    }

    /*
     * Fields
     */

    /*
     * @brief: Represents the token identifier
     */
    public final String tokenIdentifier;
    /*
     * @brief: Represents the token source
     */
    public final String tokenSource;
    /*
     * @brief: Represents additional information about the token source
     */
    public final String tokenSourceData;
    /*
     * @brief: Represents the fee associated with a token
     */
    public final Integer tokenFeeInCents;
    /*
     * @brief: Contains the response code for the token operation
     */
    public final TokenResponseCode tokenResponseCode;

    /*
     * Public
     */

    /**
     * Creates a token response parameters object with the given parameters.
     *
     * @param tokenResponseCode the token response code
     * @param tokenIdentifier the token identifier
     * @param tokenSource the token source
     * @param tokenSourceData the token source data
     * @param tokenFeeInCents the token fee in cents
     */
    public TokenResponseParameters(TokenResponseCode tokenResponseCode, String tokenIdentifier, String tokenSource, String tokenSourceData, Integer tokenFeeInCents) {
        // The response code may be null here, but toJSON and writeToParcel then throw.
        this.tokenResponseCode = tokenResponseCode;
        this.tokenIdentifier = tokenIdentifier;
        this.tokenSource = tokenSource;
        this.tokenSourceData = tokenSourceData;
        this.tokenFeeInCents = tokenFeeInCents;
    }

    /**
     * Returns the token fee in cents.
     *
     * @return the token fee in cents
     */
    public Integer getTokenFeeInCents() {
        return tokenFeeInCents;
    }


    /**
     * Returns the token identifier.
     *
     * @return the token identifier
     */
    public String getTokenIdentifier() {
        return tokenIdentifier;
    }

    /**
     * Returns the token response code.
     *
     * @return the token response code
     */
    public TokenResponseCode getTokenResponseCode() {
        return tokenResponseCode;
    }

    /**
     * Returns the token source.
     *
     * @return the token source
     */
    public String getTokenSource() {
        return tokenSource;
    }

    /**
     * Returns the token source data.
     *
     * @return the token source data
     */
    public String getTokenSourceData() {
        return tokenSourceData;
    }

    /**
     * Converts this object to JSON object
     *
     * @return JSON representation of the object
     * @throws JSONException thrown if object fails to serialize to JSON
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("tokenIdentifier", getTokenIdentifier());
        json.put("tokenSource", getTokenSource());
        json.put("tokenSourceData", getTokenSourceData());
        // getTokenResponseCode() is dereferenced, so a null response code throws
        // NullPointerException.
        json.put("tokenResponseCode", getTokenResponseCode().toString());
        // A null fee is passed to put; org.json removes the key instead of storing it.
        json.put("tokenFeeInCents", getTokenFeeInCents());
        return json;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        // Log output only; the quoting is irregular and it is not meant to be parsed.
        return "TokenResponseParameters{" + "\n " +
                "tokenIdentifier='" + tokenIdentifier + '\'' + "\n " +
                "tokenSource='" + tokenSource + '\'' + "\n " +
                "tokenSourceData='" + tokenSourceData + '\'' + "\n " +
                "tokenResponseCode=" + tokenResponseCode + '\'' + "\n " +
                "tokenFeeInCents='" + tokenFeeInCents + '\'' + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match TokenResponseParameters(Parcel): identifier, source, source
        // data, fee, response code.
        dest.writeString(this.tokenIdentifier);
        dest.writeString(this.tokenSource);
        dest.writeString(this.tokenSourceData);
        // writeValue keeps a null fee, so it is not turned into 0.
        dest.writeValue(this.tokenFeeInCents);
        // Written by name(), so a null response code throws here.
        dest.writeString(this.tokenResponseCode.name());
    }

    /**
     * The reads must follow the write order exactly.
     */
    public TokenResponseParameters(Parcel in) {
        this.tokenIdentifier = in.readString();
        this.tokenSource = in.readString();
        this.tokenSourceData = in.readString();
        this.tokenFeeInCents = (Integer) in.readValue(Integer.class.getClassLoader());
        // valueOf throws IllegalArgumentException for a name that does not match a constant, and
        // NullPointerException if the name is null.
        this.tokenResponseCode = TokenResponseCode.valueOf(in.readString());
    }

    /**
     * Android requires this static CREATOR field in order to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator<TokenResponseParameters> CREATOR = new Parcelable.Creator<TokenResponseParameters>() {
        @Override
        public TokenResponseParameters createFromParcel(Parcel source) {
            return new TokenResponseParameters(source);
        }

        @Override
        public TokenResponseParameters[] newArray(int size) {
            return new TokenResponseParameters[size];
        }
    };
}
