/*
 * Shows the stored username and sends a phone-binding query with the stored access token, handing
 * this activity to PhoneBindCallback for the answer. The binding views are looked up once in
 * onCreate and kept in package-visible fields, next to a main-looper handler. This class itself
 * never fills them. The back control only finishes the screen.
 */
package com.eldevex.jdsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldevex.jdsdk.utils.PreferenceHelper;
import com.eldevex.jdsdk.utils.RemoteRequest;
import com.eldevex.jdsdk.utils.ResourceUtils;

import static com.alteto.reportsdk.utils.HttpUtils.encode;

/**
 * The account screen that the float ball opens: the logged-in account and its phone binding.
 */
public class FloatBallActivity extends Activity {

    /**
     * Bound to the main looper, so work posted through it runs on the UI thread whichever thread
     * posts it.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());
    TextView tvBind;
    ImageView imgBind;
    TextView tvPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.getLayoutId(this, "jd_float_ball_activity"));
        PreferenceHelper preferences = PreferenceHelper.getInstance(this);
        ((TextView) findViewById(ResourceUtils.getId(this, "jd_tv_float_account"))).setText(preferences.getString("username"));
        tvBind = (TextView) findViewById(ResourceUtils.getId(this, "jd_tv_float_bind"));
        imgBind = (ImageView) findViewById(ResourceUtils.getId(this, "jd_img_float_bind"));
        tvPhone = (TextView) findViewById(ResourceUtils.getId(this, "jd_tv_float_phone"));
        findViewById(ResourceUtils.getId(this, "jd_tv_float_back")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The request goes out after the views are looked up, so the fields are already set when
        // any answer arrives.
        RemoteRequest.get("https://api.sdk.example/index.php?r=user/getPhone&access_token=" + encode(preferences.getString("token")),
                new PhoneBindCallback(this));
    }
}
