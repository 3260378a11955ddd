package com.alteto.reportsdk.sdk;

import com.alteto.reportsdk.utils.HttpUtils;
import com.alteto.reportsdk.utils.LogUtils;

import org.json.JSONObject;

//请求回调
final class HodoTrack$3 implements HttpUtils.Callback<JSONObject>
{
    @Override
    public void onResponse(final JSONObject jsonObject) {
        // A null response is logged as "null", without throwing.
        LogUtils.logInfo(HodoTrack.class, "请求返回的数据：" + jsonObject);
    }
}
