/*
 * Handles the reply to a remote request for the user's bound phone number and updates the
 * float-ball activity's bind row to match. onResult parses the JSON and reads result.phone only
 * when code is 1; an empty phone shows the unbound labels with the risk icon, otherwise the
 * correct icon and the number are shown. View updates are posted through the activity's mHandler
 * rather than applied directly.
 */
package com.eldevex.jdsdk.activity;

import android.text.TextUtils;

import com.alteto.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.utils.RemoteRequest;
import com.eldevex.jdsdk.utils.ResourceUtils;

import org.json.JSONException;
import org.json.JSONObject;

class PhoneBindCallback implements RemoteRequest.ResultCallback {
    final FloatBallActivity activity;
    PhoneBindCallback(FloatBallActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(String result) {
        try {
            LogUtils.logInfo(FloatBallActivity.class, "result：" + result);
            // Expected shape: {"code":1,"result":{"phone":"..."}}
            JSONObject jsonObject = new JSONObject(result);
            int code = jsonObject.getInt("code");
            // Any other code leaves the views unchanged.
            if (code == 1) {
                final String phone = jsonObject.getJSONObject("result").getString("phone");
                if (TextUtils.isEmpty(phone)) {
                    activity.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.tvBind.setText("绑定手机号");
                            activity.imgBind.setImageResource(ResourceUtils.getDrawableId(activity, "jd_risk"));
                            activity.tvPhone.setText("未绑定手机号，有风险");
                        }
                    });
                } else {
                    activity.mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.imgBind.setImageResource(ResourceUtils.getDrawableId(activity, "jd_correct"));
                            activity.tvBind.setText("已绑定");
                            // phone is declared final so this runnable can capture it.
                            activity.tvPhone.setText(phone);
                        }
                    });
                }
            }
        } catch (JSONException e) {
            // Malformed JSON, or a missing code, result or phone key, lands here; the stack trace
            // is printed and the views keep their previous state.
            e.printStackTrace();
        }
    }
}
