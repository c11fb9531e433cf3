/*
 * Builds time-zone entries of Id and DisplayName from a JSON reply, going from the whole text
 * through the DATA.TimeZones array down to each object. Inside this package the simple name
 * TimeZone means this class, not java.util.TimeZone.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimeZone {
    public String Id;
    public String DisplayName;

    public static List<TimeZone> fromJSON(String content){
        try {
            return TimeZone.fromJSON(new JSONObject(content).getJSONObject("DATA").getJSONArray("TimeZones"));
        } catch (JSONException e) {
            Log.e(TimeZone.class.getSimpleName(), String.format("Error during deserialization JSON: %s", e.getMessage()));
            return null;
        }
    }

    /**
     * A null array gives null and an empty one gives an empty list. An element that is not an
     * object throws, and the catch then returns null for the whole list rather than a partial one.
     */
    public static List<TimeZone> fromJSON(JSONArray jta){
        if (jta == null) { return null; }
        List<TimeZone> posts = new ArrayList<TimeZone>();
        try {
            if (jta.length() > 0) {
                for (int i = 0; i < jta.length(); i++){
                    TimeZone tmz = TimeZone.fromJSON(jta.getJSONObject(i));
                    if (tmz != null){
                        posts.add(tmz);
                    }
                }
            }
            return posts;
        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing Time Zones list");
            return null;
        }
    }

    public static TimeZone fromJSON(JSONObject jtmz){
        if (jtmz == null) { return null; }

        TimeZone tmz = new TimeZone();
        // Missing keys default to empty strings, so every non-null input yields an entry.
        try {
            tmz.Id = jtmz.getString("Id");
        } catch (Exception ex){
            tmz.Id = "";
        }
        try {
            tmz.DisplayName = jtmz.getString("DisplayName");
        } catch (Exception ex){
            tmz.DisplayName = "";
        }

        return tmz;
    }
}
