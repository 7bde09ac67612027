/*
 * Fetches transaction details on a worker thread and reports a GetTransactionDetailsReply to a
 * callback on the main thread. doInBackground posts the request parameters with the configured
 * timeout and returns the response body, or an exception message instead. onPostExecute unwraps
 * the inner JSON carried as a string under "reply", gives it with the raw text to
 * GetTransactionDetailsParser, and calls the callback even when no reply could be built.
 */
package com.jaldator.library.reports.async;

import android.os.AsyncTask;

import com.jaldator.library.JaldaTor;
import com.jaldator.library.connection.HttpClientRequest;
import com.jaldator.library.reports.callback.GetTransactionDetailsCallback;
import com.jaldator.library.reports.gettransactiondetails.GetTransactionDetailsReply;
import com.jaldator.library.reports.gettransactiondetails.GetTransactionDetailsRequest;
import com.jaldator.library.reports.parser.GetTransactionDetailsParser;
import com.jaldator.library.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetTransactionDetailsAsync extends AsyncTask<Void, Void, String> {

    private String url;
    private GetTransactionDetailsCallback replyCallback;
    private GetTransactionDetailsRequest request;
    private int timeout;

    /**
     * The url may be overwritten by startService; timeout is only forwarded to
     * getHttpPostResponse.
     */
    public GetTransactionDetailsAsync(GetTransactionDetailsRequest request, String url, GetTransactionDetailsCallback replyCallback, int time) {
        this.url = url;
        this.replyCallback = replyCallback;
        this.request = request;
        this.timeout = time;
    }

    private String tag = "GetTransactionDetailsAsync";

    @Override
    protected String doInBackground(Void... params) {
        String response = null;
        HttpClientRequest httpClientRequest;
        try {
            httpClientRequest = new HttpClientRequest();
            // Parameters are built from the request at send time, so changes to the request before
            // execution are included.
            response = httpClientRequest.getHttpPostResponse(url, Utility.addReqParamOnPostURL(request), timeout);
        } catch (NullPointerException e) {
            e.printStackTrace();
            // Turning failures into the returned string means network errors reach the parser as
            // text instead of ending the task.
            response = e.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            response = e.getMessage();
        }
        return response;
    }

    /**
     * The parser receives a null object and the error message as raw text, so the reply carries
     * the message.
     */
    public GetTransactionDetailsReply getTransactionDetailsError(String msg) throws Exception {
        GetTransactionDetailsParser getTransactionDetailsParser = new GetTransactionDetailsParser();
        return getTransactionDetailsParser.getTransactionDetailsReply(null, msg);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        GetTransactionDetailsReply getOpenAuthsreply = null;
        // A null result cannot be parsed; the reply stays null and is still passed to the
        // callback.
        if (result != null) {
            try {
                getOpenAuthsreply = getTransactionDetailsreplyObject(result);
                // Sent and received data are stored on the reply only while JaldaTor.debug is on.
                if (JaldaTor.debug && Utility.addReqParamOnPostURL(request) != null) {
                    getOpenAuthsreply.setSentdata(Utility.addReqParamOnPostURL(request).toString());
                    getOpenAuthsreply.setRecvdata(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        replyCallback.getTransactionDetailsReply(getOpenAuthsreply);
    }

    private GetTransactionDetailsReply getTransactionDetailsreplyObject(String result)
            throws Exception {
        GetTransactionDetailsParser getTransactionDetailsParser = new GetTransactionDetailsParser();
        GetTransactionDetailsReply getOpenAuthsreply;
        try {
            Object obj;
            JSONObject jsonObj;
            // For example, text that does not begin with an object skips unwrapping, and the
            // parser sees null plus that text.
            obj = new JSONTokener(result).nextValue();
            // The payload arrives as a JSON string under "reply"
            if(obj instanceof JSONObject){
                jsonObj = new JSONObject(result);
                Object getObj=jsonObj.getString("reply");
                // A "reply" equal to the text "null" is treated like no payload; a missing key
                // throws and yields the error reply.
                if(getObj!=null && !getObj.equals("null")){
                    String jsonReply = jsonObj.getString("reply");
                    // A string that is not valid JSON throws here, and the catch below builds the
                    // error reply from its message.
                    jsonObj = new JSONObject(jsonReply);
                }else{
                    jsonObj = null;
                }
            }else{
                jsonObj = null;
            }
            // The raw result goes to the parser whichever branch set the object.
            getOpenAuthsreply = getTransactionDetailsParser.getTransactionDetailsReply(jsonObj, result);
        } catch (JSONException e) {
            getOpenAuthsreply = getTransactionDetailsError(e.getMessage());
        } catch (Exception e) {
            getOpenAuthsreply = getTransactionDetailsError(e.getMessage());
        }
        return getOpenAuthsreply;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public void startService(String url) {
        // Starting this way replaces the constructor's url; an instance can be executed only once.
        this.url = url;
        execute();
    }
}
