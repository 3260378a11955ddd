/*
 * Adds a device identifier from TuringDIDService into the given JSON object under "taid" and
 * "m10", logging instead of adding when the result code is non-zero or any exception occurs.
 */
package com.qq.gdt.action.turingdid;

import android.content.Context;

import com.tencent.turingfd.sdk.ams.ad.TuringDIDService;

import org.json.JSONObject;

public class TuringDIDAppender {


    public static void appendTuringDID(JSONObject jsonObject, Context context) {
        try {
            com.tencent.turingfd.sdk.ams.ad.c turingDIDResult = TuringDIDService.a(context);
            // a() is the result code; non-zero means the DID could not be obtained
            if (turingDIDResult.a() != 0) {
                Logger.warn("getTuringDID err:" + turingDIDResult.a());
            } else {
                // putOpt skips null values, so a null field leaves its key absent.
                jsonObject.putOpt("taid", turingDIDResult.c());
                jsonObject.putOpt("m10", turingDIDResult.b());
            }
        } catch (Exception e) {
            // Errors are logged and swallowed, so callers never get an exception and the object
            // may lack the keys.
            Logger.error("appendTuringDID err", e);
        }
    }
}
