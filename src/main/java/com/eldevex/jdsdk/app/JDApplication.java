/*
 * Keeps the application context in a static field and, at process start, passes GDTAction.init the
 * action set id and secret key read from manifest metadata.
 */
package com.eldevex.jdsdk.app;

import android.app.Application;
import android.content.Context;

import com.eldevex.jdsdk.utils.MetaDataUtils;
import com.qq.gdt.action.GDTAction;

public class JDApplication extends Application {

    public static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        GDTAction.init(this, MetaDataUtils.getValue(this, "GDTUserActionSetId"), MetaDataUtils.getValue(this, "GDTAppSecretKey"));
    }
}
