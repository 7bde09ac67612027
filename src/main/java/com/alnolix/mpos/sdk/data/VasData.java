/*
 * A Parcelable holder for three strings: a merchant ID, a mobile token and a value-added-service
 * payload. It can be built directly or rebuilt from a Parcel. writeToParcel and the Parcel
 * constructor must keep the same field order, and CREATOR is the entry point Android uses to
 * rebuild it.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

public class VasData implements Parcelable {
    /**
     * Reads merchantID, mobileToken and vasData in the exact order writeToParcel writes them.
     * Reordering either side would silently swap values between fields.
     */
    public VasData(Parcel in) {
        merchantID = in.readString();
        mobileToken = in.readString();
        vasData = in.readString();
    }

    /**
     * Writes the fields of this object to the parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(merchantID);
        dest.writeString(mobileToken);
        dest.writeString(vasData);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no special contents such as file descriptors.
        return 0;
    }

    /**
     * This field is needed for Android to be able to
     * create new objects, individually or as arrays.
     */
    public static final Parcelable.Creator<VasData> CREATOR = new Parcelable.Creator()
    {
        @Override
        public VasData createFromParcel(Parcel in)
        {
            return new VasData(in);
        }

        @Override
        public VasData[] newArray(int size)
        {
            // The new array is filled with nulls. Android fills the entries in later.
            return new VasData[size];
        }
    };

    public final String merchantID;
    public final String mobileToken;
    public final String vasData;

    public VasData(String merchantID, String mobileToken, String vasData)
    {
        this.merchantID = merchantID;
        this.mobileToken = mobileToken;
        this.vasData = vasData;
    }

    public String getMerchantID()
    {
        return merchantID;
    }

    public String getMobileToken()
    {
        return mobileToken;
    }

    public String getVasData()
    {
        return vasData;
    }

    @Override
    public String toString() {
        // Each field is printed on its own line, and null fields print as 'null'.
        return "VasData{\n" +
        " merchantID='" + merchantID + '\'' + "\n" +
        " mobileToken='" + mobileToken + '\'' + "\n" +
        " vasData='" + vasData + '\'' +
        '}';
    }
}
