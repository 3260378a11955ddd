package com.eldevex.jdsdk.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.eldevex.jdsdk.utils.ResourceUtils;

import java.util.List;

/**
 * The saved accounts in the account view's drop-down list.
 */
public class LoginUserAdapter extends ArrayAdapter<String> {

    public LoginUserAdapter(Context context, List<String> usernames) {
        super(context, ResourceUtils.getLayoutId(context, "jd_login_user_item"), usernames);
    }
}
