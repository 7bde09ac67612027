package com.alnolix.mpos.sdk.callbacks;

/**
 * SetBrightnessLevelCallback - callback/listener that is attached to the completion of a Set Brightness Level process.
 * 
 * The "done()" callback is called when the operation is complete.
 * It will have an int result value that represents success or failure of the operation.
 *
 */
public interface SetBrightnessLevelCallback {
	/**
	 *
	 * @param resultCode an integer value representing the result code returned by the API.
	 */
	public void done(Integer resultCode);
}
