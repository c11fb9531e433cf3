/*
 * Parses the server's meeting-minutes list into records that link a meeting to its draft and final
 * attachment ids, along with company, category, subject and dates. listFromJSON unwraps the
 * response's DATA object and passes its MinuteList array to the list parser, which parses each
 * entry and sorts the result with MeetingMinutesComparator.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.comparator.MeetingMinutesComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeetingMinutes {
    public String mmid;
    public String draftAtid;
    public String finalAtid;
    public String mid;
    public String cpid;
    public String catid;
    public String company;
    public String category;
    public String meetingSubject;
    public String meetingDescr;
    public Date meetingOpeningDate;
    public Date meetingClosingDate;
    public boolean isNewFeed;

    /**
     * Any element that is not a JSON object makes the whole call return null; an empty array gives
     * an empty list.
     */
    public static ArrayList<MeetingMinutes> fromJSON(JSONArray jsonObjects) {
        if (jsonObjects == null) return null;
        ArrayList<MeetingMinutes> mmn = new ArrayList<>();
        MeetingMinutes Mm;
        try {
            if (jsonObjects.length() > 0) {
                for (int i = 0; i < jsonObjects.length(); i++) {
                    Mm = MeetingMinutes.fromJSON(jsonObjects.getJSONObject(i));
                    if (Mm != null) {
                        mmn.add(Mm);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing Meeting list");
            return null;
        }
        Collections.sort(mmn, new MeetingMinutesComparator());
        return mmn;
    }

    /**
     * Throws if s is not JSON, if DATA is missing, or if MinuteList is present but is not an
     * array; a DATA object without MinuteList gives an empty list.
     */
    public static List<MeetingMinutes> listFromJSON(String s) throws Exception {
        JSONObject mainObj = new JSONObject(s);
        JSONObject dataObj = mainObj.getJSONObject("DATA");
        if (dataObj.has("MinuteList")) return MeetingMinutes.fromJSON(new JSONObject(s).getJSONObject("DATA").getJSONArray("MinuteList"));
        else return new ArrayList<>();
    }

    public static MeetingMinutes fromJSON(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        MeetingMinutes mm = new MeetingMinutes();
        try {
            // The record id is the meeting's id: the list holds one minutes entry per meeting.
            try {mm.mmid = jsonObject.getString("MID").toUpperCase();} catch (Exception e) {mm.mmid = "";}
            // Missing attachment ids become empty strings, not null, so check them with isEmpty.
            try {mm.draftAtid = jsonObject.getString("DraftATID").toUpperCase();} catch (Exception e) {mm.draftAtid = "";}
            try {mm.finalAtid = jsonObject.getString("FinalATID").toUpperCase();} catch (Exception e) {mm.finalAtid = "";}
            try {mm.mid = jsonObject.getString("MID").toUpperCase();} catch (Exception e) {mm.mid = "";}
            try {mm.cpid = jsonObject.getString("CPID").toUpperCase();} catch (Exception e) {mm.cpid = "";}
            try {mm.catid = jsonObject.getString("CatID").toUpperCase();} catch (Exception e) {mm.catid = "";}
            // Company is upper-cased like the ids, while Category and the meeting texts keep their
            // original case.
            try {mm.company = jsonObject.getString("Company").toUpperCase();} catch (Exception e) {mm.company = "";}
            try {mm.category = jsonObject.getString("Category");} catch (Exception e) {mm.category = "";}
            try {mm.meetingSubject = jsonObject.getString("MeetingSubject");} catch (Exception e) {mm.meetingSubject = "";}
            try {mm.meetingDescr = jsonObject.getString("MeetingDescr");} catch (Exception e) {mm.meetingDescr = "";}
            // A missing or unparsable date leaves the field null.
            try {mm.meetingOpeningDate = DateUtils.parseIsoDate(jsonObject.getString("MeetingOpeningDate"));} catch (Exception e) {mm.meetingOpeningDate = null;}
            try {mm.meetingClosingDate = DateUtils.parseIsoDate(jsonObject.getString("MeetingClosingDate"));} catch (Exception e) {mm.meetingClosingDate = null;}
            try {mm.isNewFeed = jsonObject.getBoolean("IsNewFeed");} catch (Exception e) {mm.isNewFeed = false;}
        }
        catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing MeetingMinutes");
        }

        return mm;
    }
}
