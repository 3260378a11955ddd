/*
 * Receives WebViewDialog's payment outcome: code, message and order number.
 */
package com.eldevex.jdsdk.listener;

import org.json.JSONObject;

public interface PayCallback {
    void onPayResult(JSONObject jsonObject);
}
