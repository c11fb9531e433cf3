/*
 * Builds the links between an agenda point and its speakers from a JSON array, using the owning
 * point's mid and mpid, supplied by the caller, as fallbacks. Each field has its own default, and
 * the list parser passes a one-based position that is used when SortValue is absent.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.Utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Oggetto relazione relatore - agenda
 */
public class MeetingPoint2Speaker {

    public String mpid;
    public String pid;
    public String ppid;
    public String mid;
    public String position;
    public int sortValue;
    public Date createdOn;
    public Date modifiedOn;
    public String mppid;
    public int estimatedTime;

    public Principal principal;
    public boolean isNewFeed;

    // costruttori

    public static ArrayList<MeetingPoint2Speaker> fromJSON(JSONArray jsonArray, String mid, String mpId) {
        // Returns null for a null array, and also when any element is not a JSON object; elements
        // whose parse returns null are skipped.
        if (jsonArray == null) { return null; }

        ArrayList<MeetingPoint2Speaker> ret = new ArrayList<>();

        try {
            JSONObject oj;
            MeetingPoint2Speaker f;
            if (jsonArray.length() > 0) {

                for (int i = 0; i < jsonArray.length(); i++) {
                    oj = jsonArray.getJSONObject(i);
                    // i + 1 makes the fallback sort values one-based, so the third element without
                    // SortValue gets 3.
                    f = MeetingPoint2Speaker.fromJSON(oj, mid, mpId, (i + 1));
                    if (f != null) {
                        ret.add(f);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CDALOG", "Error deserializing MeetingPoint2Speaker list");
            return null;
        }

        return ret;

    }

    public static MeetingPoint2Speaker fromJSON(JSONObject jsonObject, String mid, String mpId, int sv) {
        if (jsonObject == null) { return null; }

        MeetingPoint2Speaker ret = new MeetingPoint2Speaker();
        try {
            // mid always comes from the caller and is never read from the JSON.
            ret.mid = mid;

            try {
                // Unlike MeetingPoint, the MPID read here is not upper-cased.
                ret.mpid = jsonObject.getString("MPID");
            } catch (Exception e) {
                ret.mpid = mpId;
            }

            try {
                ret.pid = jsonObject.getString("PID");
            } catch (Exception e) {
                // pid and ppid fall back to the point's mpId rather than to an empty string.
                ret.pid = mpId;
            }

            try {
                ret.mppid = jsonObject.getString("MPPID");
            } catch (Exception e) {
                // Built from the already resolved mpid and pid, so when MPID, PID and MPPID are
                // all missing and mpId is "A1", the result is "A1A1".
                ret.mppid = ret.mpid + ret.pid;
            }

            try {
                ret.ppid = jsonObject.getString("PPID");
            } catch (Exception e) {
                ret.ppid = mpId;
            }

            try {
                ret.sortValue = jsonObject.getInt("SortValue");
            } catch (Exception e) {
                ret.sortValue = sv;
            }

            try {
                // A missing EstimatedTime becomes 0, so it adds nothing to
                // MeetingPoint.getEstimatedTime.
                ret.estimatedTime = jsonObject.getInt("EstimatedTime");
            } catch (Exception e) {
                ret.estimatedTime = 0;
            }

            try {
                ret.position = jsonObject.getString("Position");
            } catch (Exception e) {
                ret.position = "";
            }

            try {
                ret.createdOn = DateUtils.parseIsoDate(jsonObject.getString("CreatedOn"));
            } catch (Exception e) {
                ret.createdOn = null;
            }

            try {
                ret.modifiedOn = DateUtils.parseIsoDate(jsonObject.getString("ModifiedOn"));
            } catch (Exception e) {
                ret.modifiedOn = null;
            }

            try {
                ret.isNewFeed = jsonObject.getBoolean("IsNewFeed");
            } catch (Exception e) {
                ret.isNewFeed = false;
            }

            return ret;
        } catch (Exception e) {
            Log.d("ERROR: ", "json parser Meeting2Principal");
            return null;
        }
    }
}
