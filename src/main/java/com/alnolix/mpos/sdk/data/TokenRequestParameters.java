/*
 * Carries a single token reference string through a Parcel. writeToParcel writes only
 * tokenReferenceNumber and createFromParcel reads one string back, so any added field must be
 * written and read in the same order in both places.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Asks a transaction to return a card token, under the caller's token reference.
 */
public class TokenRequestParameters implements Parcelable {
    public static final Parcelable.Creator<TokenRequestParameters> CREATOR = new Parcelable.Creator<TokenRequestParameters>() {
        @Override
        public TokenRequestParameters createFromParcel(Parcel in) {
            // Parcel's writeString and readString both handle null, so a null token reference
            // survives the round trip as null.
            return new TokenRequestParameters(in.readString());
        }

        @Override
        public TokenRequestParameters[] newArray(int size) {
            return new TokenRequestParameters[size];
        }
    };

    public final String tokenReferenceNumber;

    public TokenRequestParameters(String tokenReferenceNumber) {
        this.tokenReferenceNumber = tokenReferenceNumber;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(tokenReferenceNumber);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
