/*
 * Stand-in for the Turing device-id service (not the real SDK, which no registry serves): the ids
 * are made from the device's ANDROID_ID; a device without one gets a non-zero result code.
 */
package com.tencent.turingfd.sdk.ams.ad;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class TuringDIDService {

    public static c a(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId)) {
            return new c(-1, null, null);
        }
        return new c(0, id("m10", androidId), id("taid", androidId));
    }

    private static String id(String kind, String androidId) {
        return UUID.nameUUIDFromBytes((kind + androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
