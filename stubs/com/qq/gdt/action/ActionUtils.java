/*
 * Stand-in for the GDT SDK's ActionUtils (not the real SDK): each call builds its action from the
 * values given and hands it to the GDTAction stand-in.
 */
package com.qq.gdt.action;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionUtils {

    public static void onRegister(String method, boolean success) {
        GDTAction.logAction("REGISTER", action("method", method, "success", success));
    }

    public static void onLogin(String method, boolean success) {
        GDTAction.logAction("LOGIN", action("method", method, "success", success));
    }

    public static void onCheckout(String type, String name, String id, int num, boolean isVirtual, String virtualType, String currency, boolean success) {
        GDTAction.logAction("CHECKOUT", action("type", type, "name", name, "id", id, "num", num, "is_virtual", isVirtual,
                "virtual_type", virtualType, "currency", currency, "success", success));
    }

    public static void onPurchase(String type, String name, String id, int num, String channel, String currency, int value, boolean success) {
        GDTAction.logAction("PURCHASE", action("type", type, "name", name, "id", id, "num", num, "channel", channel,
                "currency", currency, "value", value, "success", success));
    }

    private static JSONObject action(Object... namesAndValues) {
        JSONObject action = new JSONObject();
        try {
            for (int i = 0; i < namesAndValues.length; i += 2) {
                action.put((String) namesAndValues[i], namesAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return action;
    }
}
