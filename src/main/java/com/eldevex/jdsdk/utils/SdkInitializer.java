package com.eldevex.jdsdk.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.Window;

public class SdkInitializer {

    /**
     * Prepares an SDK window before its layout is set: no title, and the orientation that the
     * meta-data SDKScreenOrientation names ("landscape" or "portrait").
     */
    public static void init(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        String orientation = MetaDataUtils.getValue(activity, "SDKScreenOrientation");
        if ("landscape".equals(orientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if ("portrait".equals(orientation)) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }
}
