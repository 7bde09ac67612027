/*
 * Sends an open-batch report request on a worker thread and delivers a GetOpenBatchReply to its
 * callback on the main thread. The background step returns the response body, or an exception
 * message, as a plain string. The main-thread step unwraps the JSON string under "reply", passes
 * it with the raw text to GetOpenBatchParser, and calls the callback, possibly with null.
 */
package com.jaldator.library.reports.async;

import android.os.AsyncTask;

import com.jaldator.library.JaldaTor;
import com.jaldator.library.connection.HttpClientRequest;
import com.jaldator.library.reports.callback.GetOpenBatchCallback;
import com.jaldator.library.reports.getopenbatch.GetOpenBatchReply;
import com.jaldator.library.reports.getopenbatch.GetOpenBatchRequest;
import com.jaldator.library.reports.parser.GetOpenBatchParser;
import com.jaldator.library.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetOpenBatchAsync extends AsyncTask<Void, Void, String> {

    private String url;
    private GetOpenBatchCallback replyCallback;
    private GetOpenBatchRequest request;
    private int timeout;

    /**
     * Fields are set once here and only read later, except url, which startService overwrites
     * before executing.
     */
    public GetOpenBatchAsync(GetOpenBatchRequest request, String url, GetOpenBatchCallback replyCallback, int time) {
        this.url = url;
        this.replyCallback = replyCallback;
        this.request = request;
        this.timeout = time;
    }

    private String tag = "GetOpenBatchAsync";

    @Override
    protected String doInBackground(Void... params) {
        String response = null;
        HttpClientRequest httpClientRequest;
        try {
            httpClientRequest = new HttpClientRequest();
            // An exception's message is returned in place of a body and goes through the same
            // parsing as a real response.
            response = httpClientRequest.getHttpPostResponse(url, Utility.addReqParamOnPostURL(request), timeout);
        } catch (NullPointerException e) {
            e.printStackTrace();
            response = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            response = e.getMessage();
        }
        return response;
    }

    /**
     * Passing a null object tells the parser to build its reply from the message alone.
     */
    public GetOpenBatchReply getOpenBatchError(String msg) throws Exception {
        GetOpenBatchParser getOpenBatchParser = new GetOpenBatchParser();
        return getOpenBatchParser.getOpenBatchReply(null, msg);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        GetOpenBatchReply getOpenAuthsreply = null;
        // A null result, for example from an exception without a message, skips parsing, and the
        // callback gets null.
        if (result != null) {
            try {
                getOpenAuthsreply = getOpenBatchReplyObject(result);
                // Debug builds attach the sent parameters and received text to the reply; the
                // parameters are rebuilt from the request each time.
                if (JaldaTor.debug && Utility.addReqParamOnPostURL(request) != null) {
                    getOpenAuthsreply.setSentdata(Utility.addReqParamOnPostURL(request).toString());
                    getOpenAuthsreply.setRecvdata(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The callback runs on every path, so receivers must handle a null reply.
        replyCallback.getOpenBatchReply(getOpenAuthsreply);
    }

    private GetOpenBatchReply getOpenBatchReplyObject(String result)
            throws Exception {
        GetOpenBatchParser getOpenAuthsParser = new GetOpenBatchParser();
        GetOpenBatchReply getOpenAuthsreply;
        try {
            Object obj;
            JSONObject jsonObj;
            // Checking the first value before building the object sends non-object text, such as
            // an error message, to the parser with a null object.
            obj = new JSONTokener(result).nextValue();
            // The payload arrives as a JSON string under "reply"
            if(obj instanceof JSONObject){
                jsonObj = new JSONObject(result);
                Object getObj=jsonObj.getString("reply");
                // A missing "reply" key throws inside getString and yields the error reply, while
                // the text "null" gives the parser a null object.
                if(getObj!=null && !getObj.equals("null")){
                    String jsonReply = jsonObj.getString("reply");
                    jsonObj = new JSONObject(jsonReply);
                }else{
                    jsonObj = null;
                }
            }else{
                jsonObj = null;
            }
            getOpenAuthsreply = getOpenAuthsParser.getOpenBatchReply(jsonObj, result);
        } catch (JSONException e) {
            // Both catch branches build the same error reply from the exception message.
            getOpenAuthsreply = getOpenBatchError(e.getMessage());
        } catch (Exception e) {
            getOpenAuthsreply = getOpenBatchError(e.getMessage());
        }
        return getOpenAuthsreply;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public void startService(String url) {
        // Calling execute a second time on the same instance is rejected by AsyncTask.
        this.url = url;
        execute();
    }
}
