package com.lanmelio.mizudroid.sipstack;

import android.app.KeyguardManager;

/**
 * Callback for the keyguard exit request; the result is not used.
 */
public final class KeyguardExitCallback implements KeyguardManager.OnKeyguardExitResult {

    /**
    *
    * @param success True if the user was able to authenticate, false if
    * they dismissed or canceled the dialog.
    */
   public void onKeyguardExitResult(boolean success) {
       // The user has dismissed or successfully authenticated
   }
}
