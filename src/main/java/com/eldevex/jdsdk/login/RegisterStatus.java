package com.eldevex.jdsdk.login;

public class RegisterStatus {

    /** Whether this device's registration was already reported. */
    public static boolean reported = false;
}
