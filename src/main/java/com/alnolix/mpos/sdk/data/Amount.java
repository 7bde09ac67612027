package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amount of a transaction.
 */
public class Amount implements Serializable, Parcelable
{
    /**
     * Recreates an Amount from a parcel through the Parcel constructor, so that constructor and
     * writeToParcel must agree on field order.
     */
    public static final Creator<Amount> CREATOR = new Creator<Amount>()
    {
        @Override
        public Amount createFromParcel(Parcel parcel)
        {
            return new Amount(parcel);
        }

        @Override
        public Amount[] newArray(int size)
        {
            return new Amount[size];
        }
    };

    public String currency;
    public Integer total;
    public Integer subtotal;
    public Integer tax;
    public Integer discount;
    public String discountDescription;
    public Integer tip;
    /**
     * Only this field has a default; the seven-argument constructor leaves it at 0, while the
     * other Integer fields stay null unless given.
     */
    public Integer surcharge = 0;

    /**
     * Instantiates a new Amount.
     *
     * @param currency            the currency
     * @param total               the total
     * @param subtotal            the subtotal
     * @param tax                 the tax
     * @param discount            the discount
     * @param discountDescription the discount description
     * @param tip                 the tip
     * @param surcharge           the surcharge
     */
    public Amount(final String currency, final Integer total, final Integer subtotal, final Integer tax,
                  final Integer discount, final String discountDescription, final Integer tip, Integer surcharge)
    {
        this.currency = currency;
        this.total = total;
        this.subtotal = subtotal;
        this.tax = tax;
        this.discount = discount;
        this.tip = tip;
        this.discountDescription = discountDescription;
        this.surcharge = surcharge;
    }

    /**
     * Instantiates a new Amount.
     *
     * @param currency            the currency
     * @param total               the total
     * @param subtotal            the subtotal
     * @param tax                 the tax
     * @param discount            the discount
     * @param discountDescription the discount description
     * @param tip                 the tip
     */
    public Amount(final String currency, final Integer total, final Integer subtotal, final Integer tax,
                  final Integer discount, final String discountDescription, final Integer tip)
    {
        this.currency = currency;
        this.total = total;
        this.subtotal = subtotal;
        this.tax = tax;
        this.discount = discount;
        this.tip = tip;
        this.discountDescription = discountDescription;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; readValue keeps null Integers
     * as null, so reordering either side corrupts every later field.
     */
    public Amount(Parcel in)
    {
        currency = in.readString();
        total = (Integer) in.readValue(Integer.class.getClassLoader());
        subtotal = (Integer) in.readValue(Integer.class.getClassLoader());
        tax = (Integer) in.readValue(Integer.class.getClassLoader());
        discount = (Integer) in.readValue(Integer.class.getClassLoader());
        discountDescription = in.readString();
        tip = (Integer) in.readValue(Integer.class.getClassLoader());
        surcharge = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Instantiates a new Amount with all other parts set to 0.
     *
     * @param currency the currency
     * @param total    the total
     */
    public Amount(final String currency, final Integer total)
    {
        // Every part other than total is zeroed and the description is null, so the subtotal, tax,
        // discount, tip and surcharge here do not add up to total.
        this(currency, total, 0, 0, 0, null, 0, 0);
    }

    /**
     * Gets the amount currency.
     *
     * @return the currency
     */
    public String getCurrency()
    {
        return currency;
    }

    /**
     * Gets the amount discount.
     *
     * @return the discount
     */
    public Integer getDiscount()
    {
        return discount;
    }

    public String getDiscountDescription()
    {
        return discountDescription;
    }

    /**
     * Gets the amount subtotal.
     *
     * @return the subtotal
     */
    public Integer getSubtotal()
    {
        return subtotal;
    }

    /**
     * Gets the surcharge from the amount.
     *
     * @return surcharge amount
     */
    public Integer getSurcharge()
    {
        return surcharge;
    }

    /**
     * Gets the amount tax.
     *
     * @return the tax
     */
    public Integer getTax()
    {
        return tax;
    }

    /**
     * Gets the amount tip.
     *
     * @return the tip
     */
    public Integer getTip()
    {
        return tip;
    }

    /**
     * Gets the amount total.
     *
     * @return the total
     */
    public Integer getTotal()
    {
        return total;
    }

    /**
     * Sets the currency code.
     *
     * @param currency the currency
     * @return the amount
     */
    public Amount setCurrency(final String currency)
    {
        this.currency = currency;

        // Setters return this so calls can be chained, e.g. new Amount("USD", 500).setTip(100).
        return this;
    }

    /**
     * Sets the amount discount
     *
     * @param discount the discount
     * @return the amount
     */
    public Amount setDiscount(final Integer discount)
    {
        this.discount = discount;

        return this;
    }

    public Amount setDiscountDescription(final String discountDescription)
    {
        this.discountDescription = discountDescription;

        return this;
    }

    /**
     * Sets the amount subtotal
     *
     * @param subtotal the subtotal
     * @return the amount
     */
    public Amount setSubtotal(final Integer subtotal)
    {
        this.subtotal = subtotal;

        return this;
    }

    /**
     * Sets the surcharge amount.
     *
     * @param surcharge surcharge amount
     * @return update amount object
     */
    public Amount setSurcharge(Integer surcharge)
    {
        this.surcharge = surcharge;
        return this;
    }

    /**
     * Sets the amount tax
     *
     * @param tax the tax
     * @return the amount
     */
    public Amount setTax(final Integer tax)
    {
        this.tax = tax;

        return this;
    }

    /**
     * Sets the amount tip
     *
     * @param tip the tip
     * @return the amount
     */
    public Amount setTip(final Integer tip)
    {
        this.tip = tip;

        return this;
    }

    /**
     * Sets the amount total
     *
     * @param total the total
     * @return the amount
     */
    public Amount setTotal(final Integer total)
    {
        this.total = total;

        return this;
    }

    /**
     * Keys mirror the field names; JSONObject.put with a null value removes the key, so null parts
     * are left out of the output.
     */
    public JSONObject toJSON() throws JSONException
    {
        final JSONObject jsonObject = new JSONObject();

        jsonObject.put("currency", currency);
        jsonObject.put("total", total);
        jsonObject.put("subtotal", subtotal);
        jsonObject.put("tax", tax);
        jsonObject.put("discount", discount);
        jsonObject.put("discountDescription", discountDescription);
        jsonObject.put("tip", tip);
        jsonObject.put("surcharge", surcharge);

        return jsonObject;
    }

    @Override
    public String toString()
    {
        final StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Amount{");
        stringBuilder.append("\n currency=").append("'").append(currency).append("'");
        stringBuilder.append("\n total=").append(total);
        stringBuilder.append("\n subtotal=").append(subtotal);
        stringBuilder.append("\n tax=").append(tax);
        stringBuilder.append("\n discount=").append(discount);
        stringBuilder.append("\n discountDescription=").append("'").append(discountDescription).append("'");
        stringBuilder.append("\n tip=").append(tip);
        stringBuilder.append("\n surcharge=").append(surcharge);
        stringBuilder.append("}");

        return stringBuilder.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(currency);
        dest.writeValue(total);
        dest.writeValue(subtotal);
        dest.writeValue(tax);
        dest.writeValue(discount);
        dest.writeString(discountDescription);
        dest.writeValue(tip);
        dest.writeValue(surcharge);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }
}
