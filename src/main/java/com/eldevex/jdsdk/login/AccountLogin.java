/*
 * Sends login requests and keeps the account on success. login and tokenLogin only build their url
 * and method type; send, which LoginRequester also calls, parses the answer and passes errors to
 * ResponseHandler. On code 1 it first stores the account through keep, then, on the UI thread,
 * sets LoginDialog's flags, closes the dialog and the activity and calls the callback.
 * LoginDialog.listUsername is shared: LoginManager loads it and keep appends to it.
 */
package com.eldevex.jdsdk.login;

import android.app.Activity;
import android.text.TextUtils;

import com.alteto.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.activity.CoolProgressBarDialog;
import com.eldevex.jdsdk.activity.LoginDialog;
import com.eldevex.jdsdk.listener.LoginCallback;
import com.eldevex.jdsdk.utils.PreferenceHelper;
import com.eldevex.jdsdk.utils.RemoteRequest;
import com.eldevex.jdsdk.utils.ResponseHandler;

import org.json.JSONException;
import org.json.JSONObject;

import static com.alteto.reportsdk.utils.HttpUtils.encode;

public class AccountLogin {

    static final String USER_URL = "https://api.sdk.example/index.php?r=user/";
    /** comma separated accounts that logged in on this device */
    static final String SAVED_USERNAMES = "usernames";

    /**
     * @param keepPassword whether the password is kept, so the account view fills it in next time
     */
    public static void login(Activity activity, String username, String password, String gameId, String packageId,
                             LoginCallback callback, CoolProgressBarDialog dialog, boolean keepPassword) {
        String url = USER_URL + "login&username=" + encode(username) + "&password=" + encode(password)
                + "&game_id=" + encode(gameId) + "&package_id=" + encode(packageId);
        // With keepPassword false, null is passed, and keep then stores the password from the
        // server's answer or removes the stored one.
        send(activity, url, "account", keepPassword ? password : null, false, callback, dialog);
    }

    public static void tokenLogin(Activity activity, String token, LoginCallback callback, CoolProgressBarDialog dialog) {
        send(activity, USER_URL + "tokenLogin&access_token=" + encode(token), "token", null, false, callback, dialog);
    }

    /**
     * Sends a login request. On code 1 the account is kept, the dialog and LoginDialog close and
     * the callback gets the server's JSON; otherwise the server's message shows.
     *
     * @param password the password to keep, or null to keep the one the server returns, if any
     */
    static void send(final Activity activity, String url, final String methodType, final String password,
                     final boolean register, final LoginCallback callback, final CoolProgressBarDialog dialog) {
        RemoteRequest.get(url, new RemoteRequest.ResultCallback() {
            @Override
            public void onResult(String result) {
                try {
                    final JSONObject object = new JSONObject(result);
                    if (object.getInt("code") != 1) {
                        ResponseHandler.handleError(dialog, activity, object);
                        return;
                    }
                    JSONObject account = object.getJSONObject("result");
                    // An account login with keepPassword true stores the typed password; a
                    // one-click login stores the answer's "password" field when present, and
                    // otherwise the key is removed.
                    keep(activity, account, methodType, password != null ? password : account.optString("password", null));
                    // The account is saved before the UI work, so the token is already stored when
                    // the callback runs.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoginDialog.isLogin = true;
                            if (register) {
                                LoginDialog.isRegist = true;
                            }
                            dialog.dismiss();
                            activity.finish();
                            callback.onLoginResult(object);
                        }
                    });
                } catch (JSONException e) {
                    // A code-1 answer without result, username or access_token throws before
                    // anything is stored, so only this log line follows and the dialog stays open.
                    LogUtils.logInfo(AccountLogin.class, "login result unreadable: " + e);
                }
            }
        });
    }

    private static void keep(Activity activity, JSONObject account, String methodType, String password) throws JSONException {
        PreferenceHelper preferences = PreferenceHelper.getInstance(activity);
        String username = account.getString("username");
        preferences.putString("token", account.getString("access_token"));
        preferences.putString("username", username);
        preferences.putString("methodType", methodType);
        if (password == null) {
            preferences.remove("password");
        } else {
            preferences.putString("password", password);
        }
        // Names are matched exactly. A new name is appended and the whole list rewritten, so [a,
        // b] plus c stores "a,b,c".
        if (!LoginDialog.listUsername.contains(username)) {
            LoginDialog.listUsername.add(username);
            preferences.putString(SAVED_USERNAMES, TextUtils.join(",", LoginDialog.listUsername));
        }
    }
}
