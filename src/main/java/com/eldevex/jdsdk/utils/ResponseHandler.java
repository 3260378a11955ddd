package com.eldevex.jdsdk.utils;

import android.app.Activity;

import com.eldevex.jdsdk.activity.CoolProgressBarDialog;

import org.json.JSONObject;

public class ResponseHandler {

    /**
     * On the UI thread: closes the progress dialog and shows the server's message.
     */
    public static void handleError(final CoolProgressBarDialog dialog, final Activity activity, final JSONObject object) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                ToastUtils.show(activity, object.optString("message"));
            }
        });
    }
}
