package com.alnolix.mpos.sdk;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alnolix.mpos.sdk.callbacks.TransactionCallback;
import com.alnolix.mpos.sdk.constants.ResponseCode;

import app.payment.tasks.SecureWebChromeClient;
import app.payment.tasks.SecureWebViewClient;

/**
 * The secure card entry screen: a progress message (a) while the page at the argument "url"
 * loads, then the page itself (b). The transaction's callback (d) hears of the loading and of a
 * page that failed to load.
 */
public class SCEFragment extends Fragment {
    public View a;
    public WebView b;
    public TransactionCallback d;
    /** True while the page loads. */
    public boolean m;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout screen = new FrameLayout(inflater.getContext());
        a = new TextView(inflater.getContext());
        b = new WebView(inflater.getContext());
        b.setVisibility(View.INVISIBLE);
        b.getSettings().setJavaScriptEnabled(true);
        b.setWebViewClient(new SecureWebViewClient(this));
        b.setWebChromeClient(new SecureWebChromeClient(this));
        screen.addView(b);
        screen.addView(a);
        m = true;
        if (getArguments() != null)
            b.loadUrl(getArguments().getString("url"));
        return screen;
    }

    /** Shows the progress message. */
    public void a(String message) {
        ((TextView) a).setText(message);
        a.setVisibility(View.VISIBLE);
    }

    /** The page has loaded, or failed to: a failure ends the transaction with a connection error. */
    public static void b(SCEFragment fragment, boolean loaded) {
        if (!loaded && fragment.d != null)
            fragment.d.done(ResponseCode.ConnectionError, null);
    }
}
