/*
 * Sends one blocking request: the parameter map is encoded into a form body and POSTed over
 * HttpURLConnection. The response body is then read whole into memory and returned as text, so an
 * error status still gives the caller the gateway's text to parse.
 */
package com.jaldator.library.connection;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The gateway's transport: an HTTP form POST.
 */
public class HttpClientRequest {
    /**
     * POSTs the parameters form-encoded and returns the response body, whatever its status;
     * timeout is in milliseconds, for the connection and for the answer each.
     */
    public String getHttpPostResponse(String url, Map<String, String> params, int timeout) throws Exception {
        StringBuilder form = new StringBuilder();
        // Each key and value is URL-encoded in UTF-8, and pairs are joined with '&' after the
        // first. For example, {a=1, b="x y"} becomes "a=1&b=x+y". A null key or value makes
        // URLEncoder throw.
        for (Map.Entry<String, String> param : params.entrySet())
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
                .append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            // Statuses below 400 are read from the input stream, others from the error stream. The
            // error stream can be null, in which case the loop below is skipped and an empty
            // string is returned.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reading stops when read returns -1 at the end of the stream.
            for (int n; in != null && (n = in.read(buffer)) > 0; )
                body.write(buffer, 0, n);
            return body.toString("UTF-8");
        } finally {
            // The connection is released in finally, so a timeout or read failure does not leave
            // it open.
            connection.disconnect();
        }
    }
}
