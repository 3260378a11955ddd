/*
 * Keeps one process-wide measure of logged-in time and, while reporting runs, sends the elapsed
 * seconds as an "online" LoginReport every five minutes from the main looper. startTiming and
 * stopTiming only set or clear the start mark. startReporting posts a Runnable that reposts itself
 * and reads that mark each time it fires, so timing and reporting are switched on and off
 * separately.
 */
package com.eldevex.jdsdk.utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.eldevex.jdsdk.report.LoginReport;

import org.json.JSONObject;

/**
 * Measures the logged-in time since startTiming, and while reporting sends it to the server every
 * REPORT_INTERVAL on the main looper.
 */
public class OnlineTimeManager {

    /**
     * 5 × 60 × 1000 = 300,000 ms between reports.
     */
    static final long REPORT_INTERVAL = 5 * 60 * 1000L;
    private static OnlineTimeManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** elapsedRealtime at startTiming, or -1 when not timing */
    private long startTime = -1;
    private Runnable reporter;

    public static synchronized OnlineTimeManager getInstance() {
        if (instance == null) {
            instance = new OnlineTimeManager();
        }
        return instance;
    }

    public void startTiming(Activity activity, JSONObject loginJson) {
        startTime = SystemClock.elapsedRealtime();
    }

    public void stopTiming() {
        startTime = -1;
    }

    public void startReporting(final Activity activity, JSONObject loginJson) {
        // Cancels any earlier reporter first, so calling this twice never leaves two chains of
        // reports posting.
        stopReporting();
        // org.json's optString yields an empty string for a missing key, and a missing result
        // object also gives an empty id here.
        final String gameUserId = loginJson.optJSONObject("result") == null ? "" : loginJson.optJSONObject("result").optString("gameuserid");
        reporter = new Runnable() {
            @Override
            public void run() {
                // While not timing (startTime is -1) nothing is sent, but the runnable still
                // reposts itself; only stopReporting ends the chain.
                if (startTime >= 0) {
                    // elapsedRealtime is in milliseconds, so for example 301,500 ms since
                    // startTiming gives 301 seconds by integer division.
                    long seconds = (SystemClock.elapsedRealtime() - startTime) / 1000;
                    LoginReport.send(activity, "online", "&gameuserid=" + gameUserId + "&online_time=" + seconds);
                }
                handler.postDelayed(this, REPORT_INTERVAL);
            }
        };
        handler.postDelayed(reporter, REPORT_INTERVAL);
    }

    public void stopReporting() {
        if (reporter != null) {
            handler.removeCallbacks(reporter);
            reporter = null;
        }
    }
}
