package com.alnolix.mpos.sdk.callbacks;

/**
 * SetVasMerchantCallback - callback/listener that is attached to the completion of a VAS operation.
 * 
 * The "done()" callback is called when the VAS setting is complete.
 * 
 */
public interface SetVasMerchantCallback {
	/**
	 * The done method will get triggered once the VAS merchant operation is done.
	 * The resultCode tells if the operation was successful or not.
     *
     * @param resultCode an integer value representing the result code returned by the API.
	 */
	public void done(Integer resultCode);
}
