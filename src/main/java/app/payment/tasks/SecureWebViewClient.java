/*
 * Tracks page loading for a secure card entry fragment. A page start shows loading text and
 * reports progress code 1406 to fragment.d. A page finish or a load error clears fragment.m, posts
 * ShowWebViewTask to the UI thread, and calls SCEFragment.b with true on finish or false on error.
 */
package app.payment.tasks;

import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alnolix.mpos.sdk.R;
import com.alnolix.mpos.sdk.SCEFragment;

public class SecureWebViewClient extends WebViewClient {

    public final SCEFragment fragment;

    public SecureWebViewClient(SCEFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning false lets the WebView load every URL itself instead of handing navigation to
        // the host.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        fragment.m = false;

        // getActivity is null once the fragment is detached, and in that case no UI update is
        // posted.
        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new ShowWebViewTask(fragment));
        }

        SCEFragment.b(this.fragment, false);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        Log.d("SecureCardEntry", "onPageStarted");

        // getResources needs the fragment to be attached, so the loading text is only set while it
        // is added.
        if (fragment.isAdded()) {
            fragment.a(fragment.getResources().getString(R.string.progress_loading_secure_web_page));
        }
        if (fragment.d != null) {
            fragment.d.updateProgress(1406, null);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        fragment.m = false;

        if (fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new ShowWebViewTask(fragment));
        }

        SCEFragment.b(fragment, true);

        Log.d("SecureCardEntry", "onPageFinished");
    }
}
