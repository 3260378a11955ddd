/*
 * Tests the login dialog's flows against the server that Game shares: init and the
 * customer-service view, phone registration and token login, a wrong SMS code and its countdown,
 * the image captcha, a failed request, one-click registration, the input checks and saved-account
 * drop-down of account login, and password recovery. Each test builds its own Game and drives
 * views by resource name. Assertions read both the UI (views, toasts, logs, clipboard, started
 * intents) and the requests the server recorded per route, whose parameters arrive as string maps.
 */
package com.eldevex.jdsdk;

import android.Manifest;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.eldevex.jdsdk.activity.LoginDialog;
import com.eldevex.jdsdk.utils.ResourceUtils;

import org.json.JSONObject;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static com.eldevex.jdsdk.Game.await;
import static com.eldevex.jdsdk.Game.click;
import static com.eldevex.jdsdk.Game.code;
import static com.eldevex.jdsdk.Game.server;
import static com.eldevex.jdsdk.Game.type;
import static com.eldevex.jdsdk.Game.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Returns the newest recorded request for a route; if the route was never called, the get on
     * an empty list throws and fails the test.
     */
    static Map<String, String> last(String route) {
        List<Map<String, String>> requests = server.requests(route);
        return requests.get(requests.size() - 1);
    }

    @Test
    public void initHandsTheResultOnAndTheServiceViewShowsWhatItKept() throws Exception {
        Game game = new Game();
        // Init must succeed with code 1, and both the SDK init and tracking init requests must
        // carry the configured ids.
        assertEquals(1, game.initResult.getInt("code"));
        assertEquals("10001", last("sdk/init").get("game_id"));
        assertEquals("report-sample-key", last("track/init").get("appkey"));

        LoginDialog dialog = game.openLogin();
        click(dialog, "jd_tv_contact_customer_service");
        // The service panel must show the kf value from the init result, so the dialog has to fill
        // it from what init kept.
        assertEquals(View.VISIBLE, view(dialog, "jd_servie").getVisibility());
        String kf = game.initResult.getJSONObject("result").getString("kf");
        assertEquals(kf, ((TextView) view(dialog, "jd_tv_qq")).getText().toString());
        assertEquals("当前版本号：3.0.0", ((TextView) view(dialog, "jd_version_number")).getText().toString());

        // Tapping jd_tv_qq is expected to put the same kf value on the clipboard as the first clip
        // item.
        click(dialog, "jd_tv_qq");
        ClipboardManager clipboard = dialog.getSystemService(ClipboardManager.class);
        assertEquals(kf, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The tap only asks for CALL_PHONE. The test grants it by calling
        // onRequestPermissionsResult with request code 100, and then expects an ACTION_CALL intent
        // to the kf_phone number from init.
        click(dialog, "jd_tv_service_telphone");
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(dialog).getLastRequestedPermission().requestedPermissions[0]);
        dialog.onRequestPermissionsResult(100, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(dialog).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + game.initResult.getJSONObject("result").getString("kf_phone"), call.getDataString());

        // Back from the service panel must return to the jd_regist view.
        click(dialog, "jd_tv_service_back");
        assertEquals(View.VISIBLE, view(dialog, "jd_regist").getVisibility());
    }

    @Test
    public void phoneRegistrationRegistersANewPhoneAndLogsAKnownOneInByToken() throws Exception {
        Game game = new Game();
        String phone = Game.newPhone();
        // A new phone must register (is_new 1), set both static LoginDialog flags, report the
        // registration with its gameuserid and add the float ball.
        JSONObject first = game.phoneLogin(phone);
        assertEquals(1, first.getJSONObject("result").getInt("is_new"));
        assertTrue(LoginDialog.isLogin && LoginDialog.isRegist);
        assertEquals(first.getJSONObject("result").getString("gameuserid"), last("track/register").get("gameuserid"));
        assertNotNull(game.activity.findViewById(android.R.id.content).findViewWithTag("jd_float_ball"));

        // The same phone again must reuse the account (is_new 0, same gameuserid), log in through
        // user/tokenLogin with the returned access_token and report that login.
        JSONObject again = game.phoneLogin(phone);
        assertEquals(0, again.getJSONObject("result").getInt("is_new"));
        assertEquals(first.getJSONObject("result").getString("gameuserid"), again.getJSONObject("result").getString("gameuserid"));
        assertEquals(again.getJSONObject("result").getString("access_token"), last("user/tokenLogin").get("access_token"));
        assertEquals(again.getJSONObject("result").getString("gameuserid"), last("track/login").get("gameuserid"));
        // The server tags each recorded request with _cleartext; "false" means the route was not
        // sent in clear text.
        for (String route : new String[]{"user/getphonekey", "user/checkphonekey", "user/tokenLogin"}) {
            assertEquals(route + " went in clear text", "false", last(route).get("_cleartext"));
        }
    }

    @Test
    public void aWrongSmsCodeShowsTheServersMessage() {
        Game game = new Game();
        LoginDialog dialog = game.openLogin();
        String phone = Game.newPhone();
        Game.requestSmsCode(dialog, phone);
        await(() -> !view(dialog, "jd_bt_find_msgCode").isEnabled());
        assertTrue(((Button) view(dialog, "jd_bt_find_msgCode")).getText().toString().matches("\\d+s"));
        // Picks a code that always differs from the sent one: 000000, or 111111 if the SMS code
        // happens to be 000000.
        type(dialog, "jd_et_msg_code", "000000".equals(code(server.lastSms(phone))) ? "111111" : "000000");
        click(dialog, "jd_bt_phone_register");
        // The server's error comes back as a toast, and no login result is delivered.
        await(() -> "短信验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(game.loginResult);

        // Advancing the main looper clock by 60 seconds is expected to finish the countdown and
        // enable the code button again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(view(dialog, "jd_bt_find_msgCode").isEnabled());
    }

    @Test
    public void aSecondCodeRequestAsksForTheImageCaptcha() {
        Game game = new Game();
        LoginDialog dialog = game.openLogin();
        String phone = Game.newPhone();
        Game.requestSmsCode(dialog, phone);
        // A second request for the same phone must switch to the captcha view (jd_user_register)
        // and hide jd_regist.
        click(dialog, "jd_bt_find_msgCode");
        await(() -> view(dialog, "jd_user_register").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(dialog, "jd_regist").getVisibility());
        await(() -> ((ImageView) view(dialog, "img_code")).getDrawable() != null);

        // Counts the gemkeys requests before tapping layout_getCode, so a refreshed captcha shows
        // up as one more request.
        int shown = server.requests("user/gemkeys").size();
        click(dialog, "layout_getCode");
        await(() -> server.requests("user/gemkeys").size() > shown);

        // A wrong captcha gets the server's error toast. The real one from lastCaptcha returns to
        // jd_regist, where the SMS code then completes the login.
        type(dialog, "et_img_code", "x");
        click(dialog, "jd_bt_submission_code");
        await(() -> "验证码错误！".equals(ShadowToast.getTextOfLatestToast()));

        type(dialog, "et_img_code", server.lastCaptcha());
        click(dialog, "jd_bt_submission_code");
        await(() -> view(dialog, "jd_regist").getVisibility() == View.VISIBLE);
        type(dialog, "jd_et_msg_code", code(server.lastSms(phone)));
        click(dialog, "jd_bt_phone_register");
        await(() -> game.loginResult != null);

        // jd_tv_code_back must hide the captcha view again.
        click(dialog, "jd_tv_code_back");
        assertEquals(View.GONE, view(dialog, "jd_user_register").getVisibility());
    }

    @Test
    public void aFailedRequestLeavesTheProgressDialogToTimeOut() {
        Game game = new Game();
        LoginDialog dialog = game.openLogin();
        // The port property is saved and restored in finally, so later tests in the same JVM reach
        // the server again.
        String port = System.getProperty("standin.port");
        System.setProperty("standin.port", "1");
        try {
            ShadowLog.clear();
            click(dialog, "jd_tv_one_click_registration");
            // With the port set to 1, the one-click request is expected to fail. RemoteRequest
            // only logs a failure and never calls back, so the test waits for that log line.
            await(() -> ShadowLog.getLogsForTag("RemoteRequest").stream().anyMatch(l -> l.msg.startsWith("request failed")));
        } finally {
            System.setProperty("standin.port", port);
        }
        // With no callback, the progress dialog stays up until its own timeout. Idling 30 seconds
        // must close it, show the timeout toast and still leave loginResult null.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse(progress.isShowing());
        assertEquals("连接超时,请检查下网络!", ShadowToast.getTextOfLatestToast());
        assertNull(game.loginResult);
    }

    @Test
    public void oneClickRegistrationLogsInAndReportsTheRegistration() throws Exception {
        Game game = new Game();
        ShadowLog.clear();
        // Counted beforehand, so exactly one new track/register request proves the registration
        // was reported once.
        int registered = server.requests("track/register").size();
        JSONObject login = game.oneClick();
        assertEquals(1, login.getInt("code"));
        assertTrue(LoginDialog.isRegist);
        // Besides the server request, a Tracking log entry starting with "register " must appear.
        assertTrue(ShadowLog.getLogsForTag("Tracking").stream().anyMatch(l -> l.msg.startsWith("register ")));
        assertEquals(registered + 1, server.requests("track/register").size());
    }

    @Test
    public void accountLoginChecksItsInputAndFillsTheSavedAccount() throws Exception {
        Game game = new Game();
        // One-click registration returns a username and password. The dialog must then open on
        // account login with both prefilled and the login button enabled.
        JSONObject account = game.oneClick().getJSONObject("result");

        LoginDialog dialog = game.openLogin();
        assertEquals(View.VISIBLE, view(dialog, "jd_login").getVisibility());
        EditText username = view(dialog, "jd_et_login_username");
        EditText password = view(dialog, "jd_et_login_password");
        assertEquals(account.getString("username"), username.getText().toString());
        assertEquals(account.getString("password"), password.getText().toString());
        assertTrue(view(dialog, "jd_bt_login").isEnabled());

        // These checks run locally before any request. An empty password disables the button;
        // "abc" (3 characters) fails the length toast; "abc_def" (7 characters) passes length but
        // fails the letters-and-digits toast.
        password.setText("");
        assertFalse(view(dialog, "jd_bt_login").isEnabled());
        password.setText("abc");
        click(dialog, "jd_bt_login");
        assertEquals("密码不能小于6位！", ShadowToast.getTextOfLatestToast());
        password.setText("abc_def");
        click(dialog, "jd_bt_login");
        assertEquals("密码只能输入字母和数字！", ShadowToast.getTextOfLatestToast());

        // A well-formed but wrong password reaches the server, whose error comes back as a toast
        // with no login result.
        password.setText("wrong123");
        click(dialog, "jd_bt_login");
        await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(game.loginResult);

        // Robolectric does no layout, so the field and drop-down icon get bounds by hand. An
        // ACTION_UP at x=290, y=10 falls inside the icon's 260–300 span and is expected to open
        // the saved-account popup.
        username.layout(0, 0, 300, 40);
        view(dialog, "jd_login_drop_down").layout(260, 0, 300, 40);
        username.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 290, 10, 0));
        ListPopupWindow popup = shadowOf(dialog.getApplication()).getLatestListPopupWindow();
        assertTrue(popup.isShowing());
        // The popup's first entry must be the saved username, and the correct password must then
        // log in as the same gameuserid.
        assertEquals(account.getString("username"), popup.getListView().getAdapter().getItem(0));

        password.setText(account.getString("password"));
        click(dialog, "jd_bt_login");
        await(() -> game.loginResult != null);
        assertEquals(account.getString("gameuserid"), game.loginResult.getJSONObject("result").getString("gameuserid"));
    }

    @Test
    public void findPasswordSendsANewPasswordThatLogsIn() throws Exception {
        Game game = new Game();
        String phone = Game.newPhone();
        String username = game.phoneLogin(phone).getJSONObject("result").getString("username");

        LoginDialog dialog = game.openLogin();
        // The recovery view checks the phone locally: "123" fails the format check and shows a
        // toast before any request.
        click(dialog, "jd_tv_login_forget");
        assertEquals(View.VISIBLE, view(dialog, "jd_findpwd").getVisibility());
        type(dialog, "jd_et_findpwd_phone", "123");
        click(dialog, "jd_bt_findpwd_code");
        assertEquals("手机格式有误！", ShadowToast.getTextOfLatestToast());

        type(dialog, "jd_et_findpwd_phone", phone);
        click(dialog, "jd_bt_findpwd_code");
        // Once the first code request has disabled the button, a second tap must bring up the
        // captcha view. jd_tv_code_back then returns to jd_findpwd rather than leaving recovery.
        await(() -> !view(dialog, "jd_bt_findpwd_code").isEnabled());
        click(dialog, "jd_bt_findpwd_code");
        await(() -> view(dialog, "jd_user_register").getVisibility() == View.VISIBLE);
        click(dialog, "jd_tv_code_back");
        assertEquals(View.VISIBLE, view(dialog, "jd_findpwd").getVisibility());

        // The correct SMS code resets the password. The new SMS must name the username, and the
        // new password is taken from it as the word after its password phrase.
        type(dialog, "jd_et_findpwd_code", code(server.lastSms(phone)));
        click(dialog, "jd_bt_find");
        await(() -> view(dialog, "jd_login").getVisibility() == View.VISIBLE);
        String sms = server.lastSms(phone);
        assertTrue(sms, sms.contains(username));
        // Everything except the word captured after the phrase is replaced, leaving only the new
        // password.
        String newPassword = sms.replaceAll(".*新密码是(\\w+).*", "$1");

        type(dialog, "jd_et_login_username", username);
        type(dialog, "jd_et_login_password", newPassword);
        click(dialog, "jd_bt_login");
        await(() -> game.loginResult != null);
        // Both the recovery check and the following login must have gone out with _cleartext
        // false.
        for (String route : new String[]{"user/checkphonekeyForget", "user/login"}) {
            assertEquals(route + " went in clear text", "false", last(route).get("_cleartext"));
        }
    }
}
