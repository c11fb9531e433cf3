/*
 * Holds password rules parsed from a JSON object and checks a password against them, returning a
 * numeric code for the first rule the password breaks. The constructor keeps a field's default
 * when its key is absent or cannot be read as the right type. A null object leaves every default,
 * and with defaults only a null or empty password is rejected. validate checks length first, then
 * lowercase, uppercase, digit and special character, then runs of repeated characters.
 */
package com.dornetix.cda.Helpers;

import org.json.JSONObject;

public class PasswordPolicy {

    /**
     * A minLength of 1 and a maxRepeatingCharacters of 0 both turn their checks off, since
     * validate applies each one only when it is above 1.
     */
    private int minLength = 1;
    private int maxRepeatingCharacters = 0;
    private boolean needLowercase = false;
    private boolean needUppercase = false;
    private boolean needNumbers = false;
    private boolean needSpecialChar = false;

    public PasswordPolicy(JSONObject data) {

        if (data == null) {
            return;
        }

        if (data.has("MinLength")) {
            try {
                // getInt throws for a value that cannot be read as a number, and the catch puts
                // the default back.
                minLength = data.getInt("MinLength");
            } catch (Exception e) {
                minLength = 1;
            }
        }
        if (data.has("MaxRepeatingCharacters")) {
            try {
                maxRepeatingCharacters = data.getInt("MaxRepeatingCharacters");
            } catch (Exception e) {
                maxRepeatingCharacters = 0;
            }
        }
        if (data.has("NeedLowercase")) {
            try {
                needLowercase = data.getBoolean("NeedLowercase");
            } catch (Exception e) {
                needLowercase = false;
            }
        }
        if (data.has("NeedUppercase")) {
            try {
                needUppercase = data.getBoolean("NeedUppercase");
            } catch (Exception e) {
                needUppercase = false;
            }
        }
        if (data.has("NeedNumbers")) {
            try {
                needNumbers = data.getBoolean("NeedNumbers");
            } catch (Exception e) {
                needNumbers = false;
            }
        }
        if (data.has("NeedSpecialChar")) {
            try {
                needSpecialChar = data.getBoolean("NeedSpecialChar");
            } catch (Exception e) {
                needSpecialChar = false;
            }
        }
    }

    //Returns 0 on success, or the error code
    public int validate(String password) {

        // Null or empty returns 1, the same code as a password shorter than minLength.
        if (password == null || password.isEmpty()) {
            return 1;
        }

        if (minLength > 1) {
            if (password.length() < minLength) {
                //Error with minlength
                return 1;
            }
        }

        if (needLowercase) {
            // matches must cover the whole string, so the (.*) on each side lets the required
            // character appear anywhere.
            if (!password.matches("(.*)[a-z](.*)")) {
                //Error with lowercase
                return 2;
            }
        }

        if (needUppercase) {
            if (!password.matches("(.*)[A-Z](.*)")) {
                //Error with uppercase
                return 3;
            }
        }

        if (needNumbers) {
            if (!password.matches("(.*)[0-9](.*)")) {
                //Error with numbers
                return 4;
            }
        }

        if (needSpecialChar) {
            // Passes if at least one character from this escaped set, which also includes £,
            // appears anywhere.
            if (!password.matches("(.*)[~`!@#$%\\^\\&\\*\\(\\)\\-_\\+=\\[\\{\\]\\}\\|\\\\;:'\\\"\"<\\,>\\.\\?\\/£](.*)")) {
                //Error with special character
                return 5;
            }
        }

        // A run of exactly maxRepeatingCharacters identical characters is already rejected. With a
        // limit of 3, "aab" passes, while for "aaa" the count at x=0 reaches 3 at chars[2], 3 >= 3
        // holds, and validate returns 6. Passwords shorter than the limit cannot contain such a
        // run and skip the scan.
        if (maxRepeatingCharacters > 1) {
            if (password.length() >= maxRepeatingCharacters) {
                int count = 1;
                char[] chars = password.toCharArray();
                for (int x = 0; x < chars.length; x++) {

                    count = 1;
                    int p = 1;
                    // Counts the run that starts at x; the count <= limit bound stops the scan
                    // once the run is long enough to fail.
                    while (count <= maxRepeatingCharacters && (x + p) < chars.length) {
                        if (chars[x] == chars[x + p]) {
                            count++;
                        } else {
                            break;
                        }

                        p++;
                    }
                    if (count >= maxRepeatingCharacters) {
                        //Error with max repeating characters
                        return 6;
                    }

                }
            }
        }

        return 0;

    }

}
