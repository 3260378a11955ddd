package com.alteto.reportsdk.utils;

import android.util.Log;

public class LogUtils {

    /**
     * Logs under the class's simple name; a null message is logged as "null".
     */
    public static void logInfo(Class<?> cls, String message) {
        Log.i(cls.getSimpleName(), String.valueOf(message));
    }
}
