package com.alnolix.mpos.sdk.callbacks;

/**
 * UserActionResponseCallback - callback/listener attached to user-confirmed actions from device status/callback operations.
 * 
 * canContinue(boolean) is called when a user selection has been made in response to a callback operation.
 *
 */
public interface UserActionResponseCallback {
        /**
         * Used by APIs to determine if operations are allowed to continue.
         * 
         * @param continueAllowed determines if (TRUE) the operation can continue or should be aborted (FALSE).
         */
	public void canContinue(boolean continueAllowed);
}
