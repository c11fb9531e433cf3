/*
 * Holds the app language code and Locale, both taken from the device default when the class loads.
 */
package com.dornetix.cda.Helpers;

import java.util.Locale;

public class LocaleManager {
    public static String language = Locale.getDefault().getLanguage();
    public static Locale locale = Locale.getDefault();

    /**
     * Null or empty resets to the device default. Otherwise "de" gives new Locale("de"), with no
     * country.
     */
    public static void setLanguage(String langauge) {
        if (langauge == null || langauge.isEmpty()) {
            LocaleManager.language = Locale.getDefault().getLanguage();
            LocaleManager.locale = Locale.getDefault();
        } else {
            LocaleManager.language = langauge;
            LocaleManager.locale = new Locale(LocaleManager.language);
        }
    }
}
