/*
 * Converts a point's Tags array into MeetingPointTag objects, each marked with the owning mpid and
 * its zero-based position. An element without MPTAGID is dropped, and the other fields fall back
 * to empty strings or false.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingPointTag {
    public String mpid;
    public String mptagid;
    public String name;
    public int order;
    public String cpid;
    public String catid;
    public boolean isActive;
    public boolean isNewFeed;




    // costruttori

    public static List<MeetingPointTag> fromJSON(JSONArray jsonArray, String mpid) {
        // Returns null rather than an empty list when the array is null or mpid is null or empty,
        // and also when any element is not a JSON object.
        if (jsonArray == null || mpid == null || mpid.isEmpty()) { return null; }

        List<MeetingPointTag> ret = new ArrayList<>();

        try {
            JSONObject oj;
            MeetingPointTag f;
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    oj = jsonArray.getJSONObject(i);
                    // order is the zero-based index i, so the first tag gets 0, unlike the
                    // one-based speaker sort values.
                    f = MeetingPointTag.fromJSON(oj, mpid, i);
                    if (f != null) {
                        ret.add(f);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CDALOG", "Error deserializing MeetingPointTag");
            return null;
        }

        return ret;

    }

    public static MeetingPointTag fromJSON(JSONObject jsonObject, String mpid, int order) {
        if (jsonObject == null) { return null; }

        MeetingPointTag ret = new MeetingPointTag();

        try {

            // MPTAGID has no fallback: if it is missing, control jumps to the outer catch, the
            // method returns null, and the list parser skips that tag.
            ret.mptagid = jsonObject.getString("MPTAGID");
            ret.order = order;
            ret.mpid = mpid;

            try {
                ret.name = jsonObject.getString("Name");
            } catch (Exception e) {
                ret.name = "";
            }

            try {
                ret.cpid = jsonObject.getString("CPID");
            } catch (Exception e) {
                ret.cpid = "";
            }

            try {
                ret.catid = jsonObject.getString("CATID");
            } catch (Exception e) {
                ret.catid = "";
            }

            try {
                ret.isActive = jsonObject.getBoolean("IsActive");
            } catch (Exception e) {
                ret.isActive = false;
            }

            try {
                ret.isNewFeed = jsonObject.getBoolean("IsNewFeed");
            } catch (Exception e) {
                ret.isNewFeed = false;
            }

        } catch (Exception e) {
            Log.e("CDALOG", "Error deserializing MeetingPointTag");
            return null;
        }

        return ret;

    }
}
