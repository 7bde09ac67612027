/*
 * Posts an open-auths report request on a worker thread and hands the parsed reply to a callback
 * on the main thread. doInBackground returns the raw response text, or an exception message in its
 * place. onPostExecute turns that text into a GetOpenAuthsReply through getOpenAuthsReplyObject
 * and always calls the callback, with null when there is nothing to parse.
 */
package com.jaldator.library.reports.async;

import android.os.AsyncTask;

import com.jaldator.library.JaldaTor;
import com.jaldator.library.connection.HttpClientRequest;
import com.jaldator.library.reports.callback.GetOpenAuthsCallback;
import com.jaldator.library.reports.getopenauths.GetOpenAuthsReply;
import com.jaldator.library.reports.getopenauths.GetOpenAuthsRequest;
import com.jaldator.library.reports.parser.GetOpenAuthsParser;
import com.jaldator.library.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GetOpenAuthsAsync extends AsyncTask<Void, Void, String> {

    private String url;
    private GetOpenAuthsCallback replyCallback;
    private GetOpenAuthsRequest request;
    private int timeout;

    /**
     * If the task is started through startService, the url passed here is replaced; timeout is
     * passed unchanged to getHttpPostResponse.
     */
    public GetOpenAuthsAsync(GetOpenAuthsRequest request, String url, GetOpenAuthsCallback replyCallback, int time) {
        this.url = url;
        this.replyCallback = replyCallback;
        this.request = request;
        this.timeout = time;
    }

    private String tag = "GetOpenAuthsAsync";

    @Override
    protected String doInBackground(Void... params) {
        String response = null;
        HttpClientRequest httpClientRequest;
        try {
            httpClientRequest = new HttpClientRequest();
            // Any exception's message becomes the result, so onPostExecute parses it like a server
            // body; a null message makes the result null, and the callback then receives null.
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
     * Builds a reply with no JSON object and the message as its raw text; used when the response
     * cannot be unwrapped.
     */
    public GetOpenAuthsReply getOpenAuthsError(String msg) throws Exception {
        GetOpenAuthsParser getOpenAuthsParser = new GetOpenAuthsParser();
        return getOpenAuthsParser.getOpenAuthReply(null, msg);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        GetOpenAuthsReply getOpenAuthsreply = null;
        if (result != null) {
            try {
                getOpenAuthsreply = getOpenAuthsReplyObject(result);
                // Only in debug mode are the posted parameters and the raw response copied onto
                // the reply.
                if (JaldaTor.debug && Utility.addReqParamOnPostURL(request) != null) {
                    getOpenAuthsreply.setSentdata(Utility.addReqParamOnPostURL(request).toString());
                    getOpenAuthsreply.setRecvdata(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        replyCallback.getOpenAuthsReply(getOpenAuthsreply);
    }

    private GetOpenAuthsReply getOpenAuthsReplyObject(String result)
            throws Exception {
        GetOpenAuthsParser getOpenAuthsParser = new GetOpenAuthsParser();
        GetOpenAuthsReply getOpenAuthsreply;
        try {
            Object obj;
            JSONObject jsonObj;
            // nextValue reads only the first JSON value, so text that does not start with an
            // object skips unwrapping and reaches the parser as a null object plus the raw text.
            obj = new JSONTokener(result).nextValue();
            // The payload arrives as a JSON string under "reply"
            if(obj instanceof JSONObject){
                jsonObj = new JSONObject(result);
                // getString throws when "reply" is absent, which ends in the error reply; a
                // "reply" that reads as the text "null" also gives the parser a null object.
                Object getObj=jsonObj.getString("reply");
                if(getObj!=null && !getObj.equals("null")){
                    String jsonReply = jsonObj.getString("reply");
                    // For example, {"reply":"{\"a\":1}"} unwraps to the object {"a":1}.
                    jsonObj = new JSONObject(jsonReply);
                }else{
                    jsonObj = null;
                }
            }else{
                jsonObj = null;
            }
            getOpenAuthsreply = getOpenAuthsParser.getOpenAuthReply(jsonObj, result);
        } catch (JSONException e) {
            getOpenAuthsreply = getOpenAuthsError(e.getMessage());
        } catch (Exception e) {
            getOpenAuthsreply = getOpenAuthsError(e.getMessage());
        }
        return getOpenAuthsreply;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public void startService(String url) {
        // AsyncTask allows execute only once per instance, so each object runs a single request.
        this.url = url;
        execute();
    }
}
