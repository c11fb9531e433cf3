/*
 * Models one message in a conversation and converts it to and from server JSON. The single-object
 * fromJSON reads each field in its own try with a default. The array versions collect its results:
 * one aborts at a bad element and the other skips it. getJSON writes a subset of the fields back
 * out.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.Utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversationMessage {

    public String messageID;
    public String conversationID;
    public String message;
    public Date createdOn;
    public String createdBy;
    public String creatorFirstName;
    public String creatorLastName;
    public String creatorPpid;
    /**
     * fromJSON always sets this to true; a message created with new starts false.
     */
    public boolean isSync;
    /**
     * Read from ViewOrder; it is -1 when the JSON lacks that key.
     */
    public int viewOrder;

    public String replyTo;
    public boolean accepted;


    /**
     * Null input gives null. An element that is not a JSON object aborts the loop and returns
     * null, discarding the messages already parsed.
     */
    public static ArrayList<ConversationMessage> fromJSON(JSONArray array) {
        if (array == null) return null;
        ArrayList<ConversationMessage> messages = new ArrayList<>();
        try {
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    ConversationMessage topic = fromJSON(array.getJSONObject(i));
                    if (topic != null) messages.add(topic);
                }
            }
            return messages;
        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing Note list");
            return null;
        }
    }

    /**
     * Never returns null; null input gives an empty list, and failing elements are logged and
     * skipped.
     */
    public static List<ConversationMessage> getDeleted(JSONArray array) {
        List<ConversationMessage> items = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    ConversationMessage item = ConversationMessage.fromJSON(array.getJSONObject(i));
                    if (item != null) items.add(item);
                } catch (Exception ex) {
                    Log.e("CDALOG", "Error parsing deleted Conversation");
                }
            }
        }
        return items;
    }

    /**
     * Only six fields are written; replyTo, viewOrder, isSync and the creator name and PPID fields
     * are left out.
     */
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("Id", messageID);
            json.put("ConversationId", conversationID);
            json.put("Message", message);
            // The date goes out through formatIsoUtc, while fromJSON reads it back through
            // parseUtcDate.
            json.put("CreatedOn", DateUtils.formatIsoUtc(createdOn));
            json.put("CreatedBy", createdBy);
            json.put("Accepted", accepted);
        } catch (Exception ex) {
            Log.e("CDALOG", "error preparing conversation JSON object");
        }
        return json;
    }

    public static ConversationMessage fromJSON(JSONObject json) {
        if (json == null) return null;
        ConversationMessage message = null;
        try {
            message = new ConversationMessage();
            // Set before any field is read, so every message built here carries it even if later
            // reads fall back to defaults.
            message.isSync = true;
            try {
                // Returns null only for null input or an error outside the per-field tries. A
                // missing string becomes "", a missing date becomes null and a missing Accepted
                // becomes false.
                message.messageID = json.getString("Id").toUpperCase();
            } catch (Exception ex) {
                message.messageID = "";
            }
            try {
                message.conversationID = json.getString("ConversationId").toUpperCase();
            } catch (Exception ex) {
                message.conversationID = "";
            }
            try {
                message.message = json.getString("Message");
            } catch (Exception ex) {
                message.message = "";
            }
            try {
                message.createdOn = DateUtils.parseUtcDate(json.getString("CreatedOn"));
            } catch (Exception ex) {
                message.createdOn = null;
            }
            try {
                message.createdBy = json.getString("CreatedBy").toUpperCase();
            } catch (Exception ex) {
                message.createdBy = "";
            }
            try {
                // Unlike the creator names in Conversation, these come from FirstName and LastName
                // and are uppercased.
                message.creatorFirstName = json.getString("FirstName").toUpperCase();
            } catch (Exception ex) {
                message.creatorFirstName = "";
            }
            try {
                message.creatorLastName = json.getString("LastName").toUpperCase();
            } catch (Exception ex) {
                message.creatorLastName = "";
            }
            try {
                message.creatorPpid = json.getString("PPID").toUpperCase();
            } catch (Exception ex) {
                message.creatorPpid = "";
            }
            try {
                message.viewOrder = json.getInt("ViewOrder");
            } catch (Exception ex) {
                message.viewOrder = -1;
            }
            try {
                // Uppercased like messageID, so the two hold ids in the same casing.
                message.replyTo = json.getString("ReplyTo").toUpperCase();
            } catch (Exception ex) {
                message.replyTo = "";
            }
            try {
                message.accepted = json.getBoolean("Accepted");
            } catch (Exception ex) {
                message.accepted = false;
            }

        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing ConversationMessage");
            return null;
        }
        return message;
    }
}
