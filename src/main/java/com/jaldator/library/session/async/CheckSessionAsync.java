/*
 * Sends a check-session request as an HTTP POST off the main thread and reports a
 * CheckSessionReply to a CheckSessionCallback once the POST finishes. The background step returns
 * either the response body or a caught exception's message. onPostExecute parses whichever string
 * arrived, using getCheckSessionReplyObject and CheckSessionParser. Callers set the URL and run
 * the task through startService.
 */
package com.jaldator.library.session.async;

import android.os.AsyncTask;

import com.jaldator.library.JaldaTor;
import com.jaldator.library.connection.HttpClientRequest;
import com.jaldator.library.session.callback.CheckSessionCallback;
import com.jaldator.library.session.checksession.CheckSessionReply;
import com.jaldator.library.session.checksession.CheckSessionRequest;
import com.jaldator.library.session.parser.CheckSessionParser;
import com.jaldator.library.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckSessionAsync extends AsyncTask<Void, Void, String> {
    private CheckSessionCallback replyCallback;
    private CheckSessionRequest request;
    private String tag = "CheckSessionAsync";
    private int timeout;
    private String url;

    public CheckSessionAsync(CheckSessionRequest request, String url, CheckSessionCallback replyCallback, int timeout) {
        this.url = url;
        this.replyCallback = replyCallback;
        this.request = request;
        this.timeout = timeout;
    }

    /**
     * Both catch branches return the exception's message, so the caller receives error text in
     * place of a body and parses it like one.
     */
    @Override
    protected String doInBackground(Void... params) {
        try {
            return new HttpClientRequest().getHttpPostResponse(this.url, Utility.addReqParamOnPostURL(this.request), this.timeout);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return e.getMessage();
        } catch (Exception e1) {
            e1.printStackTrace();
            return e1.getMessage();
        }
    }

    /**
     * Passes a null JSON object and puts the message in the raw-body slot, leaving the parser to
     * shape the error reply.
     */
    public CheckSessionReply getCheckSessionError(String errorMessage) throws Exception {
        return new CheckSessionParser().getCheckSessionReply(null, errorMessage);
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response);
        CheckSessionReply checkSessionReply = null;
        // A null response, such as one from an exception with no message, skips parsing, and the
        // callback receives null.
        if (response != null) {
            try {
                checkSessionReply = getCheckSessionReplyObject(response);
                // Sent and received data are attached only when the library debug flag is on and
                // the rebuilt parameters are non-null.
                if (JaldaTor.debug && Utility.addReqParamOnPostURL(this.request) != null) {
                    checkSessionReply.setSentdata(Utility.addReqParamOnPostURL(this.request).toString());
                    checkSessionReply.setRecvdata(response);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.replyCallback.getCheckSessionReply(checkSessionReply);
    }

    private CheckSessionReply getCheckSessionReplyObject(String response) throws Exception {
        JSONObject checkSessionReplyObject;
        CheckSessionParser checkSessionParser = new CheckSessionParser();
        try {
            // Checks the top-level value first, so an array or a bare value goes straight to the
            // parser with a null object.
            Object json = new JSONTokener(response).nextValue();
            if (!(json instanceof JSONObject)) {
                checkSessionReplyObject = null;
            } else {
                JSONObject jsonObject = new JSONObject(response);
                String replyData = jsonObject.getString("reply");
                // The text null counts as no reply. Any other value is parsed again as a JSON
                // object of its own, and text that is not an object throws and ends as an error
                // reply.
                if (replyData == null || replyData.equals("null")) {
                    checkSessionReplyObject = null;
                } else {
                    checkSessionReplyObject = new JSONObject(replyData);
                }
            }
            return checkSessionParser.getCheckSessionReply(checkSessionReplyObject, response);
        } catch (JSONException e) {
            return getCheckSessionError(e.getMessage());
        } catch (Exception e2) {
            return getCheckSessionError(e2.getMessage());
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * The URL passed here wins over the constructor's; AsyncTask allows only one execute per
     * instance.
     */
    public void startService(String hostURL) {
        this.url = hostURL;
        execute(new Void[0]);
    }
}
