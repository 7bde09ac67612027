package com.lanmelio.mizudroid.sipstack;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

/** The video call screen's WebView client: the web phone page gets the camera and microphone it asks for. */
public final class VideoChromeClient extends WebChromeClient
{
    private final VideoCallFragment owner;

    public VideoChromeClient(VideoCallFragment owner)
    {
        this.owner = owner;
    }

    @Override
    public void onPermissionRequest(PermissionRequest request)
    {
        SipEngine.getInstance().log(4, "EVENT, gvideo grants " + String.join(",", request.getResources()) + " to " + owner.webphoneUrl, false);
        request.grant(request.getResources());
    }
}
