/*
 * Reports game events as GET query strings that all share the key, channel and package name.
 * initReport has to run first, since it stores the key and channel in static fields that every
 * later call reads; before that, both go out empty, because encode turns null into "". Each public
 * method builds only its own "&name=value" pairs and passes them to send. send adds the shared
 * pairs and hands the url to HttpUtils.get, which runs on its own thread.
 */
package com.alteto.reportsdk.sdk;

import android.app.Activity;

import com.alteto.reportsdk.utils.HttpUtils;
import com.alteto.reportsdk.utils.LogUtils;

import org.json.JSONObject;

/**
 * Classic statistics: each report goes to the statistics server with the app key and channel that
 * initReport was given; the answer is logged by ReportCallback.
 */
public class HodoTrack {

    private static final String REPORT_URL = "http://api.stat.example/index.php?r=track/";
    private static String appKey;
    private static String channelId;

    public static void initReport(Activity activity, String appKey, String channelId) {
        HodoTrack.appKey = appKey;
        HodoTrack.channelId = channelId;
        send(activity, "init", "");
    }

    public static void registerReport(Activity activity, String gameUserId) {
        send(activity, "register", "&gameuserid=" + HttpUtils.encode(gameUserId));
    }

    public static void loginReport(Activity activity, String gameUserId) {
        send(activity, "login", "&gameuserid=" + HttpUtils.encode(gameUserId));
    }

    public static void startpayReport(Activity activity, String amount, String orderNo, String gameUserId) {
        send(activity, "startpay", payParams(amount, orderNo, gameUserId));
    }

    public static void paymentReport(Activity activity, String amount, String orderNo, String gameUserId) {
        send(activity, "payment", payParams(amount, orderNo, gameUserId));
    }

    private static String payParams(String amount, String orderNo, String gameUserId) {
        // Every value is URL-encoded, so an order number "A&1" becomes "A%261" and cannot split
        // into an extra parameter; a null value is sent as an empty one.
        return "&amount=" + HttpUtils.encode(amount) + "&order_no=" + HttpUtils.encode(orderNo) + "&gameuserid=" + HttpUtils.encode(gameUserId);
    }

    private static void send(Activity activity, String event, String params) {
        // The event name is appended raw after the route, while params must already begin with "&"
        // and be encoded.
        String url = REPORT_URL + event + "&appkey=" + HttpUtils.encode(appKey) + "&channel=" + HttpUtils.encode(channelId)
                + "&package=" + HttpUtils.encode(activity.getPackageName()) + params;
        LogUtils.logInfo(HodoTrack.class, "report " + event);
        HttpUtils.get(url, new ReportCallback());
    }

    //请求回调
    private static final class ReportCallback implements HttpUtils.Callback<JSONObject> {
        @Override
        public void onResponse(final JSONObject jsonObject) {
            // A null response is logged as "null", without throwing.
            LogUtils.logInfo(HodoTrack.class, "请求返回的数据：" + jsonObject);
        }
    }
}
