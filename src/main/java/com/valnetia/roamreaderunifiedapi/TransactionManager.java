package com.valnetia.roamreaderunifiedapi;

/**
 * A device manager that runs card transactions.
 */
public interface TransactionManager {
}
