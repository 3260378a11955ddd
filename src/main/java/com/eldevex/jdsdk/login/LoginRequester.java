/*
 * Both requests go through AccountLogin.send with register set, so a success also sets
 * LoginDialog.isRegist; no password is passed, so keep stores the server's or removes the stored
 * one.
 */
package com.eldevex.jdsdk.login;

import android.app.Activity;

import com.eldevex.jdsdk.activity.CoolProgressBarDialog;
import com.eldevex.jdsdk.listener.LoginCallback;

import static com.alteto.reportsdk.utils.HttpUtils.encode;

/**
 * The two logins that register a new account: one-click, and by a phone whose SMS code was checked.
 */
public class LoginRequester {

    public static void oneClickLogin(Activity activity, String gameId, String packageId, LoginCallback callback, CoolProgressBarDialog dialog) {
        String url = AccountLogin.USER_URL + "oneClickLogin&game_id=" + encode(gameId) + "&package_id=" + encode(packageId);
        // Nothing identifies the user in this request; the account comes from the server's answer.
        AccountLogin.send(activity, url, "oneClick", null, true, callback, dialog);
    }

    public static void phoneLogin(Activity activity, String phone, String gameId, String packageId, LoginCallback callback, CoolProgressBarDialog dialog) {
        String url = AccountLogin.USER_URL + "phoneLogin&phone=" + encode(phone) + "&game_id=" + encode(gameId) + "&package_id=" + encode(packageId);
        AccountLogin.send(activity, url, "phone", null, true, callback, dialog);
    }
}
