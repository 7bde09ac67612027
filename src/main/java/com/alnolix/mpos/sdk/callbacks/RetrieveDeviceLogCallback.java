package com.alnolix.mpos.sdk.callbacks;

/**
 * RetrieveDeviceLogCallback - callback/listener that is attached to the completion of the Retrieve Device Log process.
 * 
 * The "done()" callback is called when the log retrieval is complete.
 *
 */
public interface RetrieveDeviceLogCallback {
    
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
     * @param deviceLog a string value representing device log information.
	 */
	public void done(Integer resultCode, String deviceLog);
    
    
}
