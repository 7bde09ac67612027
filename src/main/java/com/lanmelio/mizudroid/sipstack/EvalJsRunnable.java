package com.lanmelio.mizudroid.sipstack;

/** Runs a javascript: URL in the video call screen's WebView, on its thread. */
public final class EvalJsRunnable implements Runnable
{
    private final VideoCallFragment owner;
    private final String url;

    public EvalJsRunnable(VideoCallFragment owner, String url)
    {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run()
    {
        if (owner.webView != null)
            owner.webView.loadUrl(url);
    }
}
