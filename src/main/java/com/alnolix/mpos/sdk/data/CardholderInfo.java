package com.alnolix.mpos.sdk.data;

/**
 * The cardholder's details added to a transaction.
 */
public class CardholderInfo {
    public final String firstName, lastName, email;

    public CardholderInfo(String firstName, String lastName, String email) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
    }
}
