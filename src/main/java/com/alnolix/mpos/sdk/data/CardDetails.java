package com.alnolix.mpos.sdk.data;

/**
 * Contains cardholder name and redacted card number.
 */
public class CardDetails
{
    public final String cardholderName;
    public final String redactedCardNumber;

    /**
     * Instantiates a new Card details.
     *
     * @param cardholderName     the cardholder name
     * @param redactedCardNumber the redacted card number
     */
    public CardDetails(String cardholderName, String redactedCardNumber)
    {
        this.cardholderName = cardholderName;
        this.redactedCardNumber = redactedCardNumber;
    }

    /**
     * Gets cardholder name.
     *
     * @return the cardholder name
     */
    public String getCardholderName()
    {
        return cardholderName;
    }

    /**
     * Gets redacted card number.
     *
     * @return the redacted card number
     */
    public String getRedactedCardNumber()
    {
        return redactedCardNumber;
    }

    @Override
    public String toString()
    {
        return "CardDetails{" +
                "cardholderName='" + cardholderName + '\'' +
                ", redactedCardNumber='" + redactedCardNumber + '\'' +
                '}';
    }
}
