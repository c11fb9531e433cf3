/*
 * Checks trimmed input against Android's built-in email and phone patterns; null input is never
 * valid.
 */
package com.dornetix.cda.Utils;

import android.util.Patterns;

public class ValidationUtils {

    public static boolean isValidEmail(String value) {
        return value != null && Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches();
    }

    public static boolean isValidPhone(String value) {
        return value != null && Patterns.PHONE.matcher(value.trim()).matches();
    }
}
