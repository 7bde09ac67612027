package com.alnolix.mpos.sdk.callbacks;

/**
 * EnableDeviceLoggingCallback - callback/listener that is attached to the completion of the Enable/Disable Device Logging process.
 * 
 * The "done()" callback is called when the logging operation is complete.
 * It will have a result code that signifies success or failure of the operation.
 *
 */
public interface EnableDeviceLoggingCallback {
        
        /**
	 *
	 * @param resultCode an integer value representing the result code returned by the API.
	 */
	public void done(Integer resultCode);
}
