package com.alnolix.mpos.sdk.callbacks;

/**
 * SelectE2EKeyCallback - callback/listener that is attached to the completion of a Select E2E Key process.
 * 
 * The "done()" callback is called when the operation is complete.
 * It will have an int result value that represents success or failure of the operation.
 *
 */
public interface SelectE2EKeyCallback {
	/**
	 *
	 * @param resultCode an integer value representing the result code returned by the API.
	 */
	public void done(Integer resultCode);
}
