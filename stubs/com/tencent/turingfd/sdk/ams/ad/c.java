/*
 * Stand-in for the Turing device-id result (not the real SDK): a() the result code, 0 on success;
 * b() and c() the two ids.
 */
package com.tencent.turingfd.sdk.ams.ad;

public class c {

    private final int code;
    private final String m10;
    private final String taid;

    c(int code, String m10, String taid) {
        this.code = code;
        this.m10 = m10;
        this.taid = taid;
    }

    public int a() {
        return code;
    }

    public String b() {
        return m10;
    }

    public String c() {
        return taid;
    }
}
