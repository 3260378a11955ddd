/*
 * Pairs one asynchronous init answer with a listener that may be registered before or after that
 * answer. init saves kf and kf_phone to preferences on code 1 and passes any parsed answer to
 * deliver. sdkInt passes only the listener. deliver is synchronized on the class and keeps
 * whichever half it gets. Once both halves are there, it posts the callback to the UI thread of
 * the activity given to init.
 */
package com.eldevex.jdsdk.activity;

import android.app.Activity;

import com.alteto.reportsdk.utils.HttpUtils;
import com.alteto.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.listener.SDKListener;
import com.eldevex.jdsdk.utils.MetaDataUtils;
import com.eldevex.jdsdk.utils.PreferenceHelper;
import com.eldevex.jdsdk.utils.RemoteRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the SDK init request and hands its result to the game's listener once both are there.
 */
public class Initialize {

    private static Activity mActivity;
    private static JSONObject initResult;
    private static SDKListener mListener;

    public static void init(final Activity activity) {
        mActivity = activity;
        // Cleared so that a repeated init cannot hand the previous call's answer to a listener
        // registered now.
        initResult = null;
        String url = "http://api.sdk.example/index.php?r=sdk/init&game_id=" + HttpUtils.encode(MetaDataUtils.getValue(activity, "JDAppId"))
                + "&package_id=" + HttpUtils.encode(MetaDataUtils.getValue(activity, "JDChannelId"));
        RemoteRequest.get(url, new RemoteRequest.ResultCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // A code other than 1 still reaches the listener; only the saved support
                    // fields depend on success.
                    if (object.getInt("code") == 1) {
                        JSONObject service = object.getJSONObject("result");
                        PreferenceHelper.getInstance(activity).putString("kf", service.optString("kf"));
                        PreferenceHelper.getInstance(activity).putString("kf_phone", service.optString("kf_phone"));
                    }
                    deliver(object, null);
                } catch (JSONException e) {
                    LogUtils.logInfo(Initialize.class, "init result unreadable: " + result);
                }
            }
        });
    }

    public static void sdkInt(SDKListener listener) {
        deliver(null, listener);
    }

    private static synchronized void deliver(JSONObject result, SDKListener listener) {
        if (result != null) {
            initResult = result;
        }
        if (listener != null) {
            mListener = listener;
        }
        // The listener is cleared before the callback is posted, so each registration fires once.
        // The result stays, so a later sdkInt gets the same answer at once.
        if (initResult != null && mListener != null) {
            final SDKListener target = mListener;
            final JSONObject object = initResult;
            mListener = null;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    target.onComplete(object);
                }
            });
        }
    }
}
