/*
 * Hosts a WebView that loads a webphone page for a video call and lets native code run JavaScript
 * in it. onCreate and onCreateView register the static instance and build the WebView.
 * onActivityCreated then reads the destination argument, builds the page URL, configures the
 * settings and cache policy, loads the page and attaches a JavaScript bridge. callWebphone queues
 * script calls onto the WebView. onStop and onDestroy notify the owning SipStack, and onDestroy
 * also tears down the WebView and clears the static instance.
 */
package com.lanmelio.mizudroid.sipstack;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.lanmelio.jvoip.SipStack;

public class VideoCallFragment extends Fragment
{
	public String destination = "", webphoneUrl = "";		// phone number or sip uri to dial out
	public WebView webView = null;

    public SipStack sipStack = null;	// SipStack instance to notify when this fragment is stopped or destroyed

    /**
     * Set in onCreate and onCreateView, and cleared in onDestroy only while it still points to
     * this fragment.
     */
    public static VideoCallFragment instance=null;
    /**
     * Shared by all fragments in the process: the last page-code version seen, used to decide when
     * the WebView cache must be cleared.
     */
    public static int webviewCodeVersion=0;

    private Handler javascriptInterfaceHandler = new Handler();

	public VideoCallFragment()
	{
	}

	/**
	 * Returns true once the script is queued, not when it has run. It returns false for an empty
	 * call, a missing WebView or any thrown error.
	 */
	public final boolean callWebphone(String url)
	{
		try
		{
			if (url == null || url.length()<1)
				return false;

			if (webView == null)
			{
				// A stop call made after the WebView is gone returns false without an error log.
				if (!url.equals("webphone_api.stop()"))
					SipEngine.getInstance().log(2, "ERROR, call webphone function: "+url+"; webview is NULL", false);
				return false;
			}

			if (url == null || url.length()<1)
			{
				SipEngine.getInstance().log(2, "ERROR, call webphone function, invalid function: "+url, false);
				return false;
			}

			// Prefixing turns the script into a javascript: URL that EvalJsRunnable evaluates in
			// the page.
			url = "javascript:"+url;
			SipEngine.getInstance().log(2, "EVENT, call webphone function: "+url, false);

			// View.post runs the evaluation on the UI thread, so this method can be called from
			// other threads.
			webView.post(new EvalJsRunnable(this,url));

			return true;
		}
		catch (Throwable t)
		{
			SipEngine.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents",t);
		}

		return false;
	}

	/** Called when the hosting activity has been created; sets up the WebView and loads the webphone page. */
	@Override
	@JavascriptInterface
	public void onActivityCreated(Bundle savedInstanceState)
	{
		try
		{
			super.onActivityCreated(savedInstanceState);

			SipEngine.getInstance().log(5, "EVENT, gvideo started", false);

			Bundle args = getArguments();
			if (args != null)
				this.destination = args.getString("destination", "");

			this.webphoneUrl =  SipStack.GetObj().GetGUtilityObj().buildWebphoneUrl(this.destination);
			SipEngine.getInstance().log(2, "EVENT, AjVoip SDK Initiate WebRTC video call to: "+this.destination, false);
			SipEngine.getInstance().log(4, "EVENT, AjVoip SDK Initiate WebRTC video call with webphone url: "+this.webphoneUrl, false);

			// webView is created in onCreateView, which runs before this callback.
			WebSettings setvar = this.webView.getSettings();
			setvar.setJavaScriptEnabled(true);
			setvar.setSupportZoom(true);
			setvar.setBuiltInZoomControls(true);
			setvar.setDisplayZoomControls(false);
			setvar.setAllowContentAccess(true);
			setvar.setAllowFileAccess(true);
			setvar.setDomStorageEnabled(true);
			setvar.setJavaScriptCanOpenWindowsAutomatically(true);
			// Lets the page start call media without a user tap.
			if (SipEngine.getSdkVersion() >= 17)
				setvar.setMediaPlaybackRequiresUserGesture(false);
			setvar.setSupportMultipleWindows(true);
			setvar.setLoadWithOverviewMode(true);

			// The cache policy is managed only for pages not loaded from local files.
			if (!this.webphoneUrl.startsWith("file:"))
			{
				int version = SipEngine.getInstance().getWebviewCodeVersion();
				// Example: the static value is 0 and the engine reports 12. The saved setting is
				// loaded, and a missing value (-1) becomes 10. 12 differs, so "12" is saved. 12 >
				// 10 clears the cache and uses LOAD_NO_CACHE, and the static value becomes 12. A
				// later fragment that also sees 12 uses LOAD_CACHE_ELSE_NETWORK.
				if (VideoCallFragment.webviewCodeVersion < 10 && version > 10)
				{
					VideoCallFragment.webviewCodeVersion = SipEngine.getInstance().getIntSetting(-1, "lastwebviewcodeversion");
					if (VideoCallFragment.webviewCodeVersion < 10)		// if settings is not valid
						VideoCallFragment.webviewCodeVersion = 10;
				}
				// Persisting the version lets the next process start compare against it.
				if (version > 10 && VideoCallFragment.webviewCodeVersion != version)
					SipEngine.getInstance().saveSetting("lastwebviewcodeversion", ""+version);
				if (version > VideoCallFragment.webviewCodeVersion && version > 10)	// if changed clear webview cache
				{
					this.webView.clearCache(true);
					setvar.setCacheMode(WebSettings.LOAD_NO_CACHE);
				}
				else
					setvar.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				// A version of 10 or less leaves the static value unchanged and always selects the
				// cache-first mode.
				if (version > 10)
					VideoCallFragment.webviewCodeVersion = version;
			}

			setvar.setDatabaseEnabled(true);
			setvar.setJavaScriptCanOpenWindowsAutomatically(true);
			setvar.setLoadsImagesAutomatically(true);
			if (SipEngine.getSdkVersion() >= 26)
				setvar.setSafeBrowsingEnabled(false);

			if (SipEngine.getSdkVersion() >= 19)
				this.webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			else
				this.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

			this.webView.setNetworkAvailable(true);

			// Remote debugging of page contents is turned off unless the debug level is 7 or
			// higher.
			if (SipEngine.getInstance().debugLevel < 7 && SipEngine.getSdkVersion() >= 19)
				WebView.setWebContentsDebuggingEnabled(false);

			this.webView.setWebChromeClient(new VideoChromeClient(this));

			if (this.webphoneUrl != null && this.webphoneUrl.length()>0)
			{
				if ( !(this.webphoneUrl.toLowerCase().indexOf("http:") == 0 || this.webphoneUrl.toLowerCase().indexOf("https:") == 0 || this.webphoneUrl.toLowerCase().indexOf("file:") == 0) )
					this.webphoneUrl = "https://"+this.webphoneUrl;		// if protocol is not explicitly specified we will use https:// as default

				SipEngine.getInstance().log(4, "EVENT, gvideo load url (GET): "+this.webphoneUrl, false);
				this.webView.loadUrl(this.webphoneUrl);
			}

			SipEngine.getInstance().log(4, "EVENT, gvideo Javascript interface added", false);

			getActivity();
			// This name must match the one removed in onDestroy. JsBridge receives this fragment
			// so page events can reach it.
			this.webView.addJavascriptInterface(new JsBridge(this), "AndroidWebphoneJsInterface");

			SipEngine.getInstance().log(4, "EVENT, gvideo load initiated", false);
		}
		catch (Throwable t)
		{
			SipEngine.getInstance().logException(2, "gvideo oncreate",t);
		}
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig)
	{
		try
		{
			super.onConfigurationChanged(newConfig);
		}
		catch (Throwable t)
		{
			SipEngine.getInstance().logException(2, "gvideo onConfigurationChanged", t);
		}
	}

	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		SipEngine.getInstance().log(5, "EVENT, gvideo created", false);
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			SipEngine.getInstance().log(3, "EVENT, gvideo onCreateView", false);
			instance = this;

			LinearLayout lv = new LinearLayout(getActivity());

			// A new WebView is made each time the view is created, replacing the field that
			// callWebphone and onActivityCreated use.
			this.webView = new WebView( getActivity() );

			FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			lv.setLayoutParams( contentParams );

			LinearLayout.LayoutParams wvParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			this.webView.setLayoutParams( wvParams );
			this.webView.setScrollContainer(false);
			lv.addView( this.webView );

			return lv;
		}
		catch (Throwable t)
		{
			// Returning null leaves the fragment without a view, and webView may already hold a
			// WebView that is never added.
			SipEngine.getInstance().logException(3, "phone onCreateView", t);
			return null;
		}
	}

	@Override
	public final void onDestroy()
	{
		try
		{
			super.onDestroy();
			if (instance == this)
				instance = null;

			// onStop makes the same call, so SipStack can be notified twice for one fragment.
			if (this.sipStack != null)
				this.sipStack.OnVideoRemoved(this);

			if (this.webView != null)
			{
				// Loading stops, the bridge is removed and the view destroyed before the field is
				// nulled, so later callWebphone calls return false.
				this.webView.stopLoading();
				this.webView.removeJavascriptInterface("AndroidWebphoneJsInterface");
				this.webView.destroy();
				this.webView = null;
			}

			SipEngine.getInstance().log(5, "EVENT, gvideo destroyed", false);
		}
		catch (Throwable t)
		{
			SipEngine.getInstance().logException(2, "gvideo destroy", t);
		}
	}

	@Override
	public final void onPause()
	{
		try
		{
			super.onPause();
			SipEngine.getInstance().log(5, "EVENT, gvideo paused", false);
		}
		catch (Throwable t)
		{
			SipEngine.getInstance().logException(2, "gvideo pause", t);
		}
	}

	@Override
	public final void onResume()
	{
		try
		{
			super.onResume();
			SipEngine.getInstance().log(5, "EVENT, gvideo resumed", false);
		}
		catch (Throwable t)
		{
			SipEngine.getInstance().logException(2, "gvideo resume", t);
		}
	}

	@Override
	public final void onStop()
	{
		try
		{
			super.onStop();

			if (this.sipStack != null)
				this.sipStack.OnVideoRemoved(this);

			SipEngine.getInstance().log(5, "EVENT, gvideo stopped", false);
		}
		catch (Throwable t)
		{
			SipEngine.getInstance().logException(2, "gvideo stop", t);
		}
	}
}
