/*
 * Receives the server's login JSON once a login request succeeds.
 */
package com.eldevex.jdsdk.listener;

import org.json.JSONObject;

public interface LoginCallback {
    void onLoginResult(JSONObject jsonObject);
}
