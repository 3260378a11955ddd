package com.eldevex.jdsdk.utils;

public class ActionKeyGenerator {

    /**
     * @return a key for one image captcha request; the caller appends a random suffix
     */
    public static String generate() {
        return String.valueOf(System.currentTimeMillis());
    }
}
