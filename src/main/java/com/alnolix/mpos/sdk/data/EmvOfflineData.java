/*
 * Holds one string, the application cryptogram, and carries it through a Parcel and JSON.
 * writeToParcel writes that single string and CREATOR reads it back into a new instance, so the
 * two must stay in step if a field is added. toJSON stores it under the key applicationCryptogram.
 */
package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The EMV data of a transaction approved offline: its application cryptogram.
 */
public class EmvOfflineData implements Parcelable {
    public static final Parcelable.Creator<EmvOfflineData> CREATOR = new Parcelable.Creator<EmvOfflineData>() {
        @Override
        public EmvOfflineData createFromParcel(Parcel in) {
            return new EmvOfflineData(in.readString());
        }

        @Override
        public EmvOfflineData[] newArray(int size) {
            return new EmvOfflineData[size];
        }
    };

    public final String applicationCryptogram;

    public EmvOfflineData(String applicationCryptogram) {
        this.applicationCryptogram = applicationCryptogram;
    }

    public JSONObject toJSON() throws JSONException {
        // org.json's put removes the key when the value is null, so a null cryptogram yields an
        // empty object.
        return new JSONObject().put("applicationCryptogram", applicationCryptogram);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(applicationCryptogram);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
