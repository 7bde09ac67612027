/*
 * Permission callback that, once bluetooth access is granted, only logs a level-5 event through
 * the shared SipEngine instance.
 */
package com.lanmelio.mizudroid.sipstack;

public final class BluetoothPermissionListener extends PermissionCallback {

	@Override
	public final void onGranted() {
		SipEngine.getInstance().log(5,"EVENT, bluetooth permission granted");
	}
}
