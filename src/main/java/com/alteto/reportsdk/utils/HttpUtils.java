/*
 * Holds two helpers for the URL builders. get starts a new thread for each request and calls the
 * callback on that same thread, with the parsed JSONObject, or null after an I/O or JSON failure.
 * encode URL-encodes one query value. A callback that touches views must switch to the UI thread
 * itself.
 */
package com.alteto.reportsdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class HttpUtils {

    public interface Callback<T> {
        void onResponse(T response);
    }

    /**
     * GETs the url on a background thread and hands the parsed answer to the callback there; null
     * when the request or the parse failed.
     */
    public static void get(final String url, final Callback<JSONObject> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject response = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
                        // The "\\A" delimiter matches only at the start of the input, so next()
                        // returns the whole body as one token.
                        response = new JSONObject(scanner.useDelimiter("\\A").next());
                    }
                } catch (IOException | JSONException e) {
                    LogUtils.logInfo(HttpUtils.class, "request failed: " + e);
                }
                callback.onResponse(response);
            }
        }).start();
    }

    public static String encode(String value) {
        try {
            // null maps to an empty string, so a missing value yields "&name=" rather than
            // "&name=null".
            return value == null ? "" : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
