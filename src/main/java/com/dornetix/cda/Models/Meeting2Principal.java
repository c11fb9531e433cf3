/*
 * Parses a meeting's participant entries into per-person records holding invite state, presence,
 * and the guest and hidden flags that Meeting uses to split its lists. The array parser numbers
 * entries by their position and passes that number down, so an entry without SortOrder still gets
 * an order.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Meeting2Principal {
    public String m2pid;
    public String mid;
    public String pid;
    public int inviteStatus;
    public boolean ipadConfirmed;
    public boolean presence;
    public Double presenceValue;
    public boolean isGuest;
    public boolean isHidden;
    public String position;
    public int sortOrder;
    public boolean isNewFeed;

    /**
     * Returns null for a null array, or when any element is not a JSON object, which discards
     * entries already parsed; an empty array gives an empty list.
     */
    public static ArrayList<Meeting2Principal> fromJSON(JSONArray jsonObjects) {
        if (jsonObjects == null) return null;
        ArrayList<Meeting2Principal> users = new ArrayList<>();
        int sOrder = 0;
        try {
            if (jsonObjects.length() > 0) {
                for (int i = 0; i < jsonObjects.length(); i++) {
                    // ++sOrder gives 1-based positions, so the third element receives 3 as its
                    // fallback sort order.
                    Meeting2Principal u = Meeting2Principal.fromJSON(jsonObjects.getJSONObject(i), ++sOrder);
                    if (u != null) {
                        users.add(u);
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing Meeting2Principal list");
            return null;
        }
        return users;
    }

    public static Meeting2Principal fromJSON(JSONObject jsonObject, int sOrder) {
        if (jsonObject == null) return null;
        Meeting2Principal mp = new Meeting2Principal();
        try {
            // A missing MPID leaves m2pid null, while a missing MID or PID becomes an empty
            // string, so emptiness checks differ between these fields.
            try {mp.m2pid            = jsonObject.getString("MPID").toUpperCase();}catch(Exception e) {mp.m2pid = null;}
            try {mp.mid              = jsonObject.getString("MID").toUpperCase();} catch(Exception e) {mp.mid = "";}
            try {mp.pid              = jsonObject.getString("PID").toUpperCase();} catch(Exception e) {mp.pid = "";}
            try {mp.inviteStatus     = jsonObject.getInt("InviteStatus");}         catch(Exception e) {mp.inviteStatus = 0;}
            try {mp.presence         = jsonObject.getBoolean("Presence");}         catch(Exception e) {mp.presence = false;}
            // presenceValue is a boxed Double but defaults to 0.0, not null.
            try {mp.presenceValue         = jsonObject.getDouble("PresenceValue");}         catch(Exception e) {mp.presenceValue = 0.0;}
            try {mp.isGuest              = jsonObject.getBoolean("IsGuest");}     catch(Exception e) {mp.isGuest = false;}
            try {mp.isHidden             = jsonObject.getBoolean("IsHidden");}     catch(Exception e) {mp.isHidden = false;}
            try {mp.position         = jsonObject.getString("Position");}          catch(Exception e) {mp.position = null;}
            // A SortOrder in the JSON overrides the positional fallback.
            try {mp.sortOrder = jsonObject.getInt("SortOrder"); } catch (Exception e) { mp.sortOrder = sOrder; }
            try {mp.isNewFeed = jsonObject.getBoolean("IsNewFeed"); } catch (Exception e) { mp.isNewFeed = false; }
        }
        catch (Exception ex) {
            Log.d("ERROR: ", "json parser Meeting2Principal");
            return null;
         }
        return mp;
    }
}
