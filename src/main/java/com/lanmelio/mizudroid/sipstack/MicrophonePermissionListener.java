/*
 * Permission callback that, once microphone access is granted, only logs a level-5 event through
 * the shared SipEngine instance.
 */
package com.lanmelio.mizudroid.sipstack;

public final class MicrophonePermissionListener extends PermissionCallback {

	@Override
	public final void onGranted() {
		SipEngine.getInstance().log(5,"EVENT, microphone permission granted");
	}
}
