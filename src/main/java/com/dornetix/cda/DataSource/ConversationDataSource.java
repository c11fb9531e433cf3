package com.dornetix.cda.DataSource;

import android.content.ContentValues;
import android.text.TextUtils;
import android.util.Log;

import com.dornetix.cda.Models.Conversation;
import com.dornetix.cda.Tables.ConversationTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

/**
 * Static helpers over the shared CDADataSource.database. Every method returns false, 0, an empty
 * list or null when that database is null, and none opens a connection itself.
 */
public class ConversationDataSource {

    private static final int DB_ERROR = -1;

    public static boolean insertConversation(Conversation conv) {


        // Dates are stored as zero-padded "yyyy-MM-dd HH:mm:ss" text, so comparing them as strings
        // matches time order. The createdOn range filter and the ORDER BY clauses below depend on
        // this. A new formatter is built on each call, so no instance is shared between threads.
        SimpleDateFormat sdf_ul = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);

        if (conv == null) return false;
        if (CDADataSource.database == null) {
            return false;
        }

        boolean convSaved = false;

        ContentValues values = new ContentValues();
        values.put("conversationID", conv.conversationID);
        values.put("type", conv.type);
        values.put("state", conv.state);
        values.put("topic", conv.topic);
        values.put("path", conv.path);
        values.put("cpid", conv.cpid);
        values.put("targetTableName", conv.targetTableName);
        values.put("targetTableKeyName", conv.targetTableKeyName);
        values.put("targetTableKeyValue", conv.targetTableKeyValue);
        if (conv.createdOn != null) {
            values.put("createdOn", sdf_ul.format(conv.createdOn));
        } else {
            values.putNull("createdOn");
        }
        values.put("createdBy", conv.createdBy);
        if (conv.updatedOn != null) {
            values.put("updatedOn", sdf_ul.format(conv.updatedOn));
        } else {
            values.putNull("updatedOn");
        }
        values.put("updatedBy", conv.updatedBy);

        values.put("creatorFirstName", conv.creatorFirstName);
        values.put("creatorLastName", conv.creatorLastName);
        values.put("messagesCount", conv.messagesCount);
        if (conv.lastUpdate != null) {
            values.put("lastUpdate", sdf_ul.format(conv.lastUpdate));
        } else {
            values.putNull("lastUpdate");
        }
        values.put("notificationsCount", conv.notificationsCount);
        values.put("notify", conv.notify);

        // Insert the conversation
        if (CDADataSource.database.insert("Conversation", null, values) != DB_ERROR) {
            convSaved = true;
        }

        // Insert all messages
        if (convSaved) {
            // Messages are written only after the conversation row exists. A null or empty message
            // list leaves the result decided by the conversation row alone.
            if (conv.conversationMessages != null) {
                if (conv.conversationMessages.size() > 0) {
                    int resInsertSteps = ConversationMessageDataSource.insertConversationMessageList(conv.conversationMessages);
                    // A false result can still leave the conversation row written. Nothing here
                    // removes it when the message insert reports 0.
                    if (resInsertSteps > 0) {
                        convSaved = true;
                    } else {
                        convSaved = false;
                    }
                }
            }
        }

        return convSaved;
    }

    public static int insertConversationList(List<Conversation> convList) {

        int addedConversations = 0;

        if (convList == null) return addedConversations;
        if (convList.size() == 0) return addedConversations;
        if (CDADataSource.database == null) return addedConversations;

        // One transaction wraps the whole list. insertConversation opens none of its own.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < convList.size(); i++) {
                if (insertConversation(convList.get(i))) {
                    addedConversations++;
                }
            }
            // mark the transaction as successful so that its changes are committed
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            // commits if marked successful, otherwise rolls back
            CDADataSource.database.endTransaction();
        }

        return addedConversations;
    }

    public static boolean updateConversation(Conversation conv) {


        SimpleDateFormat sdf_ul = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);

        if (conv == null) return false;
        if (CDADataSource.database == null) {
            return false;
        }

        boolean convUpdated = false;

        ContentValues values = new ContentValues();
        // When updating we don't need to change the ID
        values.put("type", conv.type);
        values.put("state", conv.state);
        values.put("topic", conv.topic);
        values.put("path", conv.path);
        values.put("cpid", conv.cpid);
        values.put("targetTableName", conv.targetTableName);
        values.put("targetTableKeyName", conv.targetTableKeyName);
        values.put("targetTableKeyValue", conv.targetTableKeyValue);
        if (conv.createdOn != null) {
            values.put("createdOn", sdf_ul.format(conv.createdOn));
        } else {
            values.putNull("createdOn");
        }
        values.put("createdBy", conv.createdBy);
        if (conv.updatedOn != null) {
            values.put("updatedOn", sdf_ul.format(conv.updatedOn));
        } else {
            values.putNull("updatedOn");
        }
        values.put("updatedBy", conv.updatedBy);

        values.put("creatorFirstName", conv.creatorFirstName);
        values.put("creatorLastName", conv.creatorLastName);
        values.put("messagesCount", conv.messagesCount);
        if (conv.lastUpdate != null) {
            values.put("lastUpdate", sdf_ul.format(conv.lastUpdate));
        } else {
            values.putNull("lastUpdate");
        }
        values.put("notificationsCount", conv.notificationsCount);
        values.put("notify", conv.notify);

        // update returns the number of rows changed. 0 means no row has this conversationID, so
        // the result is false and the messages are left untouched.
        if (CDADataSource.database.update("Conversation", values, "conversationID=?",
                new String[]{String.valueOf(conv.conversationID)}) != 0) {
            convUpdated = true;
        }

        // Update all messages
        if (convUpdated) {
            if (conv.conversationMessages != null) {
                if (conv.conversationMessages.size() > 0) {
                    // Messages go through insert-or-update, because an updated conversation may
                    // carry messages that are not stored yet.
                    int resUpdateSteps = ConversationMessageDataSource.insertOrUpdateConversationMessageList(conv.conversationMessages);
                    if (resUpdateSteps > 0) {
                        convUpdated = true;
                    } else {
                        convUpdated = false;
                    }
                }
            }
        }

        return convUpdated;
    }

    /*
    * Inserts a Conversation in the database or updates it if it already exists.
    * */
    public static boolean insertOrUpdateConversation(Conversation conv) {

        boolean convPresent = false;

        if ((conv != null)) {

            if (CDADataSource.database == null) {
                return false;
            }

            // Check if Conversation already exists
            Cursor cursor = CDADataSource.database.query("Conversation",
                    ConversationTable.ALL_COLUMNS, "conversationID=?", new String[]{String.valueOf(conv.conversationID)}, null, null, null);
            // returns an int, representing the number of entries with the specified conversationID. conversationID should be unique, so count should be only 0 or 1
            try {
                // Any count above 0 sends the conversation to updateConversation, which changes
                // every row with this ID.
                convPresent = (cursor.getCount() > 0);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            if (convPresent) {
                // If it already exists, update it
                return updateConversation(conv);
            } else {
                // If it does NOT exist, try to insert it
                return insertConversation(conv);
            }

        }

        return false;
    }

    public static int insertOrUpdateConversationList(List<Conversation> convList) {

        int savedConversations = 0;

        if (convList == null) return savedConversations;
        if (convList.size() == 0) return savedConversations;
        if (CDADataSource.database == null) return savedConversations;

        // As in insertConversationList, one transaction is committed even when individual items
        // fail.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < convList.size(); i++) {
                if (insertOrUpdateConversation(convList.get(i))) {
                    savedConversations++;
                }
            }
            // mark the transaction as successful so that its changes are committed
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            // commits if marked successful, otherwise rolls back
            CDADataSource.database.endTransaction();
        }

        return savedConversations;
    }

    public static int updateConversationList(List<Conversation> convList) {

        int updatedConversations = 0;

        if (convList == null) return updatedConversations;
        if (convList.size() == 0) return updatedConversations;
        if (CDADataSource.database == null) return updatedConversations;

        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < convList.size(); i++) {
                if (updateConversation(convList.get(i))) {
                    updatedConversations++;
                }
            }
            // mark the transaction as successful so that its changes are committed
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            // commits if marked successful, otherwise rolls back
            CDADataSource.database.endTransaction();
        }

        return updatedConversations;
    }

    /*
     * Deletes all conversations from the database.
     * */
    public static boolean deleteAllConversation() {
        if (CDADataSource.database == null) {
            return false;
        }

        // Only Conversation rows are deleted. Their messages stay, and the result is true whenever
        // the database is open.
        CDADataSource.database.delete("Conversation", null, new String[]{});

        return true;
    }

    /*
     * Deletes all conversations having conversationIDs not in list.
     * */
    public static boolean deleteConversationsNotInList(List<Conversation> convList) {

        // The functions returns false if there is at least an error, otherwise it returns true
        int numErrors = 0;

        if (convList == null) return false;
        if (convList.size() == 0) return false;
        if (CDADataSource.database == null) return false;

        // targetTableName and targetTableKeyValue are taken from the first conversation of convList
        String targetTableNameCurrent = convList.get(0).targetTableName;
        String targetTableKeyValueCurrent = convList.get(0).targetTableKeyValue;

        // list to hold the where clause arguments
        String[] mWhereValues = new String[2 + convList.size()];

        // String.valueOf turns a null String into the text "null", which is then matched
        // literally.
        mWhereValues[0] = String.valueOf(targetTableNameCurrent);
        mWhereValues[1] = String.valueOf(targetTableKeyValueCurrent);

        for (int i = 0; i < convList.size(); i++) {
            mWhereValues[2 + i] = convList.get(i).conversationID;
        }

        // The number of "?" placeholders in the NOT IN list must equal convList.size() to line up
        // with mWhereValues.
        String mWhere = "targetTableName=? AND "
                      + "targetTableKeyValue=? AND "
                      + "conversationID NOT IN ("
                      + TextUtils.join(",", Collections.nCopies(convList.size(), "?"))
                      + ")";

        // Loop through all these conversations and delete them
        try (Cursor cursor = CDADataSource.database.query("Conversation",
                ConversationTable.ALL_COLUMNS, mWhere, mWhereValues, null, null, null)) {
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                // Convert cursorToConversation to a Conversation
                Conversation conv = ConversationTable.cursorToConversation(cursor);

                // Delete first all messages connected to this conversation
                ConversationMessageDataSource.deleteConversationMessages(conv.conversationID);

                // Delete the conversation from database
                if (!deleteConversation(conv.conversationID)){
                    numErrors++;
                }

                cursor.moveToNext();
            }

        } catch (Exception e) {
            Log.e("CDALOG", e.getMessage());
            // An exception counts as a single error, and the remaining rows are not processed.
            numErrors++;
        }

        // The functions returns false if there is at least an error, otherwise it returns true
        return (numErrors == 0);
    }

    // pass a conversationID to delete a specific conversation.
    public static boolean deleteConversation(String conversationID) {

        boolean success = false;
        if (CDADataSource.database == null) {
            return false;
        }
        // delete conversation where conversationID = conversationID
        int cnt = CDADataSource.database.delete("Conversation", "conversationID =?", new String[]{conversationID});
        // The result is true only if at least one row matched the ID.
        if (cnt != 0) {
            success = true;
        }
        return success;
    }

    /*
     * Deletes the given conversations in a single transaction and returns how many were deleted.
     * */
    public static int deleteConversationList(List<Conversation> convList) {

        int deletedConversations = 0;

        if (convList == null) return deletedConversations;
        if (convList.size() == 0) return deletedConversations;
        if (CDADataSource.database == null) return deletedConversations;

        // As with the other list methods, the transaction commits whatever was deleted. The count
        // covers only IDs that matched a row.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < convList.size(); i++) {
                if (deleteConversation(convList.get(i).conversationID)) {
                    deletedConversations++;
                }
            }
            // mark the transaction as successful so that its changes are committed
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            // commits if marked successful, otherwise rolls back
            CDADataSource.database.endTransaction();
        }

        return deletedConversations;
    }

    /*
     * Retrieves all conversations for a given tableName and tableKeyValue.
     * */
    public static List<Conversation> getAllConversations(String targetTableName, String targetTableKeyValue) {
        List<Conversation> outList = new ArrayList<>();

        if (CDADataSource.database == null) {
            return outList;
        }
        // exclude conversations with state 255
        try (Cursor cursor = CDADataSource.database.query("Conversation",
                ConversationTable.ALL_COLUMNS, "targetTableName=? " +
                                                         "AND targetTableKeyValue=? " +
                                                         "AND state!=?",
                new String[]{String.valueOf(targetTableName),
                             String.valueOf(targetTableKeyValue),
                             String.valueOf(255)}, null, null, "createdOn DESC")) {
            cursor.moveToFirst();

            // Loop through all entries
            while (!cursor.isAfterLast()) {
                // Convert cursorToConversation to a Conversation
                Conversation conv = ConversationTable.cursorToConversation(cursor);
                outList.add(conv);
                cursor.moveToNext();
            }
        }

        return outList;
    }
    /*
     * Retrieves all conversations for a given tableName and tableKeyValue, having a type.
     * */
    public static List<Conversation> getConversationsByType(String targetTableName, String targetTableKeyValue, int type) {
        List<Conversation> outList = new ArrayList<>();

        if (CDADataSource.database == null) {
            return outList;
        }
        // exclude conversations with state 255
        try (Cursor cursor = CDADataSource.database.query("Conversation",
                ConversationTable.ALL_COLUMNS, "targetTableName=? " +
                                                         "AND targetTableKeyValue=? " +
                                                         "AND state!=?" + " AND type=" + type,
                new String[]{String.valueOf(targetTableName),
                             String.valueOf(targetTableKeyValue),
                             String.valueOf(255)}, null, null, "createdOn DESC")) {
            cursor.moveToFirst();

            // Loop through all entries
            while (!cursor.isAfterLast()) {
                // Convert cursorToConversation to a Conversation
                Conversation conv = ConversationTable.cursorToConversation(cursor);
                outList.add(conv);
                cursor.moveToNext();
            }
        }

        return outList;
    }
    /*
     * Retrieves the conversations of a cpid created between dateFrom and dateTo, filtered by:
     * - topic containing topic, if given
     * - type equal to type, if given and not -1
     * - state equal to state, if given and not -1, otherwise state != 255
     * - notificationsCount > 0, if notification is true
     * ordered by updatedOn descending.
     **/
    public static List<Conversation> getConversationsFromFilter(String topic, String cpid, Integer type, Integer state, boolean notification, String dateFrom, String dateTo) {
        List<Conversation> conversations = new ArrayList<>();

        if (CDADataSource.database == null) return conversations;

        // conditions joined with AND, and their arguments
        ArrayList<String> mWhereConditions = new ArrayList<>();
        ArrayList<String> mWhereValues = new ArrayList<>();

        // we always filter by cpid and creation date range
        mWhereConditions.add("cpid =?");
        mWhereValues.add(cpid);
        mWhereConditions.add("createdOn >=?");
        mWhereValues.add(dateFrom);
        mWhereConditions.add("createdOn <=?");
        mWhereValues.add(dateTo);

        // Add topic in filter if it has been specified
        if (topic != null) {
            if (!topic.isEmpty()) {
                mWhereConditions.add("topic LIKE ?");
                // The % wrapping matches topic anywhere in the text. Any % or _ inside topic still
                // acts as a LIKE wildcard.
                mWhereValues.add("%" + topic + "%");
            }
        }

        // Add type in filter if it has been specified
        if (type != null && type !=-1) {
            mWhereConditions.add("type =?");
            mWhereValues.add(String.valueOf(type));
        }

        // Add state in filter if it has been specified, otherwise exclude state 255
        if (state != null && state!=-1) {
            mWhereConditions.add("state =?");
            mWhereValues.add(String.valueOf(state));
        } else {
            mWhereConditions.add("state !=?");
            mWhereValues.add(String.valueOf(255));
        }

        // add notification in filter if it has been specified
        if (notification) {
            // This condition has no placeholder, so mWhereValues can be shorter than
            // mWhereConditions. Only the "?" count has to match.
            mWhereConditions.add("notificationsCount > 0");
        }

        // Convert the arguments list to the array passed to the query
        String mWhereArgsArr[] = new String[mWhereValues.size()];
        mWhereArgsArr = mWhereValues.toArray(mWhereArgsArr);

        // Unlike the other queries, results here are sorted by updatedOn, newest first.
        String selectQuery = "SELECT * FROM Conversation WHERE " + TextUtils.join(" AND ", mWhereConditions) + " ORDER BY updatedOn DESC";
        try (Cursor cursor2 = CDADataSource.database.rawQuery(selectQuery, mWhereArgsArr)) {
            cursor2.moveToFirst();
            while (!cursor2.isAfterLast()) {
                // Convert cursorToConversation to a Conversation
                Conversation conv = ConversationTable.cursorToConversation(cursor2);
                conversations.add(conv);
                cursor2.moveToNext();
            }
        }

        return conversations;
    }

    /*
     * Retrieves the conversation with the given ID.
     * */
    public static Conversation getConversationById(String conversationID) {
        Conversation conv = null;
        if (CDADataSource.database == null) {
            return null;
        }

        try (Cursor cursor = CDADataSource.database.query("Conversation",
                ConversationTable.ALL_COLUMNS, "conversationID=?",
                new String[]{conversationID}, null, null, null)) {
            int nEntries = cursor.getCount();
            // Only the first matching row is read. The result is null when no row has this ID.
            if (nEntries > 0) {
                cursor.moveToFirst();

                // Convert cursorToConversation to a Conversation
                conv = ConversationTable.cursorToConversation(cursor);
            }
        }

        return conv;
    }
}
