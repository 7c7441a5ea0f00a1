/*
 * Sends form-encoded POSTs and query-string GETs over HttpURLConnection. Both go through open,
 * which sets the timeouts, and both build their parameter string with encode. Only 2xx codes count
 * as success. Any IOException becomes a debug log and a false or null result, so callers never get
 * an exception from the network. Each call opens its own connection and disconnects it in finally,
 * so calls share no state.
 */
package com.galdelia.android;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Sends the SDK's requests to the tracking server.
 */
public class HttpClient {
    /**
     * Applied to the connect and to each read separately, so one call can block well past 15 s in
     * total.
     */
    private static final int TIMEOUT_MS = 15000;

    /**
     * POSTs the params form-encoded, with the extra headers set. Returns true on a 2xx answer.
     */
    public boolean send(String url, Map<String, String> params, Map<String, String> headers) {
        // Declared outside the try so that finally can disconnect even when opening, writing or
        // reading throws.
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // The header loop runs after this, so a caller's own Content-Type header replaces this
            // value.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // The body is written and the stream closed before getResponseCode, which is where the
            // answer is awaited.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(encode(params).getBytes("UTF-8"));
            }
            // A 4xx or 5xx answer gives false without its body being read.
            return isSuccess(connection.getResponseCode());
        } catch (IOException e) {
            Log.d("GaldeliaSDK", "POST " + url + " failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * GETs the url with the params as query string. Returns the body on a 2xx answer, else null.
     */
    public String get(String url, Map<String, String> params) {
        HttpURLConnection connection = null;
        try {
            // An empty map still appends "?", so the url ends in a bare question mark. A malformed
            // url throws MalformedURLException, an IOException, and so ends in null.
            connection = open(url + "?" + encode(params));
            // Callers can't tell an error status from a network failure: both give null.
            if (!isSuccess(connection.getResponseCode())) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // Decoded as UTF-8 whatever charset the server declares.
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            Log.d("GaldeliaSDK", "GET " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return connection;
    }

    /**
     * For example, 204 counts as success and 304 does not.
     */
    private static boolean isSuccess(int code) {
        return code >= 200 && code < 300;
    }

    /**
     * Joins the entries with '&' in the map's iteration order, URL-encoding keys and values as
     * UTF-8. For example, {a="x y", b=null} gives "a=x+y&b=", because a null value leaves only
     * "key=".
     */
    private static String encode(Map<String, String> params) throws IOException {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
            if (param.getValue() != null) {
                query.append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return query.toString();
    }
}
