package com.eldevex.jdsdk.utils;

import com.alteto.reportsdk.utils.LogUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class RemoteRequest {

    public interface ResultCallback {
        void onResult(String result);
    }

    /**
     * Sends a GET on a background thread and hands the body to the callback on that thread. A
     * failed request is only logged: the callback is not called.
     */
    public static void get(final String url, final ResultCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onResult(read(url));
                } catch (IOException e) {
                    LogUtils.logInfo(RemoteRequest.class, "request failed: " + e);
                }
            }
        }).start();
    }

    static String read(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8")) {
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        } finally {
            connection.disconnect();
        }
    }
}
