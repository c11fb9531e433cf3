/*
 * Builds pending meeting invites from server JSON, either from a whole array or from one object at
 * a time. The array form calls the single-object form for each element and drops any that come
 * back null. The single-object form reads each key in its own try, so a missing or mistyped key
 * falls back to "", 0, false or null while the other fields still load.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.Utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class PendingInvite {
    public String inviteId;
    public String mid;
    public String meetingTitle;
    public String meetingDescr;
    public String companyName;
    public String category;
    public int meetingStatus;
    public String inviteType;
    public Date meetingDate;
    public Date inviteDate;
    public boolean enableInviteMaybeOption;

    /**
     * A null array returns null and an empty array returns an empty list. If any element is not a
     * JSON object, the whole call returns null rather than a partial list.
     */
    public static ArrayList<PendingInvite>  fromJSON(JSONArray jsonObjects) {
        if (jsonObjects==null)
            return null;

        ArrayList<PendingInvite> pIList = new ArrayList<>();
        try {
            if (jsonObjects.length()>0){
                for (int i=0;i<jsonObjects.length();i++){
                    JSONObject jo = jsonObjects.getJSONObject(i);
                    PendingInvite pI = PendingInvite.fromJSON(jo);
                    if (pI!=null) {
                        pIList.add(pI);
                    }
                }
            }
            return pIList;

        } catch (Exception e) {
            Log.e("CDALOG","Error deserializing Pending Invite list");
            return null;
        }
    }

    /**
     * A bad field affects only itself, since each key falls back on its own and the other fields
     * stay parsed.
     */
    public static PendingInvite fromJSON(JSONObject jsonObject) {

        if (jsonObject==null)
            return null;

        PendingInvite pI = new PendingInvite();
        try {
            try {
                // InviteId and InviteType are upper-cased, but MID keeps the server's casing,
                // unlike Note.mid.
                pI.inviteId = jsonObject.getString("InviteId").toUpperCase();
            } catch (Exception e) {
                pI.inviteId = "";
            }
            try {
                pI.mid = jsonObject.getString("MID");
            } catch (Exception e) {
                pI.mid = "";
            }
            try {
                pI.meetingTitle = jsonObject.getString("MeetingTitle");
            } catch (Exception e) {
                pI.meetingTitle = "";
            }
            try {
                pI.meetingDescr = jsonObject.getString("MeetingDescr");
            } catch (Exception e) {
                pI.meetingDescr = "";
            }
            try {
                pI.companyName = jsonObject.getString("CompanyName");
            } catch (Exception e) {
                pI.companyName = "";
            }
            try {
                pI.category = jsonObject.getString("Category");
            } catch (Exception e) {
                pI.category = "";
            }
            try {
                pI.meetingStatus = jsonObject.getInt("MeetingStatus");
            } catch (Exception e) {
                pI.meetingStatus = 0;
            }
            try {
                // Both dates are null when the key is missing or when reading or parsing it
                // throws.
                pI.meetingDate = DateUtils.parseUtcDate(jsonObject.getString("MeetingDate"));
            } catch (Exception e) {
                pI.meetingDate = null;
            }
            try {
                pI.inviteType = jsonObject.getString("InviteType").toUpperCase();
            } catch (Exception e) {
                pI.inviteType = "";
            }
            try {
                pI.inviteDate = DateUtils.parseUtcDate(jsonObject.getString("InviteDate"));
            } catch (Exception e) {
                pI.inviteDate = null;
            }
            try {
                // Falls back to false, so the option is off unless the server sends true.
                pI.enableInviteMaybeOption = jsonObject.getBoolean("EnableInviteMaybeOption");
            } catch (Exception e) {
                pI.enableInviteMaybeOption = false;
            }
        } catch (Exception e) {
            Log.e("CDALOG","Error deserializing PendingInvite");
            return null;
        }
        return pI;
    }
}
