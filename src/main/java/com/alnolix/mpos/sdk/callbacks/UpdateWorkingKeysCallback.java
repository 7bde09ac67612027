package com.alnolix.mpos.sdk.callbacks;

/**
 * UpdateWorkingKeysCallback - callback/listener that is attached to the completion of an update working keys process.
 * 
 * The "done()" callback is called when the working keys set operation is complete.
 * 
 */
public interface UpdateWorkingKeysCallback {
    /**
     * The done method will get triggered once the updateWorkingKeys process is done.
     *
     * @param resultCode an integer value representing the update working keys code returned by the API.
     */
    public void done(Integer resultCode);
}
