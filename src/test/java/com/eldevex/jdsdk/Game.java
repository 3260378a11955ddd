/*
 * Drives the SDK the way a game would. Each Game builds a fresh plain Activity, calls JDSDK.init
 * and waits for its result. Its helpers open the login dialog, type into and click views by
 * resource name, and wait for background requests to finish. A single StandInServer is started on
 * first use and shared through the static server field by every Game in the process. Tests also
 * query that field for the requests it recorded, the SMS texts it sent and its last captcha.
 */
package com.eldevex.jdsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.eldevex.jdsdk.activity.LoginDialog;
import com.eldevex.jdsdk.utils.ResourceUtils;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host: a plain Activity that plays the game and calls JDSDK, against the stand-in server.
 */
class Game {

    /**
     * Static, so the server and what it recorded outlive each test; tests therefore count requests
     * before acting or read only the latest one.
     */
    static StandInServer server;
    final Activity activity;
    JSONObject initResult;
    JSONObject loginResult;

    Game() {
        if (server == null) {
            server = StandInServer.start(0);
        }
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JDSDK.init(activity, r -> initResult = r);
        await(() -> initResult != null);
    }

    /** Idles the main looper until the condition holds, while background requests run. */
    static void await(BooleanSupplier condition) {
        // Polls every 20 ms and fails on the 501st unmet check (about ten seconds of sleeping).
        // Each round runs the tasks posted to the main looper, so callbacks that background
        // threads post can land.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 500) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Builds the activity that the SDK started last. */
    static <T extends Activity> T opened(Class<T> type) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // The start can come only after background work, so this waits until one is recorded.
        // getNextStartedActivity then consumes it, so the next call sees the following start.
        await(() -> application.peekNextStartedActivity() != null);
        Intent intent = application.getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Robolectric records started intents without launching them, so the test builds the
        // activity itself from the captured intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <V extends View> V view(Activity activity, String id) {
        return activity.findViewById(ResourceUtils.getId(activity, id));
    }

    static void type(Activity activity, String id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    static void click(Activity activity, String id) {
        view(activity, id).performClick();
    }

    static String code(String sms) {
        // Extracts the digits that follow the code phrase in the SMS; for example, the phrase
        // followed by 4821 gives "4821", and a text without the phrase gives null.
        Matcher m = Pattern.compile("验证码是(\\d+)").matcher(sms);
        return m.find() ? m.group(1) : null;
    }

    LoginDialog openLogin() {
        // Cleared first, so callers that await loginResult wait for this login's callback and not
        // an earlier one.
        loginResult = null;
        JDSDK.Login(r -> loginResult = r);
        return opened(LoginDialog.class);
    }

    /** Registers a new account with one click. */
    JSONObject oneClick() {
        // Waits for the login callback, which arrives after the registration request returns.
        click(openLogin(), "jd_tv_one_click_registration");
        await(() -> loginResult != null);
        return loginResult;
    }

    /** Registers (or logs in) by phone through the registration view. */
    JSONObject phoneLogin(String phone) {
        LoginDialog dialog = openLogin();
        // If the account-login view is showing, the register link is tapped first to reach the
        // phone-registration view.
        if (view(dialog, "jd_login").getVisibility() == View.VISIBLE) {
            click(dialog, "jd_tv_account_number_register");
        }
        requestSmsCode(dialog, phone);
        // The code button is disabled while its countdown runs, which marks the request as
        // accepted before the code is read from the server.
        await(() -> !view(dialog, "jd_bt_find_msgCode").isEnabled());
        type(dialog, "jd_et_msg_code", code(server.lastSms(phone)));
        click(dialog, "jd_bt_phone_register");
        await(() -> loginResult != null);
        return loginResult;
    }

    /** Asks for an SMS code in the registration view. */
    static void requestSmsCode(LoginDialog dialog, String phone) {
        type(dialog, "et_register_phone", phone);
        click(dialog, "jd_bt_find_msgCode");
        await(() -> server.lastSms(phone) != null);
    }

    static String newPhone() {
        // Always 13 followed by nine zero-padded digits, which is 11 digits and passes
        // Validator.isPhoneNumber; for example, a random 0.000123456 × 1e9 = 123456 pads to
        // 000123456 and gives 13000123456.
        return "13" + String.format("%09d", (long) (Math.random() * 1e9));
    }
}
