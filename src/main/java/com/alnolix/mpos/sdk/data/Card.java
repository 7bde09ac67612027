package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.alnolix.mpos.sdk.constants.POSEntryMode;

/**
 * Contains card information.
 */
public class Card implements Parcelable
{
    /**
     * Parcel round-trip goes through Card(Parcel); field order there must match writeToParcel.
     */
    public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>()
    {
        @Override
        public Card createFromParcel(Parcel source)
        {
            return new Card(source);
        }

        @Override
        public Card[] newArray(int size)
        {
            return new Card[size];
        }
    };
    public final String cardNumber;
    public final String cardExpirationDate;
    public final String cardAVS;
    public final String cardCVV;
    public final POSEntryMode entryMode;


    /**
     * Instantiates a new Card.
     *
     * @param cardNumber         the card number
     * @param cardExpirationDate the card expiration date
     * @param cardAVS            the card avs
     * @param cardCVV            the card cvv
     * @param entryMode          the pos entry mode to assign to this card
     */

    public Card(String cardNumber, String cardExpirationDate, String cardAVS, String cardCVV, POSEntryMode entryMode)
    {
        this.cardNumber = cardNumber;
        this.cardExpirationDate = cardExpirationDate;
        this.cardAVS = cardAVS;
        this.cardCVV = cardCVV;
        this.entryMode = entryMode;
    }

    /**
     * Gets card avs.
     *
     * @return the card avs
     */
    public String getCardAVS()
    {
        return cardAVS;
    }

    /**
     * Gets card cvv.
     *
     * @return the card cvv
     */
    public String getCardCVV()
    {
        return cardCVV;
    }

    /**
     * Gets card expiration date.
     *
     * @return the card expiration date
     */
    public String getCardExpirationDate()
    {
        return cardExpirationDate;
    }

    /**
     * Gets card number.
     *
     * @return the card number
     */
    public String getCardNumber()
    {
        return cardNumber;
    }

    /**
     * Gets entry mode.
     *
     * @return the entry mode
     */
    public POSEntryMode getPOSEntryMode()
    {
        return entryMode;
    }

    /**
     * The card number is masked to its last four digits; the expiration date and CVV are masked.
     */
    @Override
    public String toString()
    {
        return "Card{" +
                "cardNumber='" + (cardNumber == null ? null : (cardNumber.length() > 4 ? "****" + cardNumber.substring(cardNumber.length() - 4) : "****")) + '\'' +
                ", cardExpirationDate='" + (cardExpirationDate == null ? null : "****") + '\'' +
                ", cardAVS='" + cardAVS + '\'' +
                ", cardCVV='" + (cardCVV == null ? null : "***") + '\'' +
                ", entryMode=" + entryMode +
                '}';
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.cardNumber);
        dest.writeString(this.cardExpirationDate);
        dest.writeString(this.cardAVS);
        dest.writeString(this.cardCVV);
        // A null entry mode is written as -1 because ordinal() needs a non-null enum; the reader
        // maps -1 back to null.
        dest.writeInt(this.entryMode == null ? -1 : this.entryMode.ordinal());
    }

    public Card(Parcel in)
    {
        this.cardNumber = in.readString();
        this.cardExpirationDate = in.readString();
        this.cardAVS = in.readString();
        this.cardCVV = in.readString();
        int tmpEntryMode = in.readInt();
        // The ordinal indexes values(), so reordering or removing POSEntryMode constants changes
        // or breaks what old parcels decode to.
        this.entryMode = tmpEntryMode == -1 ? null : POSEntryMode.values()[tmpEntryMode];
    }
}
