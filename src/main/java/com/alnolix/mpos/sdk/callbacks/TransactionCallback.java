/*
 * The three events a transaction delivers: a choice among the card's applications, progress codes
 * with a message, and the final response code with its response.
 */
package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.response.TransactionResponse;
import com.valnetia.roamreaderunifiedapi.data.ApplicationIdentifier;
import java.util.List;

/**
 * Takes the answer to transaction, on the main thread (ResponseDelegate).
 */
public interface TransactionCallback {
    void applicationSelection(List<ApplicationIdentifier> applicationIdentifiers, ApplicationSelectionCallback applicationSelectionCallback);

    void updateProgress(Integer progressCode, String extraMessage);

    void done(Integer responseCode, TransactionResponse response);
}
