/*
 * Holds four disclaimer texts, read by position from the server's DATA.res.items array and stored
 * under fixed field keys, plus a fixed map from the same keys to preference key names. Lookups go
 * through getDisclamer and getPreference, which both treat a key without stored text as absent.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Disclamers {
    private static final String TAG = "Disclamers";
    private Map<String, String> mapDisclemers;
    private Map<String, String> mapPreferredKeyDisclemers;

    public Disclamers(JSONArray array) {
        initMaps(array);
    }

    public static Disclamers fromJSON(String json) {
        Disclamers disclaimer;
        JSONObject jsonobject;
        try
        {
            jsonobject = new JSONObject(json);
            // If any level of DATA.res.items is missing, the method returns null here instead of a
            // half-built object.
            jsonobject = jsonobject.getJSONObject("DATA").getJSONObject("res");
            JSONArray array = jsonobject.getJSONArray("items");
            disclaimer = new Disclamers(array);
        }
        catch(JSONException ex)
        {
            Log.e(TAG, "Errore apertuta JSON: " + ex.getMessage());
            return null;
        }
        return disclaimer;
    }

    private void initMaps(JSONArray array) {
        mapDisclemers = new LinkedHashMap<>();
        try
        {
            mapDisclemers.put("sign_disclaimer_breakExport", array.getString(0));
            mapDisclemers.put("sign_disclaimer_cleanExport", array.getString(1));
            mapDisclemers.put("sign_disclaimer_download", array.getString(2));
            mapDisclemers.put("sign_disclaimer_sign", array.getString(3));
        }
        catch(JSONException e)
        {
            Log.e(TAG, "Errore creazione mappa: " + e.getMessage());
        }

        // These preference keys are filled no matter how many texts were read.
        this.mapPreferredKeyDisclemers = new LinkedHashMap<String, String>();
        this.mapPreferredKeyDisclemers.put("sign_disclaimer_breakExport", "key_ask_discolamer_break_export");
        this.mapPreferredKeyDisclemers.put("sign_disclaimer_cleanExport", "key_ask_discolamer_clean_export");
        this.mapPreferredKeyDisclemers.put("sign_disclaimer_download", "key_ask_discolamer_download");
        this.mapPreferredKeyDisclemers.put("sign_disclaimer_sign", "key_ask_discolamer_sign");
    }

    /**
     * Ritorna il disclaimer associato ad uno dei campi
     */
    public String getDisclamer(String field) {
        // An unknown field, or a field whose text was not read, gives an empty string and never
        // null.
        if (mapDisclemers.get(field) != null)
            return mapDisclemers.get(field);
        else
            return "";
    }

    /**
     * Ritorna la chiave di preferenza associata al disclaimer.
     */
    public String getPreference(String field) {
        // The check is made on the text map, so a field whose disclaimer was not read returns ""
        // even though its preference key exists.
        if (mapDisclemers.get(field) != null)
            return mapPreferredKeyDisclemers.get(field);
        else
            return "";
    }
}
