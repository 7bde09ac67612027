/*
 * Receives calls from a WebView's JavaScript. One method logs notifications and forwards them to
 * SipEngine as event 511, or delays a hangup task for hangup notices. The other writes page log
 * lines at a given level. Failures are caught and logged, not returned to the page.
 */
package com.lanmelio.mizudroid.sipstack;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.lanmelio.jvoip.SipStack;

	public final class JsBridge
	{
		public final VideoCallFragment owner;

		public JsBridge(VideoCallFragment f)
		{
			owner = f;
		}

		/////////////////////////////////////////////////////////////////////////////////////////
		// JS to ANDROID <<<<<
		/////////////////////////////////////////////////////////////////////////////////////////

		@JavascriptInterface
		public void jstoandroidEvents(String notification)
		{
			try
			{
				if (notification != null && notification.length() >= 1)
				{
					SipEngine.getInstance().log(3, "[JsToAdroid] " + notification, false);

					if (notification.indexOf("CDR,") >= 0)
					{
						SipEngine.getInstance().log(1, notification, false);
					}

					if ( notification.indexOf("[HANGUP]_") >= 0 )
					{
						// A hangup notice runs HangupTask with this bridge after 8000 ms and
						// returns, so it is never forwarded as event 511.
						new Handler().postDelayed(new HangupTask(this), 8000);
						return;
					}

					// Called only for its side effect: a null object here throws
					// NullPointerException into the outer catch, and no event is sent.
					SipStack.GetObj().GetGUtilityObj().getClass();

					try
					{
						SipEngine.getInstance().sendEvent(511,notification, false);
					}
					catch (Throwable ep)
					{
						SipEngine.getInstance().logException(2,"gutility jstoandroidEvents",ep);
					}

				}
				else
				{
					SipEngine.getInstance().log(3, "[JsToAdroid] WARNING, invalid notification: " + notification, false);
				}
			}
			catch (Throwable et)
			{
				SipEngine.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", et);
			}
		}

		@JavascriptInterface
		public void jstoandroidPutToDebugLog(String prio,String logStr)
		{
			try
			{
				// prio must be one character, so only a single digit parses; anything else throws
				// NumberFormatException into the catch and the line is dropped.
				if (logStr != null && logStr.length() >= 1 && prio != null && prio.length() == 1)
				{
					int llevel = Integer.valueOf(prio);
					if ( llevel < 0 )
						llevel = 3;

					SipEngine.getInstance().log(llevel,logStr+"; [PTDBG]",false);
				}
			}
			catch (Throwable et)
			{
				SipEngine.getInstance().logException(2, "gvideo MyJavaScriptInterface jstoandroidEvents", et);
			}
		}

	}
