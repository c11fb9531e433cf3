/*
 * Parses a signature-verification reply: fromJSON reads DATA.verified and turns the details array
 * into two index-aligned lists, descriptions and numeric types. The convert methods flatten each
 * list into a ";"-terminated string and split such a string back, so both lists can be stored as
 * plain text and restored.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentCheckSignatureInfo {

    public boolean verified;
    public List<String> list;
    public List<Integer> listType;

    public AttachmentCheckSignatureInfo() {

    }

    public static AttachmentCheckSignatureInfo fromJSON(String json) {
        if (json == null || json.isEmpty()) {
            return null;
        }

        AttachmentCheckSignatureInfo result = new AttachmentCheckSignatureInfo();

        try {
            JSONObject jsonObject = new JSONObject(json);

            JSONObject data = jsonObject.getJSONObject("DATA");

            result.verified = data.getBoolean("verified");

            JSONArray details = data.getJSONArray("details");
            // With an empty details array both lists stay null rather than empty.
            if (details.length() > 0) {
                result.list = new ArrayList<>();
                result.listType = new ArrayList<>();
                for (int i = 0; i < details.length(); i++) {
                    // Each entry needs a string Description and an integer Type; the casts fail on
                    // other JSON types, which the JSONException handler does not catch.
                    result.list.add((String) details.getJSONObject(i).get("Description"));
                    result.listType.add((Integer) details.getJSONObject(i).get("Type"));
                }
            }

        } catch (JSONException e) {
            Log.e("CDALOG", "Errore creazione json (AttachmentCheckSignatureInfo)");
            return null;
        }

        return result;
    }

    // conversione lista di stringhe in una stringa
    public  String convertListToString() {
        // Each element is followed by ";", so ["a", "b"] becomes "a;b;", and a null or empty list
        // gives "".
        String outListString = "";

        if (list != null && !list.isEmpty()) {
            for (String s : list) {
                outListString = outListString.concat(s + ";");
            }
        }

        return outListString;
    }

    // conversione lista di interi in una stinga
    public  String convertListTypeToString() {
        String outListString = "";

        if (listType != null && !listType.isEmpty()) {
            for (Integer s : listType) {
                outListString = outListString.concat(s + ";");
            }
        }

        return outListString;
    }

    // conversione stringa in una lista di stringhe
    public void convertStringToList(String inListString) {
        if (inListString != null && !inListString.isEmpty()) {
            list = new ArrayList<>();
            String [] tmpList;
            // split drops the trailing empty piece, so "a;b;" gives [a, b]; the array-backed
            // result has a fixed size. Null or empty input leaves list unchanged.
            tmpList = inListString.split(";");
            list = Arrays.asList(tmpList);
        }
    }

    // conversione stringa in una lista di interi
    public  void convertStringToListType(String inListString) {

        if (inListString != null && !inListString.isEmpty()) {
            listType = new ArrayList<>();
            String [] tmpList;
            tmpList = inListString.split(";");
            for (int i = 0; i < tmpList.length; i++) {
                // "1;2;" gives [1, 2]; a non-numeric piece throws NumberFormatException.
                listType.add(Integer.valueOf(tmpList[i]));
            }
        }
    }
}
