/*
 * Meant to run on the UI thread. It hides view a while keeping its layout space, shows view b and
 * moves focus to it.
 */
package app.payment.tasks;

import android.view.View;

import com.alnolix.mpos.sdk.SCEFragment;

public class ShowWebViewTask implements Runnable {

    public final SCEFragment fragment;

    public ShowWebViewTask(SCEFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.a.setVisibility(View.INVISIBLE);
        fragment.b.setVisibility(View.VISIBLE);
        fragment.b.requestFocus();
    }
}
