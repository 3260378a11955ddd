/*
 * Stand-in for the GDT SDK's logger (not the real SDK).
 */
package com.qq.gdt.action.turingdid;

import android.util.Log;

public class Logger {

    public static void warn(String message) {
        Log.w("GDTAction", message);
    }

    public static void error(String message, Throwable e) {
        Log.e("GDTAction", message, e);
    }
}
