/*
 * Starts the login UI. It stores the game's callback in LoginDialog, reloads the saved account
 * names from the comma-separated preference into LoginDialog.listUsername, and launches
 * LoginDialog.
 */
package com.eldevex.jdsdk.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.eldevex.jdsdk.activity.LoginDialog;
import com.eldevex.jdsdk.listener.LoginCallback;
import com.eldevex.jdsdk.utils.PreferenceHelper;

import java.util.Arrays;

public class LoginManager {

    /**
     * Opens LoginDialog with the accounts saved on this device; when there is one, the account
     * view opens first.
     */
    public static void login(Activity activity, LoginCallback callback) {
        LoginDialog.mLoginListener = callback;
        LoginDialog.listUsername.clear();
        String saved = PreferenceHelper.getInstance(activity).getString(AccountLogin.SAVED_USERNAMES);
        if (!TextUtils.isEmpty(saved)) {
            LoginDialog.listUsername.addAll(Arrays.asList(saved.split(",")));
        }
        Intent intent = new Intent(activity, LoginDialog.class);
        if (!LoginDialog.listUsername.isEmpty()) {
            // The extra is set only when accounts are saved; otherwise it is left out and
            // LoginDialog uses its own default.
            intent.putExtra("isLogin", false);
        }
        activity.startActivity(intent);
    }
}
