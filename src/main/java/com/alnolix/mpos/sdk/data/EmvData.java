package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Emv data.
 */
public class EmvData implements Parcelable
{
    public static final Parcelable.Creator<EmvData> CREATOR = new Parcelable.Creator<EmvData>()
    {
        @Override
        public EmvData createFromParcel(Parcel source)
        {
            return new EmvData(source);
        }

        @Override
        public EmvData[] newArray(int size)
        {
            return new EmvData[size];
        }
    };

    public final String appIdentifier;
    public final String appPreferredName;
    public final String appLabel;
    public final String cryptogramType;
    public final String pinStatement;

    public final EmvOfflineData emvOfflineData;

    /**
     * Instantiates a new Emv data.
     *
     * @param appIdentifier     the app identifier
     * @param appPreferredName  the app preferred name
     * @param appLabel          the app label
     * @param cryptogramType    the cryptogram type
     * @param pinStatement      the pin statement
     * @param emvOfflineData    the emv offline data
     */
    public EmvData(String appIdentifier, String appPreferredName, String appLabel, String cryptogramType, String pinStatement, EmvOfflineData emvOfflineData)
    {
        this.appIdentifier = appIdentifier;
        this.appPreferredName = appPreferredName;
        this.appLabel = appLabel;
        this.cryptogramType = cryptogramType;
        this.pinStatement = pinStatement;
        this.emvOfflineData = emvOfflineData;
    }

    /**
     * Gets app identifier.
     *
     * @return the app identifier
     */
    public String getAppIdentifier()
    {
        return appIdentifier;
    }

    /**
     * Gets app label.
     *
     * @return the app label
     */
    public String getAppLabel()
    {
        return appLabel;
    }

    /**
     * Gets app preferred name.
     *
     * @return the app preferred name
     */
    public String getAppPreferredName()
    {
        return appPreferredName;
    }

    /**
     * Gets cryptogram type.
     *
     * @return the cryptogram type
     */
    public String getCryptogramType()
    {
        return cryptogramType;
    }

    /**
     * Gets emv offline data.
     *
     * @return the emv offline data
     */
    public EmvOfflineData getEmvOfflineData()
    {
        return emvOfflineData;
    }

    /**
     * Gets pin statement.
     *
     * @return the pin statement
     */
    public String getPinStatement()
    {
        return pinStatement;
    }

    /**
     * A null emvOfflineData is omitted from the result; keys use the long "application..."
     * names, not the field names.
     */
    public JSONObject toJSON() throws JSONException
    {
        final JSONObject jsonObject = new JSONObject();

        jsonObject.put("applicationIdentifier", appIdentifier);
        jsonObject.put("applicationPreferredName", appPreferredName);
        jsonObject.put("applicationLabel", appLabel);
        jsonObject.put("cryptogramType", cryptogramType);
        jsonObject.put("pinStatement", pinStatement);
        jsonObject.put("emvOfflineData", emvOfflineData != null ? emvOfflineData.toJSON() : null);

        return jsonObject;
    }

    @Override
    public String toString()
    {
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("EmvData{");
        stringBuilder.append("\n applicationIdentifier=").append("'").append(appIdentifier).append("'");
        stringBuilder.append("\n applicationPreferredName=").append("'").append(appPreferredName).append("'");
        stringBuilder.append("\n applicationLabel=").append("'").append(appLabel).append("'");
        stringBuilder.append("\n cryptogramType=").append("'").append(cryptogramType).append("'");
        stringBuilder.append("\n pinStatement=").append("'").append(pinStatement).append("'");
        // The nested value opens with a quote that is never closed, and the closing brace stands
        // in for it.
        stringBuilder.append("\n emvOfflineData=").append("'").append(emvOfflineData).append("}");

        return stringBuilder.toString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.appIdentifier);
        dest.writeString(this.appPreferredName);
        dest.writeString(this.appLabel);
        dest.writeString(this.cryptogramType);
        dest.writeString(this.pinStatement);
        dest.writeParcelable(this.emvOfflineData, flags);
    }

    public EmvData(Parcel in)
    {
        this.appIdentifier = in.readString();
        this.appPreferredName = in.readString();
        this.appLabel = in.readString();
        this.cryptogramType = in.readString();
        this.pinStatement = in.readString();
        // The nested object's own class loader is passed so its Parcelable creator can be found;
        // writeParcelable records null, so a null value reads back as null.
        this.emvOfflineData = (EmvOfflineData) in.readParcelable(EmvOfflineData.class.getClassLoader());
    }
}
