/*
 * Reports a role rename through LoginReport.send on the changeName route with role id, old and new
 * name.
 */
package com.eldevex.jdsdk.report;

import android.app.Activity;

import static com.alteto.reportsdk.utils.HttpUtils.encode;

public class ChangePlayerName {

    public static void report(Activity activity, String roleId, String oldName, String newName) {
        LoginReport.send(activity, "changeName", "&role_id=" + encode(roleId) + "&old_name=" + encode(oldName) + "&new_name=" + encode(newName));
    }
}
