package com.alnolix.mpos.sdk.data;

/**
 * Defines the currency details.
 */
public class Currency
{
    // Alphabetic currency code.
    public String codeAlpha;

    // Currency code in ISO numeric format.
    public Integer codeNumeric;

    // Currency symbol.
    public String symbol;

    /**
     * Instantiates a new Currency.
     *
     * @param codeAlpha   the code alpha
     * @param codeNumeric the code numeric
     * @param symbol      the symbol
     */
    public Currency(String codeAlpha, Integer codeNumeric, String symbol)
    {
        this.codeAlpha = codeAlpha;
        this.codeNumeric = codeNumeric;
        this.symbol = symbol;
    }

    /**
     * Gets currency code alpha.
     *
     * @return the currency code
     */
    public String getCodeAlpha()
    {
        return this.codeAlpha;
    }

    /**
     * Gets currency ISO numeric.
     *
     * @return the currency ISO numeric
     */
    public int getCodeNumeric()
    {
        // Unboxes the Integer field, so a null numeric code throws NullPointerException here.
        return this.codeNumeric;
    }

    /**
     * Gets currency symbol.
     *
     * @return the currency symbol
     */
    public String getSymbol()
    {
        return this.symbol;
    }

    /**
     * Sets currency code alpha.
     *
     * @param codeAlpha the currency code alpha
     */
    public void setCodeAlpha(String codeAlpha)
    {
        this.codeAlpha = codeAlpha;
    }

    /**
     * Sets currency code numeric.
     *
     * @param codeNumeric the currency code numeric
     */
    public void setCodeNumeric(Integer codeNumeric)
    {
        this.codeNumeric = codeNumeric;
    }

    /**
     * Sets currency symbol.
     *
     * @param symbol the currency symbol
     */
    public void setSymbol(String symbol)
    {
        this.symbol = symbol;
    }

    @Override
    public String toString()
    {
        return "Currency{" +
                "code='" + codeAlpha + '\'' +
                ", iso=" + codeNumeric +
                ", symbol='" + symbol + '\'' +
                '}';
    }
}
