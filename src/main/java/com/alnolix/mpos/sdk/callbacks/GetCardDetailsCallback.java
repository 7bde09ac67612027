package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.CardDetails;

/**
 * GetCardDetailsCallback - callback/listener that is attached to the completion of a Get Card Details process.
 * 
 * The "done()" callback is called when the details have been retrieved.
 * 
 */
public interface GetCardDetailsCallback {
    /**
     * Called by the API to provide progress in this operation.
     * 
     * @param progressCode an integer value representing the progress result code returned by the API.
     * @param progressMsg a string value representing additional information about the progress returned by the API.
     */
    public void updateProgress(Integer progressCode, String progressMsg);
    
    /**
	 *
     * @param resultCode an integer value representing the result code returned by the API.
     * @param cardDetails the card details.
	 */
	public void done(Integer resultCode, CardDetails cardDetails);
}
