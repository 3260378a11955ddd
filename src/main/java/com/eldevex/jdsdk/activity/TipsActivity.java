package com.eldevex.jdsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.eldevex.jdsdk.utils.ResourceUtils;
import com.eldevex.jdsdk.utils.SdkInitializer;

/**
 * The payment tip: why this account can't pay now. isDisplay says whether the corner close
 * control shows; the button always closes it.
 */
public class TipsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkInitializer.init(this);
        setContentView(ResourceUtils.getLayoutId(this, "jd_tips"));
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        View closeCorner = findViewById(ResourceUtils.getId(this, "jd_tv_tips_close"));
        closeCorner.setVisibility(getIntent().getBooleanExtra("isDisplay", true) ? View.VISIBLE : View.GONE);
        closeCorner.setOnClickListener(close);
        findViewById(ResourceUtils.getId(this, "jd_bt_tips_ok")).setOnClickListener(close);
    }
}
