package com.valnetia.roamreaderunifiedapi.data;

/**
 * A card application offered for the cardholder's choice; the payment SDK hands a list of them to
 * its callback.
 */
public class ApplicationIdentifier {
}
