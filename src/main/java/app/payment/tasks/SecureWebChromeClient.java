/*
 * Writes each WebView console message to the debug log under the tag SecureCardEntry as level,
 * text, source and line, and returns true to mark it handled.
 */
package app.payment.tasks;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import com.alnolix.mpos.sdk.SCEFragment;

public class SecureWebChromeClient extends WebChromeClient {
    public SecureWebChromeClient(SCEFragment sceFragment) {
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        Log.d("SecureCardEntry", consoleMessage.messageLevel() + "::" + consoleMessage.message() + "::" + consoleMessage.sourceId() + "::" + consoleMessage.lineNumber());

        return true;
    }
}
