/*
 * Checks user input against regular expressions. A phone number must be a 1 followed by ten
 * digits, and usernames and passwords must be one or more ASCII letters or digits. Null fails
 * every check.
 */
package com.eldevex.jdsdk.utils;

public class Validator {

    public static boolean isPhoneNumber(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    public static boolean isValidUsername(String username) {
        return isLettersAndDigits(username);
    }

    public static boolean isValidPassword(String password) {
        return isLettersAndDigits(password);
    }

    private static boolean isLettersAndDigits(String value) {
        return value != null && value.matches("[A-Za-z0-9]+");
    }
}
