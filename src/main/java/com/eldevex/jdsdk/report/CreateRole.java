/*
 * Reports a new role through LoginReport.send on the createRole route, with its role and server
 * ids and names.
 */
package com.eldevex.jdsdk.report;

import android.app.Activity;

import static com.alteto.reportsdk.utils.HttpUtils.encode;

public class CreateRole {

    public static void report(Activity activity, String roleId, String roleName, String serverId, String serverName) {
        LoginReport.send(activity, "createRole", "&role_id=" + encode(roleId) + "&role_name=" + encode(roleName)
                + "&server_id=" + encode(serverId) + "&server_name=" + encode(serverName));
    }
}
