/*
 * Sends role reports. report builds the login report's pairs. send is shared with the other report
 * classes: it adds the stored access token and the manifest's game and package ids, then fires the
 * GET.
 */
package com.eldevex.jdsdk.report;

import android.app.Activity;

import com.alteto.reportsdk.utils.LogUtils;
import com.eldevex.jdsdk.utils.MetaDataUtils;
import com.eldevex.jdsdk.utils.PreferenceHelper;
import com.eldevex.jdsdk.utils.RemoteRequest;

import static com.alteto.reportsdk.utils.HttpUtils.encode;

public class LoginReport {

    public static void report(Activity activity, String serverId, String serverName, String roleId, int roleLevel, String roleName,
                              int vip, long regTime, long logTime, int power) {
        // String values are URL-encoded, while the numbers go in as plain decimal text, which
        // needs no encoding; for example, a level of 12 becomes "&role_level=12".
        send(activity, "login", "&server_id=" + encode(serverId) + "&server_name=" + encode(serverName) + "&role_id=" + encode(roleId)
                + "&role_level=" + roleLevel + "&role_name=" + encode(roleName) + "&vip=" + vip + "&reg_time=" + regTime
                + "&login_time=" + logTime + "&power=" + power);
    }

    /**
     * Sends a report with the access token, game_id and package_id, and logs the answer.
     *
     * @param params the report's own values, each as "&name=value"
     */
    public static void send(Activity activity, final String route, String params) {
        String url = "https://api.sdk.example/index.php?r=report/" + route
                + "&access_token=" + encode(PreferenceHelper.getInstance(activity).getString("token"))
                + "&game_id=" + encode(MetaDataUtils.getValue(activity, "JDAppId"))
                + "&package_id=" + encode(MetaDataUtils.getValue(activity, "JDChannelId")) + params;
        RemoteRequest.get(url, new RemoteRequest.ResultCallback() {
            @Override
            public void onResult(String result) {
                // The answer is only logged together with its route, so a failed report never
                // reaches the game.
                LogUtils.logInfo(LoginReport.class, route + " report answer: " + result);
            }
        });
    }
}
