/*
 * Runs a transaction search on a worker thread and returns a SearchTransactionsReply to a callback
 * on the main thread. The request parameters are posted with the configured timeout, and the body,
 * or an exception message on failure, becomes the task result. That text is unwrapped from the
 * JSON string under "reply" and parsed by SearchTransactionsParser together with the raw text,
 * after which the callback is called, with null if parsing failed outright.
 */
package com.jaldator.library.reports.async;

import android.os.AsyncTask;

import com.jaldator.library.JaldaTor;
import com.jaldator.library.connection.HttpClientRequest;
import com.jaldator.library.reports.callback.SearchTransactionsCallback;
import com.jaldator.library.reports.parser.SearchTransactionsParser;
import com.jaldator.library.reports.searchtransactions.SearchTransactionsReply;
import com.jaldator.library.reports.searchtransactions.SearchTransactionsRequest;
import com.jaldator.library.utility.Utility;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SearchTransactionsAsync extends AsyncTask<Void, Void, String> {

    private String url;
    private SearchTransactionsCallback replyCallback;
    private SearchTransactionsRequest request;
    private int timeout;

    /**
     * url set here is only a default; startService replaces it before running.
     */
    public SearchTransactionsAsync(SearchTransactionsRequest request, String url, SearchTransactionsCallback replyCallback, int time) {
        this.url = url;
        this.replyCallback = replyCallback;
        this.request = request;
        this.timeout = time;
    }

    private String tag = "SearchTransactionsAsync";

    @Override
    protected String doInBackground(Void... params) {
        String response = null;
        HttpClientRequest httpClientRequest;
        try {
            httpClientRequest = new HttpClientRequest();
            // Any exception yields its message as the result, so the caller's callback sees a
            // parsed error rather than nothing.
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
     * Used by both catch blocks of getSearchTransactionsReplyObject so that a bad response still
     * produces a reply object.
     */
    public SearchTransactionsReply getSearchTransactionsError(String msg) throws Exception {
        SearchTransactionsParser searchTransactionsParser = new SearchTransactionsParser();
        return searchTransactionsParser.getSearchTransactionsReply(null, msg);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        SearchTransactionsReply getOpenAuthsreply = null;
        // A null result, for example from an exception without a message, skips parsing, and the
        // callback receives null.
        if (result != null) {
            try {
                getOpenAuthsreply = getSearchTransactionsReplyObject(result);
                // Only debug builds keep a copy of the posted parameters and the raw response on
                // the reply.
                if (JaldaTor.debug && Utility.addReqParamOnPostURL(request) != null) {
                    getOpenAuthsreply.setSentdata(Utility.addReqParamOnPostURL(request).toString());
                    getOpenAuthsreply.setRecvdata(result);
                }
            } catch (Exception e) {
                // Parsing failures are already turned into error replies, so this catch mainly
                // covers the debug setters; the reply built before them is kept.
                e.printStackTrace();
            }
        }
        // Invoked on every path, with a reply or null.
        replyCallback.getSearchTransactionsReply(getOpenAuthsreply);
    }

    private SearchTransactionsReply getSearchTransactionsReplyObject(String result)
                                                                                                    throws Exception {
        SearchTransactionsParser searchTransactionsParser = new SearchTransactionsParser();
        SearchTransactionsReply getOpenAuthsreply;
        try {
            Object obj;
            JSONObject jsonObj;
            // Only the first JSON value is read; if it is not an object, nothing is unwrapped, and
            // the parser gets a null object plus the raw text.
            obj = new JSONTokener(result).nextValue();
            // The payload arrives as a JSON string under "reply"
            if(obj instanceof JSONObject){
                jsonObj = new JSONObject(result);
                Object getObj=jsonObj.getString("reply");
                // getString throws on a missing "reply", which becomes an error reply; the text
                // "null" means no payload object.
                if(getObj!=null && !getObj.equals("null")){
                    String jsonReply = jsonObj.getString("reply");
                    // For example, {"reply":"{\"n\":2}"} becomes the object {"n":2}, and invalid
                    // inner JSON throws into the catch below.
                    jsonObj = new JSONObject(jsonReply);
                }else{
                    jsonObj = null;
                }
            }else{
                jsonObj = null;
            }
            // The parser receives both the unwrapped object, which may be null, and the untouched
            // result.
            getOpenAuthsreply = searchTransactionsParser.getSearchTransactionsReply(jsonObj, result);
        } catch (JSONException e) {
            getOpenAuthsreply = getSearchTransactionsError(e.getMessage());
        } catch (Exception e) {
            getOpenAuthsreply = getSearchTransactionsError(e.getMessage());
        }
        return getOpenAuthsreply;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public void startService(String url) {
        // The url is set before execute, and AsyncTask refuses a second execute on the same
        // instance.
        this.url = url;
        execute();
    }
}
