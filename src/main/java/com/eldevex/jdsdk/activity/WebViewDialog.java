/*
 * Loads the cashier page for the intent's order and session extras. Whether it comes from the page
 * or from a back press, each outcome goes through finishWith. finishWith reshapes it into {code,
 * message, result:{order_no}} and hands it to the static sdkListener, which must be set before
 * this screen opens.
 */
package com.eldevex.jdsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.eldevex.jdsdk.listener.PayCallback;

import org.json.JSONException;
import org.json.JSONObject;

import static com.alteto.reportsdk.utils.HttpUtils.encode;

/**
 * Shows the pay gateway's cashier page for an order. The page hands its outcome to PayBridge;
 * the result goes to sdkListener and the screen closes. Back is a cancel.
 */
public class WebViewDialog extends Activity {

    public static PayCallback sdkListener;
    private String orderNo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        orderNo = getIntent().getStringExtra("order");
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link loads inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new PayBridge(), "JDPay");
        webView.loadUrl("https://api.paygate.example/index.php?r=order/cashier&order_no=" + encode(orderNo)
                + "&session=" + encode(getIntent().getStringExtra("session")));
    }

    @Override
    public void onBackPressed() {
        // Back builds the same shape the page sends, so the game receives code 0 with a cancel
        // message.
        finishWith("{\"code\":0,\"message\":\"取消支付\"}");
    }

    /**
     * @param outcome the page's {"code":..,"message":..}: 1 paid, 0 cancelled, anything else failed
     */
    private void finishWith(String outcome) {
        // isFinishing is true once finish() below has run, so a page outcome that arrives after
        // back was pressed is not delivered a second time.
        if (isFinishing()) {
            return;
        }
        JSONObject page = new JSONObject();
        try {
            page = new JSONObject(outcome);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONObject result = new JSONObject();
        try {
            // Unparseable text leaves page empty, so code becomes -1 and the raw text becomes the
            // message: "oops" yields code -1, message "oops".
            result.put("code", page.optInt("code", -1));
            result.put("message", page.optString("message", outcome));
            result.put("result", new JSONObject().put("order_no", orderNo));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finish();
        sdkListener.onPayResult(result);
    }

    /** The JavaScript interface "JDPay" of the cashier page. */
    public class PayBridge {
        @JavascriptInterface
        public void onPayResult(final String outcome) {
            // JavaScript interface calls arrive on a WebView background thread, so they are moved
            // to the UI thread, where back presses also run.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    finishWith(outcome);
                }
            });
        }
    }
}
