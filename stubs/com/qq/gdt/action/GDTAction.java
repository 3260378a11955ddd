/*
 * Stand-in for the GDT user-action SDK (not the real SDK, which no registry serves): it keeps the
 * context given to init and logs each action, with the Turing ids that TuringDIDAppender adds.
 */
package com.qq.gdt.action;

import android.content.Context;
import android.util.Log;

import com.qq.gdt.action.turingdid.TuringDIDAppender;

import org.json.JSONException;
import org.json.JSONObject;

public class GDTAction {

    static final String TAG = "GDTAction";
    private static Context context;

    public static void init(Context ctx, String userActionSetId, String appSecretKey) {
        context = ctx.getApplicationContext();
        Log.i(TAG, "init userActionSetId=" + userActionSetId);
    }

    public static void logAction(String actionType) {
        logAction(actionType, new JSONObject());
    }

    static void logAction(String actionType, JSONObject action) {
        try {
            action.put("action_type", actionType);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        TuringDIDAppender.appendTuringDID(action, context);
        Log.i(TAG, "logAction " + action);
    }
}
