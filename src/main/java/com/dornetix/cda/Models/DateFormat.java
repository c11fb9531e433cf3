/*
 * Turns a server reply into a list of DateFormat name pairs. The string overload digs out
 * DATA.CultureInfo and hands that array to the array overload, which parses each element with the
 * object overload. A failure at the two outer levels yields null, while a missing field inside one
 * item only blanks that field.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateFormat {
    public String Name;
    public String DisplayName;

    /**
     * Populate collection with parsed JSON array data
     */
    public static List<DateFormat> fromJSON(String jsonString) {
        List<DateFormat> collection = null;
        try {
            // Expects the shape {"DATA":{"CultureInfo":[...]}}; invalid text or any other shape is
            // caught below, and the method returns null.
            JSONObject result = new JSONObject(jsonString);
            JSONObject data = result.getJSONObject("DATA");
            JSONArray arr = data.getJSONArray("CultureInfo");
            collection = DateFormat.fromJSON(arr);
        } catch (JSONException e) {
            Log.e(DateFormat.class.getSimpleName(), String.format("Error during deserialization JSON: %s", e.getMessage()));
        }
        return collection;
    }


    /**
     * Legge l'array di dateformat ricevuto nel campo DATA
     *
     * @param arr
     *          Array del json
     */
    public static List<DateFormat> fromJSON(JSONArray arr) {
        if (arr == null) return null;

        List<DateFormat> datas = new ArrayList<>();
        try {
            // An empty array gives an empty list, not null; null comes only from a null array or
            // from an element that is not an object.
            if (arr.length() > 0) {
                for (int i=0; i<arr.length(); i++) {
                    JSONObject item = arr.getJSONObject(i);
                    DateFormat df = DateFormat.fromJSON(item);
                    if (df != null)
                    datas.add(df);
                }
            }
            return datas;
        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing Time Zones list");
            return null;
        }
    }

    public static DateFormat fromJSON(JSONObject item) {
        if (item == null)
            return null;
        DateFormat df = new DateFormat();
        try {
            // A missing Name or DisplayName becomes an empty string, so the item is kept with
            // blanks rather than dropped.
            df.Name = item.getString("Name");
        } catch (Exception e) {
            df.Name = "";
        }
        try {
            df.DisplayName = item.getString("DisplayName");
        } catch (Exception e) {
            df.DisplayName = "";
        }

        return df;
    }

}
