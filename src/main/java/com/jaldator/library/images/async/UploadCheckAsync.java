/*
 * Performs an upload-check request as an HTTP POST off the main thread and delivers the parsed
 * reply to an UploadCheckCallback on the main thread. The constructor stores the request, URL,
 * callback and timeout, and startService can swap in another URL before starting the task.
 * doInBackground sends the parameters built by Utility and returns the response text, or an
 * exception message if the call fails. onPostExecute hands that text to getUploadCheckReplyObject,
 * which extracts the nested "reply" JSON and lets UploadCheckParser construct the reply.
 */
package com.jaldator.library.images.async;

import android.os.AsyncTask;

import com.jaldator.library.JaldaTor;
import com.jaldator.library.connection.HttpClientRequest;
import com.jaldator.library.images.callback.UploadCheckCallback;
import com.jaldator.library.images.parser.UploadCheckParser;
import com.jaldator.library.images.uploadcheck.UploadCheckReply;
import com.jaldator.library.images.uploadcheck.UploadCheckRequest;
import com.jaldator.library.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class UploadCheckAsync extends AsyncTask<Void, Void, String> {

    private int timeout;
    private UploadCheckRequest request;
    private String url;
    private UploadCheckCallback replyCallback;
    private String tag = UploadCheckAsync.class.getSimpleName();

    public UploadCheckAsync(UploadCheckRequest request, String url,
                            UploadCheckCallback replyCallback, int timeout) {
        this.url = url;
        this.replyCallback = replyCallback;
        this.request = request;
        this.timeout = timeout;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Stays null only if the POST call itself returns null; on any exception it holds the
        // exception's message, which is later parsed just like a server body.
        String http_response = null;
        try {
            HttpClientRequest hcr = new HttpClientRequest();
            http_response = hcr.getHttpPostResponse(url, Utility.addReqParamOnPostURL(request), timeout);

        } catch (NullPointerException e) {
            e.printStackTrace();
            http_response = e.getMessage();

        } catch (Exception e) {
            e.printStackTrace();
            http_response = e.getMessage();
        }
        return http_response;
    }

    /**
     * Produces a reply from the parser with no JSON object and the message as raw text, matching
     * the path taken for a response that is not a JSON object.
     */
    public UploadCheckReply getUploadCheckError(String msg) throws Exception {
        UploadCheckParser parser = new UploadCheckParser();
        return parser.getUploadCheckReply(null, msg);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        UploadCheckReply reply = null;
        // A null result, from the POST or from an exception without a message, bypasses parsing
        // and the callback receives null.
        if (result != null) {
            try {
                reply = getUploadCheckReplyObject(result);
                // In debug mode the sent parameters and raw response are copied onto the reply; if
                // parsing gave null this throws and the exception is logged.
                if (JaldaTor.debug && Utility.addReqParamOnPostURL(request) != null) {
                    reply.setSentdata(Utility.addReqParamOnPostURL(request).toString());
                    reply.setRecvdata(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Called on every path, including a null result or a caught exception, so callers must
        // handle a null reply.
        replyCallback.getUploadCheckReply(reply);
    }

    private UploadCheckReply getUploadCheckReplyObject(String result) throws Exception {
        UploadCheckParser parser = new UploadCheckParser();
        UploadCheckReply reply = null;
        try {
            JSONObject replyObject = null;
            Object json = new JSONTokener(result).nextValue();
            // Only a top-level JSON object is unwrapped; any other value leaves replyObject null
            // and the parser sees only the raw text.
            if (json instanceof JSONObject) {
                JSONObject obj = new JSONObject(result);
                // A missing "reply" key makes getString throw JSONException and selects the error
                // reply; the value is itself JSON text, parsed again below.
                String replystr = obj.getString("reply");
                // A JSON null under "reply" comes back as the string "null", which is skipped so
                // replyObject stays null.
                if (replystr != null && !replystr.equals("null"))
                    replyObject = new JSONObject(replystr);
            }
            reply = parser.getUploadCheckReply(replyObject, result);

        } catch (JSONException e) {
            // Each catch logs and turns the exception message into an error reply, so bad JSON
            // still produces a reply object unless the parser throws while building it.
            e.printStackTrace();
            reply = getUploadCheckError(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = getUploadCheckError(e.getMessage());
        }
        return reply;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Replaces the stored URL, then starts the task; an AsyncTask runs only once, so calling this
     * twice on one instance throws IllegalStateException, and it must be invoked on the main
     * thread.
     */
    public void startService(String url) {
        this.url = url;
        this.execute();
    }

}
