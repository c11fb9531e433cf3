/*
 * Turns server JSON into communication records, gives each a sort priority from its type, and maps
 * type and message-type values to a category label and an icon resource. fromJSON reads one record
 * and calls setPriority last. listFromJSON either unwraps a DATA.result envelope or takes an array
 * directly, and keeps the records that parse. detailFromJSON later fills the body and subject of
 * an existing record from a second response. sortCommunicationListForCategory orders a list by the
 * derived Priority and, within equal priority, by CreationDate.
 */
package com.dornetix.cda.Models;

import android.content.Context;
import android.util.Log;

import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda3.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Communication implements Serializable {
    private static final String ARG_TARGET_PID = "TargetPID";
    private static final String ARG_TARGET_TITLE = "TargetTitle";
    private static final String ARG_TARGET_FULL_NAME = "TargetFullName";
    private static final String ARG_STATUS = "Status";
    private static final String ARG_TARGET_DESTINATION = "TargetDestination";
    private static final String ARG_COMMUNICATION_TYPE = "CommunicationType";
    /**
     * The body and subject keys are read only by detailFromJSON; every other key here is read by
     * fromJSON.
     */
    private static final String ARG_MESSAGE_BODY = "messageBody";
    private static final String ARG_COMMUNICATION_NAME = "messageSubject";
    private static final String ARG_ITEM_ID = "ItemID";
    private static final String ARG_CREATION_DATE = "CreationDate";
    private static final String ARG_MESSAGE_TYPE = "MessageType";
    private static final String ARG_IsNewFeed = "IsNewFeed";
    private static final String ARG_MID_SUBJECT = "MID_Subject";


    public String ItemID;
    public Date CreationDate;
    public Integer MessageType;
    public String TargetPID;
    public String TargetTitle;
    public String TargetFullName;
    public Integer Status;
    public String TargetDestination;
    public Integer CommunicationType;
    /**
     * MessageBody and CommunicationName stay null after fromJSON until detailFromJSON sets them,
     * or sets them to "" when their keys are missing.
     */
    public String MessageBody;
    public String CommunicationName;
    public boolean isNewFeed;
    /**
     * Derived by setPriority, not read from JSON; it stays null when CommunicationType is outside
     * 0 to 6.
     */
    public Integer Priority;
    public String MID_Subject;


    /**
     * Returns null when ItemID is absent or when any read throws. Missing string fields become "",
     * missing Integer and date fields become null, and a missing IsNewFeed becomes false.
     */
    public static Communication fromJSON(JSONObject json) {
        Communication communication = new Communication();
        try {
            if (json.has(ARG_ITEM_ID)) {
                communication.ItemID = json.getString(ARG_ITEM_ID);
            } else
                return null;

            if (json.has(ARG_CREATION_DATE)) {
                communication.CreationDate = DateUtils.parseIsoDate(json.getString(ARG_CREATION_DATE));
            } else
                communication.CreationDate = null;

            if (json.has(ARG_MESSAGE_TYPE)) {
                communication.MessageType = json.getInt(ARG_MESSAGE_TYPE);
            } else
                communication.MessageType = null;

            if (json.has(ARG_TARGET_PID)) {
                communication.TargetPID = json.getString(ARG_TARGET_PID);
            } else
                communication.TargetPID = "";

            if (json.has(ARG_TARGET_TITLE)) {
                communication.TargetTitle = json.getString(ARG_TARGET_TITLE);
            } else
                communication.TargetTitle = "";

            if (json.has(ARG_TARGET_FULL_NAME)) {
                communication.TargetFullName = json.getString(ARG_TARGET_FULL_NAME);
            } else
                communication.TargetFullName = "";

            if (json.has(ARG_STATUS)) {
                communication.Status = json.getInt(ARG_STATUS);
            } else
                communication.Status = null;

            if (json.has(ARG_TARGET_DESTINATION)) {
                communication.TargetDestination = json.getString(ARG_TARGET_DESTINATION);
            } else
                communication.TargetDestination = "";

            if (json.has(ARG_COMMUNICATION_TYPE)) {
                communication.CommunicationType = json.getInt(ARG_COMMUNICATION_TYPE);
            } else
                communication.CommunicationType = null;

            if (json.has(ARG_MID_SUBJECT)) {
                communication.MID_Subject = json.getString(ARG_MID_SUBJECT);
            } else
                communication.MID_Subject = "";

            if (json.has(ARG_IsNewFeed)) {
                communication.isNewFeed = json.getBoolean(ARG_IsNewFeed);
            } else
                communication.isNewFeed = false;

            // Runs after CommunicationType is read. A record without that key reaches setPriority
            // with null, unboxing in the switch throws NullPointerException, and the catch below
            // returns null, so such records are not kept.
            setPriority(communication);

            return communication;

        } catch (Exception ex) {
            // Mistyped values also land here, for example a Status that is not numeric makes
            // getInt throw; the record is logged and null is returned.
            Log.e(Communication.class.getSimpleName(), String.format("Error parsing communication: %s", ex.getMessage()));
        }
        return null;
    }

    /**
     * Expects {"DATA":{"result":[...]}}. Malformed text or a missing DATA or result key throws to
     * the caller instead of being logged.
     */
    public static List<Communication> listFromJSON(String result) throws Exception {
        JSONObject json = new JSONObject(result);
        JSONObject data = json.getJSONObject("DATA");
        JSONArray jarray = data.getJSONArray("result");
        return listFromJSON(jarray);
    }

    public static List<Communication> listFromJSON(JSONArray jsonArray) {
        // Null or empty input returns null rather than an empty list, so callers must check for
        // null.
        if (jsonArray == null || jsonArray.length() == 0) return null;

        List<Communication> communications = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                // Entries that fromJSON rejects (no ItemID, a bad field) are skipped, so the
                // result can be shorter than the array or even empty.
                Communication communication = Communication.fromJSON(jsonArray.getJSONObject(i));
                if (communication != null) communications.add(communication);
            } catch (Exception ex) {
                // Reached when an element is not a JSON object; fromJSON catches its own errors.
                Log.e(Communication.class.getSimpleName(), String.format("Error parsing communication list: %s", ex.getMessage()));
            }
        }

        return communications;
    }

    // Maps the communication type to its sort priority within the category list
    public static void setPriority(Communication communication){
        // Type 2 ranks first (0), types 3 to 6 follow as 1 to 4, type 1 gets 5 and type 0 sorts
        // last with 6; for example, CommunicationType 4 gets Priority 2. Any other value leaves
        // Priority unchanged, and a null type throws on unboxing.
        switch (communication.CommunicationType){
            case 1:
                communication.Priority = 5;
                break;
            case 2:
                communication.Priority = 0;
                break;
            case 3:
                communication.Priority = 1;
                break;
            case 4:
                communication.Priority = 2;
                break;
            case 5:
                communication.Priority = 3;
                break;
            case 6:
                communication.Priority = 4;
                break;
            case 0:
                communication.Priority = 6;
                break;
        }
    }

    /**
     * Reads body and subject from a {"DATA":{"result":{...}}} response into this record. Returns
     * true only if both keys are readable; each missing one is set to "" and makes the result
     * false, while the other is still read. If the envelope itself fails to parse, both fields
     * keep their old values and false is returned.
     */
    public boolean detailFromJSON(String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONObject data = json.getJSONObject("DATA");
            JSONObject jobject = data.getJSONObject("result");
            boolean parsed = true;
            try {
                this.MessageBody = jobject.getString(ARG_MESSAGE_BODY);

            } catch (Exception ex) {
                this.MessageBody = "";
                parsed = false;
            }
            try {
                this.CommunicationName = jobject.getString(ARG_COMMUNICATION_NAME);

            } catch (Exception ex) {
                this.CommunicationName = "";
                parsed = false;
            }
            return parsed;
        } catch (Exception ex) {
            // Logs the ItemID rather than the exception message.
            Log.e(Communication.class.getSimpleName(), String.format("Error parsinf communication: %s", this.ItemID));
        }
        return false;
    }

    /**
     * Maps CommunicationType to a localized label; a value outside 0 to 6 gives "", and a null
     * type throws on unboxing.
     */
    public String getLabelCategory(Context context){
        switch (CommunicationType){
            case 2:
                return context.getString(R.string.label_MEETINGS);
            case 5:
                return context.getString(R.string.label_Documents);
            case 4:
                return context.getString(R.string.label_PreviewMeetings);
            case 3:
                return context.getString(R.string.label_invites);
            case 6:
                return context.getString(R.string.label_security);
            case 1:
                return context.getString(R.string.label_system);
            case 0:
                return context.getString(R.string.label_profile_other_info_group);
            default:
                return "";
        }
    }

    /**
     * Maps MessageType 0 to 3 to a mipmap id, for example 2 gives R.mipmap.ic_sms; any other value
     * returns -1. MessageType is null when the JSON lacked it, and intValue() then throws.
     */
    public int getIDIconService() {
        switch (MessageType.intValue()) {

            case 0:
                return R.mipmap.ic_email;
            case 1:
                return R.mipmap.ic_pec;
            case 2:
                return R.mipmap.ic_sms;
            case 3:
                return R.mipmap.ic_push;
        }
        return -1;
    }

    /**
     * Sorts in place and leaves a null list alone; a lower Priority comes first.
     */
    public static void sortCommunicationListForCategory(List<Communication> communicationList){
        if(communicationList!=null)
          Collections.sort(communicationList, (obj1, obj2) -> {
              int a;
              // A null Priority sorts after any set one: with obj1 null and obj2 at 3 this gives 1
              // - 0 = 1, so obj1 goes later. Two nulls give 0 and fall through to the date.
              if (obj1.Priority == null || obj2.Priority == null)
                  a = (obj1.Priority == null ? 1 : 0) - (obj2.Priority == null ? 1 : 0);
              else
                  a = obj1.Priority.compareTo(obj2.Priority);
              // The arguments are swapped so that, among equal priorities, the newer CreationDate
              // comes first. Each tied entry needs a non-null CreationDate, because compareTo is
              // called on it.
              if (a == 0) a = obj2.CreationDate.compareTo(obj1.CreationDate);
              return a ;
          });
    }
}
