/*
 * Models a discussion thread attached to another record, which it identifies by target table name
 * and key, and converts the thread to and from server JSON. fromJSON reads each field with its own
 * default, then resolves the owning company id through getCpid. getCpid looks the target up in the
 * meeting, attachment or folder data sources and, failing that, asks the open discussions screen.
 * Message entries are parsed by ConversationMessage.fromJSON, and getJSON writes a subset of the
 * fields back into JSON.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentFolderDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Fragment.ConversationListFragment;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Conversation {
    public String conversationID;
    public Integer type;
    public Integer state;
    public String topic;
    public String path;
    public String targetTableName;
    public String targetTableKeyName;
    public String targetTableKeyValue;
    public Date createdOn;
    public String createdBy;
    public Date updatedOn;
    public String updatedBy;
    public String creatorFirstName;
    public String creatorLastName;
    public Integer messagesCount;
    public Date lastUpdate;
    public Integer notificationsCount;
    public boolean notify;
    /**
     * Starts empty, but fromJSON sets it to null when the payload has no Messages key.
     */
    public List<ConversationMessage> conversationMessages = new ArrayList<>();
    /**
     * Nothing in this class fills it, so it stays empty after fromJSON.
     */
    public List<QuestionAnswer> questionAnswers = new ArrayList<>();
    public String cpid;


    /**
     * Null input gives null. An element that is not a JSON object aborts the loop and returns
     * null, dropping the conversations already parsed.
     */
    public static ArrayList<Conversation> fromJSON(JSONArray array) {
        if (array == null) return null;
        ArrayList<Conversation> conversations = new ArrayList<>();
        try {
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    Conversation topic = fromJSON(array.getJSONObject(i));
                    if (topic != null) conversations.add(topic);
                }
            }
            return conversations;
        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing Note list");
            return null;
        }
    }

    /**
     * Never returns null; null input gives an empty list, and elements that fail are logged and
     * skipped.
     */
    public static List<Conversation> getDeleted(JSONArray array) {
        List<Conversation> items = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    Conversation item = Conversation.fromJSON(array.getJSONObject(i));
                    if (item != null) items.add(item);
                } catch (Exception ex) {
                    Log.e("CDALOG", "Error parsing deleted Conversation");
                }
            }
        }
        return items;
    }

    /**
     * Resolves the company id from the record the conversation targets, with the data source
     * chosen by targetTableName; for example, "Attachment" looks up targetTableKeyValue through
     * AttachmentDataSource. An unknown table name, or a target not found, leaves "". A null
     * targetTableName would throw in the switch, but fromJSON sets it to "" when it is missing.
     */
    public String getCpid() {
        String cpid = "";

        switch (this.targetTableName) {
            case "Meeting":
                Meeting meeting = MeetingDataSource.getMeetingById(this.targetTableKeyValue);
                if (meeting != null) cpid = meeting.cpid;
                break;

            case "Attachment":
                Attachment attachment = AttachmentDataSource.getAttachmentById(this.targetTableKeyValue, false);
                if (attachment != null) cpid = attachment.cpid;
                break;

            case "AttachmentFolder":
                AttachmentFolder attachmentFolder = AttachmentFolderDataSource.getAttachmentFolderById(this.targetTableKeyValue);
                if (attachmentFolder != null) cpid = attachmentFolder.cpid;
                break;

            default:
                break;
        }

        //from discussions list
        if (StringUtils.isBlank(cpid) && App.getInstance().state.currentScreen.equals("DISCUSSIONS")) {
            // Assumes the current activity is MainActivity showing a ConversationListFragment.
            // Otherwise the cast throws, and when this is called from fromJSON that exception
            // becomes cpid "".
            ConversationListFragment frag = (ConversationListFragment) ((MainActivity) App.getInstance().getCurrentActivity()).getCurrentFragment();
            cpid = frag.getCompany();
        }

        return cpid;
    }

    /**
     * Writes the server key names. path, creator names, counts, notify and cpid are not written.
     * Android's JSONObject.put drops a key whose value is null, so unset fields such as a null
     * topic are left out rather than written as null.
     */
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("Id", conversationID);
            json.put("Type", type);
            json.put("State", state);
            json.put("Topic", topic);
            json.put("TargetTableName", targetTableName);
            json.put("TargetTableKeyName", targetTableKeyName);
            json.put("TargetTableKeyValue", targetTableKeyValue);
            // Dates go out through formatIsoUtc, while fromJSON reads them back through
            // parseUtcDate.
            json.put("CreatedOn", DateUtils.formatIsoUtc(createdOn));
            json.put("CreatedBy", createdBy);
            json.put("UpdatedOn", DateUtils.formatIsoUtc(updatedOn));
            json.put("UpdatedBy", updatedBy);
            json.put("LastUpdate", DateUtils.formatIsoUtc(lastUpdate));
        } catch (Exception ex) {
            Log.e("CDALOG", "error preparing conversation JSON object");
        }
        return json;
    }

    /**
     * Returns null only for null input or an error outside the per-field tries. Missing integers
     * default to 0, strings to "" and dates to null. Id, CreatedBy and UpdatedBy are uppercased,
     * and the creator names keep their case.
     */
    public static Conversation fromJSON(JSONObject json) {
        if (json == null) return null;
        Conversation conversation = null;
        try {
            conversation = new Conversation();
            try {
                conversation.conversationID = json.getString("Id").toUpperCase();
            } catch (Exception ex) {
                conversation.conversationID = "";
            }
            try {
                conversation.type = json.getInt("Type");
            } catch (Exception ex) {
                conversation.type = 0;
            }
            try {
                conversation.state = json.getInt("State");
            } catch (Exception ex) {
                conversation.state = 0;
            }
            try {
                conversation.topic = json.getString("Topic");
            } catch (Exception ex) {
                conversation.topic = "";
            }
            try {
                conversation.path = json.getString("Path");
            } catch (Exception ex) {
                conversation.path = "";
            }
            try {
                conversation.targetTableName = json.getString("TargetTableName");
            } catch (Exception ex) {
                conversation.targetTableName = "";
            }
            try {
                conversation.targetTableKeyName = json.getString("TargetTableKeyName");
            } catch (Exception ex) {
                conversation.targetTableKeyName = "";
            }
            try {
                conversation.targetTableKeyValue = json.getString("TargetTableKeyValue");
            } catch (Exception ex) {
                conversation.targetTableKeyValue = "";
            }
            try {
                conversation.createdOn = DateUtils.parseUtcDate(json.getString("CreatedOn"));
            } catch (Exception ex) {
                conversation.createdOn = null;
            }
            try {
                conversation.createdBy = json.getString("CreatedBy").toUpperCase();
            } catch (Exception ex) {
                conversation.createdBy = "";
            }
            try {
                conversation.updatedOn = DateUtils.parseUtcDate(json.getString("UpdatedOn"));
            } catch (Exception ex) {
                conversation.updatedOn = null;
            }
            try {
                conversation.updatedBy = json.getString("UpdatedBy").toUpperCase();
            } catch (Exception ex) {
                conversation.updatedBy = "";
            }
            try {
                conversation.creatorFirstName = json.getString("CreatedByFirstName");
            } catch (Exception ex) {
                conversation.creatorFirstName = "";
            }
            try {
                conversation.creatorLastName = json.getString("CreatedByLastName");
            } catch (Exception ex) {
                conversation.creatorLastName = "";
            }
            try {
                conversation.messagesCount = json.getInt("MessagesCount");
            } catch (Exception ex) {
                conversation.messagesCount = 0;
            }
            try {
                conversation.lastUpdate = DateUtils.parseUtcDate(json.getString("LastUpdate"));
            } catch (Exception ex) {
                conversation.lastUpdate = null;
            }
            try {
                conversation.notificationsCount = json.getInt("NotificationsCount");
            } catch (Exception ex) {
                conversation.notificationsCount = 0;
            }
            try {
                conversation.notify = json.getBoolean("Notify");
            } catch (Exception ex) {
                conversation.notify = false;
            }
            try {
                // Must run after targetTableName and targetTableKeyValue are read, because getCpid
                // looks the target up by them.
                conversation.cpid = conversation.getCpid();
            } catch (Exception ex) {
                conversation.cpid = "";
            }
            try {
                // A missing Messages key sets the list to null. A Messages value that is not an
                // array throws before the assignment and leaves the initial empty list in place.
                if (json.has("Messages"))
                    conversation.conversationMessages = ConversationMessage.fromJSON(json.getJSONArray("Messages"));
                else
                    conversation.conversationMessages = null;
            } catch (Exception ex) {
                Log.e("CDALOG", "Error deserializing attachments of folder");
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Error deserializing Conversation");
            return null;
        }
        return conversation;
    }
}
