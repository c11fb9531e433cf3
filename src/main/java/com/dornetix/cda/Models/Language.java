/*
 * Parses a server list of languages, each with a priority, a name and a country code, read through
 * the LABEL_ key constants.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Language {
    public int priority;
    public String name;
    public String countryCode;

    public static final String LABEL_PRIORITY = "Priority";
    public static final String LABEL_NAME = "Name";
    public static final String LABEL_COUNTRYCODE = "CountryCode";

    public static List<Language> fromJSON(JSONArray arr) {
        // A null or empty array gives null rather than an empty list, so callers must check for
        // null.
        if (arr == null || arr.length() == 0) {
            Log.d("CDALOG", "JSON lista lingue nulla");
            return null;
        }
        List<Language> languages = new ArrayList<>();
        try {
            for (int i=0; i<arr.length(); i++) {
                JSONObject item = arr.getJSONObject(i);
                // An item missing any field comes back null and is skipped, so the list can be
                // shorter than the array.
                Language language = Language.fromJSON(item);
                if (language != null)
                    languages.add(language);
            }
            return languages;
        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing Language list");
            return null;
        }
    }


    public static Language fromJSON(JSONObject item) {
        if (item == null)
            return null;
        Language language = new Language();
        try {
            // All three fields are required; the first one that is missing or has the wrong type
            // makes the whole item null.
            language.priority = item.getInt(Language.LABEL_PRIORITY);
            language.name = item.getString(Language.LABEL_NAME);
            language.countryCode = item.getString(Language.LABEL_COUNTRYCODE);
            return language;
        } catch (JSONException e) {
            Log.d("CDALOG", String.format("Errore durante la deserializzazione dell'item: %s", item));
            return null;
        }
    }
}
