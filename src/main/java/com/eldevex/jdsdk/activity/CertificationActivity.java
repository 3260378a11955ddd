/*
 * Collects a real name and an ID number and sends them in a GET together with the stored access
 * token and the manifest's JDAppId and JDChannelId. onCreate wires the skip and submit controls.
 * submit checks both fields and builds the url; the answer's code and message are read in the
 * request callback, and then the UI thread shows the message. The screen closes only when code is
 * 1, so a rejected check leaves it open for another try.
 */
package com.eldevex.jdsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.alteto.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.utils.MetaDataUtils;
import com.eldevex.jdsdk.utils.PreferenceHelper;
import com.eldevex.jdsdk.utils.RemoteRequest;
import com.eldevex.jdsdk.utils.ResourceUtils;
import com.eldevex.jdsdk.utils.SdkInitializer;
import com.eldevex.jdsdk.utils.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

import static com.alteto.reportsdk.utils.HttpUtils.encode;

/**
 * Real-name check: name and ID number sent with the access token. isDisplay 2 means the check
 * can't be skipped, so the skip control shows only for other values.
 */
public class CertificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkInitializer.init(this);
        setContentView(ResourceUtils.getLayoutId(this, "jd_certification"));
        final EditText etName = (EditText) findViewById(ResourceUtils.getId(this, "jd_et_cert_name"));
        final EditText etIdCard = (EditText) findViewById(ResourceUtils.getId(this, "jd_et_cert_idcard"));
        View skip = findViewById(ResourceUtils.getId(this, "jd_tv_cert_skip"));
        // The extra defaults to 0 when absent, so the skip control shows unless the caller passes
        // exactly 2; skipping only finishes the screen and sends nothing.
        skip.setVisibility(getIntent().getIntExtra("isDisplay", 0) == 2 ? View.GONE : View.VISIBLE);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(ResourceUtils.getId(this, "jd_bt_cert_submit")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so input made only of spaces counts as empty in submit.
                submit(etName.getText().toString().trim(), etIdCard.getText().toString().trim());
            }
        });
    }

    private void submit(String name, String idCard) {
        // The name is checked first: with both fields empty only the name prompt shows, and
        // nothing is sent until both are filled.
        if (TextUtils.isEmpty(name)) {
            ToastUtils.show(this, "请输入真实姓名！");
            return;
        } else if (TextUtils.isEmpty(idCard)) {
            ToastUtils.show(this, "请输入身份证号！");
            return;
        }
        String url = "https://api.sdk.example/index.php?r=user/certification&access_token=" + encode(PreferenceHelper.getInstance(this).getString("token"))
                + "&name=" + encode(name) + "&id_card=" + encode(idCard)
                + "&game_id=" + encode(MetaDataUtils.getValue(this, "JDAppId")) + "&package_id=" + encode(MetaDataUtils.getValue(this, "JDChannelId"));
        RemoteRequest.get(url, new RemoteRequest.ResultCallback() {
            @Override
            public void onResult(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // getInt and getString throw JSONException when a field is missing, so such an
                    // answer is only logged and the user sees nothing.
                    final boolean passed = object.getInt("code") == 1;
                    final String message = object.getString("message");
                    // The toast and finish touch the UI, so they are posted with runOnUiThread
                    // instead of running inside the request callback.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtils.show(CertificationActivity.this, message);
                            if (passed) {
                                finish();
                            }
                        }
                    });
                } catch (JSONException e) {
                    LogUtils.logInfo(CertificationActivity.class, "certification result unreadable: " + result);
                }
            }
        });
    }
}
