package com.alnolix.mpos.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Contains product-specific information associated with a payment transaction.
 *
 * This information includes the fields {@code name, price, note, image, quantity}.
 */
public class Product implements Parcelable {

    /*
     * Fields
     */

    public final String name;
    /**
     * Price and quantity are boxed and may be null; the parcel code keeps null through
     * writeValue/readValue.
     */
    public final Integer price;
    public final String note;
    /**
     * Image is an arbitrary string; toString prints only a short prefix of it.
     */
    public final String image;
    public final Integer quantity;

    /*
     * Public
     */

    /**
     * Creates a product object with the specified parameters.
     *
     * @param name     product name
     * @param price    product price
     * @param note     product note
     * @param image    product image
     * @param quantity product quantity
     */
    public Product(String name, Integer price, String note, String image, Integer quantity) {
        this.name = name;
        this.price = price;
        this.note = note;
        this.image = image;
        this.quantity = quantity;
    }

    /**
     * Returns the product image.
     *
     * @return the product image
     */
    public String getImage() {
        return image;
    }

    /**
     * Returns the product name.
     *
     * @return the product name
     */
    public String getName() {
        return name;
    }
    /**
     * Returns the product note.
     *
     * @return the product note
     */
    public String getNote() {
        return note;
    }

    /**
     * Returns the product price.
     *
     * @return the product price
     */
    public Integer getPrice() {
        return price;
    }

    /**
     * Returns the product quantity.
     *
     * @return the product quantity
     */
    public Integer getQuantity() {
        return quantity;
    }

    /**
     * Returns a string representation of the object.
     *
     * @return a string representation of the object
     */
    @Override
    public String toString() {
        String shortImage;
        if (this.image != null) {
            // Images of 10 or more characters are cut to their first 10 with no marker; shorter
            // ones are printed whole with "..." appended. For example, "abcdefghijkl" prints
            // "abcdefghij", and "abc" prints "abc...".
            if (this.image.length() >= 10) {
                shortImage = this.image.substring(0,10);
            } else {
                shortImage = this.image + "...";
            }
        } else {
            // A null image stays null and prints as 'null'.
            shortImage = null;
        }

        return "Product{\n " +
                "name='" + name + '\'' + "\n " +
                "price=" + price + "\n " +
                "note='" + note + '\'' + "\n " +
                "image='" + shortImage + '\'' + "\n " +
                "quantity=" + quantity +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in Product(Parcel): name, price, note, image,
        // quantity.
        dest.writeString(name);
        // writeValue is used instead of writeInt so that a null price survives the round trip.
        dest.writeValue(price);
        dest.writeString(note);
        dest.writeString(image);
        dest.writeValue(quantity);
    }


    /**
     * The fields are read back in the same order writeToParcel wrote them; reordering either side
     * corrupts the fields.
     */
    public Product(Parcel in) {
        name = in.readString();
        price = (Integer) in.readValue(Integer.class.getClassLoader());
        note = in.readString();
        image = in.readString();
        quantity = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    /**
     * Android requires this static CREATOR field in order to rebuild a Product from a Parcel.
     */
    public static final Creator<Product> CREATOR = new Creator<Product>() {
        @Override
        public Product createFromParcel(Parcel in) {
            return new Product(in);
        }

        @Override
        public Product[] newArray(int size) {
            return new Product[size];
        }
    };
}
