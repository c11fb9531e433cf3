package com.dornetix.cda.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Class of common string utilities
 */
public class StringUtils {

    /**
     * Capitalize the string
     * @param string
     * @return
     */
    public static String capitalize(String string) {
        // Lowercases everything first, so "hELLO" becomes "Hello". An empty string makes
        // substring(0, 1) throw, and null throws here.
        string = string.toLowerCase();
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    public static boolean isValid(String value) {
        // Also rejects the literal text "null".
        return value != null && !value.isEmpty() && !value.equals("null");
    }

    public static boolean areValid(String... values) {
        // A null or empty argument list counts as invalid, not vacuously valid.
        if (values == null || values.length == 0) {
            return false;
        }
        for (String value : values) {
            if (!isValid(value)) {
                return false;
            }
        }
        return true;
    }


    public static String toHexColor(int color) {
        // The mask drops the alpha byte, so 0xFF336699 gives "#336699".
        String colorCode = String.format("#%06X", (0xFFFFFF & color));
        return colorCode;
    }
    /**
     * Check if a string is blank (null, empty or only whitespace)
     * @param str the str to be tested
     * @return true if blank, false if not
     */

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }
    /**
     * Join all strings in a string list together by a given ch
     * @param ch character to join between strings
     * @param strings all the strings to be joined
     * @return the joined string.
     */

    public static String join(List<String> strings, String ch) {
        // Null or empty input gives "".
        if (strings == null || strings.size() == 0) return "";
        StringBuilder buff = new StringBuilder();
        for (int i = 0; i < strings.size(); i++) {
            buff.append(strings.get(i));
            // The separator goes only between items, so ["a","b","c"] joined with ", " gives "a,
            // b, c".
            if (i != strings.size() - 1) buff.append(ch);
        }
        return buff.toString();
    }

    /**
     * Repeat a string n times
     *
     * @param s the string to repeat
     * @param n number of times to repeat string
     * @return repeated string
     */

    public static String repeat(String s, int n) {
        StringBuilder buff = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            buff.append(s);
        }
        return buff.toString();
    }

    /**
     * Split a string into an arraylist of itself splitted by a given ch
     * @param content
     * @param regex
     * @return
     */

    public static ArrayList<String> split(String content, String regex) {
        if (isBlank(content)) return new ArrayList<String>();
        // String.split drops trailing empty strings, so "a,b,," split on "," gives [a, b].
        String[] strings = content.split(regex);
        return new ArrayList<String>(Arrays.asList(strings));
    }
}
