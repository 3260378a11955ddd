/*
 * Tests JDSDK.order: the checks that stop an order early, real-name certification before paying,
 * the cashier page's pay results, the payment tip for a minor and a refused token. order stores
 * each callback result in payResult. certify and pay drive the CertificationActivity and
 * WebViewDialog that the SDK starts. pay hands an outcome to the page's JDPay JavaScript interface
 * directly.
 */
package com.eldevex.jdsdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.eldevex.jdsdk.activity.CertificationActivity;
import com.eldevex.jdsdk.activity.LoginDialog;
import com.eldevex.jdsdk.activity.TipsActivity;
import com.eldevex.jdsdk.activity.WebViewDialog;
import com.eldevex.jdsdk.utils.PreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.LocalDate;
import java.util.Scanner;

import static com.eldevex.jdsdk.Game.await;
import static com.eldevex.jdsdk.Game.click;
import static com.eldevex.jdsdk.Game.opened;
import static com.eldevex.jdsdk.Game.server;
import static com.eldevex.jdsdk.Game.type;
import static com.eldevex.jdsdk.Game.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /**
     * Reset to null by each order call, so awaiting a non-null payResult waits for that order's
     * own callback.
     */
    private JSONObject payResult;

    private void order(double amount, String name) {
        payResult = null;
        // Item, server, role and extra arguments are fixed; only the amount and product name vary
        // between tests.
        JDSDK.order(amount, name, "60 gems", "gems60", "https://game.example/notify", "s1", "role1", "cp-1", r -> payResult = r);
    }

    private static void certify(String idCard) {
        CertificationActivity check = opened(CertificationActivity.class);
        type(check, "jd_et_cert_name", "张三");
        type(check, "jd_et_cert_idcard", idCard);
        click(check, "jd_bt_cert_submit");
        // Success finishes the activity; the test waits for that before checking the success
        // toast.
        await(check::isFinishing);
        assertEquals("实名认证成功", ShadowToast.getTextOfLatestToast());
    }

    /** Orders, and hands the cashier page's outcome to the page's JavaScript interface. */
    private JSONObject pay(String outcome) throws Exception {
        order(6, "gems");
        WebViewDialog cashier = opened(WebViewDialog.class);
        WebView page = (WebView) ((ViewGroup) cashier.findViewById(android.R.id.content)).getChildAt(0);
        // The cashier page must load the cashier route for the order number that the SDK put in
        // the intent extra.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("r=order/cashier&order_no=" + cashier.getIntent().getStringExtra("order")));
        // With no outcome given, the test fetches the pay route for this order and session itself
        // and passes the response body to the bridge.
        if (outcome == null) {
            String pay = "https://api.paygate.example/index.php?r=order/pay&order_no=" + cashier.getIntent().getStringExtra("order")
                    + "&session=" + cashier.getIntent().getStringExtra("session");
            outcome = new Scanner(new URL(pay).openStream(), "UTF-8").useDelimiter("\\A").next();
        }
        ((WebViewDialog.PayBridge) shadowOf(page).getJavascriptInterface("JDPay")).onPayResult(outcome);
        await(() -> payResult != null);
        assertTrue(cashier.isFinishing());
        // Every result, paid or not, must carry the cashier's order number.
        assertEquals(cashier.getIntent().getStringExtra("order"), payResult.getJSONObject("result").getString("order_no"));
        return payResult;
    }

    @Test
    public void anIncompleteOrderOrOneWithoutNetworkOrLoginGoesNowhere() {
        Game game = new Game();
        int created = server.requests("order/orderCreate").size();
        // Clearing the static login flag makes order refuse with a login toast.
        LoginDialog.isLogin = false;
        order(6, "gems");
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast());

        game.oneClick();
        ShadowToast.reset();
        // A zero amount and an empty product name are each dropped without any toast.
        order(0, "gems");
        order(6, "");
        assertEquals(0, ShadowToast.shownToastCount());

        ConnectivityManager connectivity = (ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkUtils.isConnected false, so order shows its
        // no-network toast. Across all these cases no orderCreate request is made and no result
        // comes back.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        order(6, "gems");
        assertEquals("没有网络", ShadowToast.getTextOfLatestToast());
        assertEquals(created, server.requests("order/orderCreate").size());
        assertEquals(null, payResult);
    }

    @Test
    public void anUncheckedAccountIsCheckedThenPaysThroughTheCashier() throws Exception {
        new Game().oneClick();
        order(6, "gems");
        CertificationActivity check = opened(CertificationActivity.class);
        // An unchecked account must certify before paying: the skip link is hidden, and an empty
        // name is rejected locally.
        assertEquals(View.GONE, view(check, "jd_tv_cert_skip").getVisibility());
        click(check, "jd_bt_cert_submit");
        assertEquals("请输入真实姓名！", ShadowToast.getTextOfLatestToast());
        type(check, "jd_et_cert_name", "张三");
        // A 17-character id number is refused (the toast is awaited) and the activity stays open.
        // Pending starts are then cleared, so opened() sees the certification screen of the next
        // order.
        type(check, "jd_et_cert_idcard", "11010119900101123");
        click(check, "jd_bt_cert_submit");
        await(() -> "身份证号码有误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(check.isFinishing());
        shadowOf(check.getApplication()).clearNextStartedActivities();
        order(6, "gems");
        certify("110101199001011234");

        // Fetching the pay route yields a refusal: code 2, with the amount 6.0 echoed back.
        JSONObject refused = pay(null);
        assertEquals(2, refused.getInt("code"));
        assertEquals(6.0, refused.getDouble("amount"), 0);

        order(6, "gems");
        WebViewDialog cashier = opened(WebViewDialog.class);
        // Backing out of the cashier must report code 0.
        cashier.onBackPressed();
        assertEquals(0, payResult.getInt("code"));

        ShadowLog.clear();
        // A code-1 outcome counts as paid and triggers tracking: a track/payment request with this
        // order, a GDTAction PURCHASE log with value 600 (6 × 100), a track/startpay request and a
        // paymentStart log.
        JSONObject paid = pay("{\"code\":1,\"message\":\"支付成功\"}");
        assertEquals(1, paid.getInt("code"));
        String orderNo = paid.getJSONObject("result").getString("order_no");
        await(() -> server.requests("track/payment").stream().anyMatch(r -> orderNo.equals(r.get("order_no"))));
        assertTrue(ShadowLog.getLogsForTag("GDTAction").stream().anyMatch(l -> l.msg.contains("PURCHASE") && l.msg.contains("\"value\":600")));
        assertTrue(server.requests("track/startpay").stream().anyMatch(r -> orderNo.equals(r.get("order_no"))));
        assertTrue(ShadowLog.getLogsForTag("Tracking").stream().anyMatch(l -> l.msg.startsWith("paymentStart " + orderNo + " ")));
    }

    @Test
    public void aMinorGetsThePaymentTip() {
        new Game().oneClick();
        order(6, "gems");
        // The id number embeds a birth date exactly ten years before today, written as yyyyMMdd,
        // so the user is a minor. The next order shows TipsActivity without a close link, and OK
        // finishes it with no pay result.
        certify("110101" + LocalDate.now().minusYears(10).toString().replace("-", "") + "1234");
        order(6, "gems");
        TipsActivity tips = opened(TipsActivity.class);
        assertEquals(View.GONE, view(tips, "jd_tv_tips_close").getVisibility());
        click(tips, "jd_bt_tips_ok");
        assertTrue(tips.isFinishing());
        assertEquals(null, payResult);
    }

    @Test
    public void aRefusedTokenShowsTheServersMessage() {
        Game game = new Game();
        game.oneClick();
        // Overwriting the stored token with an invalid value makes the server refuse the order,
        // and its message is expected as a toast.
        PreferenceHelper.getInstance(game.activity).putString("token", "expired");
        order(6, "gems");
        await(() -> "登录已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
    }
}
