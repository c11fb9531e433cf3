/*
 * Stores ConversationMessage objects in the ConversationMessage table of the shared
 * CDADataSource.database using static insert, update, upsert, delete and query methods. Each
 * method first checks that the shared database handle exists. When it is null, the method returns
 * false, 0, null or an empty list. The single-row writers build ContentValues with createdOn
 * formatted as text. Each List variant repeats one single-row call inside one transaction and
 * returns how many calls succeeded. Update, upsert and delete are keyed by messageID, and reads
 * map rows through ConversationMessageTable.ALL_COLUMNS and cursorToConversationMessage.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Models.ConversationMessage;
import com.dornetix.cda.Tables.ConversationMessageTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;

public class ConversationMessageDataSource
{

    /**
     * insert returns -1 when the row could not be written, so any other result is treated as
     * success.
     */
    private static final int DB_ERROR = -1;

    public static boolean insertConversationMessage(ConversationMessage conversationMessage)
    {
        // The pattern is zero-padded with the most significant field first, so createdOn text
        // sorts in time order; the createdOn ASC queries below order by that text.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
        boolean retValue = false;

        // A null message or a missing database skips the insert and returns false.
        if (conversationMessage != null && CDADataSource.database != null)
        {
            ContentValues values = new ContentValues();
            values.put("messageID", conversationMessage.messageID);
            values.put("conversationID", conversationMessage.conversationID);
            values.put("message", conversationMessage.message);
            // A missing date is stored as SQL NULL instead of being handed to the formatter, which
            // cannot format null.
            if (conversationMessage.createdOn != null)
                values.put("createdOn", simpleDateFormat.format(conversationMessage.createdOn));
            else
                values.putNull("createdOn");
            values.put("createdBy", conversationMessage.createdBy);
            values.put("creatorFirstName", conversationMessage.creatorFirstName);
            values.put("creatorLastName", conversationMessage.creatorLastName);
            values.put("creatorPpid", conversationMessage.creatorPpid);
            values.put("viewOrder", conversationMessage.viewOrder);
            values.put("replyTo", conversationMessage.replyTo);
            values.put("accepted", conversationMessage.accepted);
            values.put("isSync",
                    conversationMessage.isSync);

            // The result is the new row id on success, or -1 on a constraint or write failure,
            // which leaves retValue false.
            if (CDADataSource.database.insert("ConversationMessage", null, values) != DB_ERROR)
            {
                retValue = true;
            }

        }
        return retValue;
    }

    public static int insertConversationMessageList(List<ConversationMessage> conversationMessageList)
    {
        // A null list, an empty list or no database returns 0 without opening a transaction.
        if (conversationMessageList == null || conversationMessageList.size() == 0 || CDADataSource.database == null)
            return 0;

        int retValue = 0;
        // One transaction covers the whole batch, so every row is committed together when
        // endTransaction runs.
        CDADataSource.database.beginTransaction();
        try
        {
            for (int i = 0; i < conversationMessageList.size(); i++)
            {
                // Items that fail, including null items, are skipped and not rolled back; only
                // successful inserts are counted.
                if (insertConversationMessage(conversationMessageList.get(i)))
                    retValue++;
            }

            // This line is reached only if no insert throws; an exception skips it, and
            // endTransaction then rolls back the whole batch.
            CDADataSource.database.setTransactionSuccessful();
        }
        finally
        {
            // It sits in finally so the transaction always closes, committing or rolling back
            // depending on whether setTransactionSuccessful ran.
            CDADataSource.database.endTransaction();
        }
        return retValue;
    }

    /**
     * Upsert keyed on messageID: a lookup decides between updateConversationMessage and
     * insertConversationMessage, and the chosen method's result is returned.
     */
    public static boolean insertOrUpdateConversationMessage(ConversationMessage conversationMessage)
    {
        if (conversationMessage == null || CDADataSource.database == null)
            return false;

        //checks if record already exists
        try (Cursor cursorExistingVersion = CDADataSource.database.query("ConversationMessage", ConversationMessageTable.ALL_COLUMNS,
                "messageID=?",
                new String[]{String.valueOf(conversationMessage.messageID)}, null, null, null);)
        {
            // Any existing row with this messageID, even more than one, routes to update, which
            // then rewrites every matching row.
            int numRows = cursorExistingVersion.getCount();

            if (numRows > 0)
                return updateConversationMessage(conversationMessage);
            else
                return insertConversationMessage(conversationMessage);

        }

    }

    /**
     * Same transaction pattern as insertConversationMessageList, but each item is upserted; the
     * count includes both successful updates and successful inserts.
     */
    public static int insertOrUpdateConversationMessageList(List<ConversationMessage> conversationMessageList)
    {
        if (conversationMessageList == null || conversationMessageList.size() == 0 || CDADataSource.database == null)
            return 0;

        int retValue = 0;
        CDADataSource.database.beginTransaction();
        try
        {
            for (int i = 0; i < conversationMessageList.size(); i++)
            {
                if (insertOrUpdateConversationMessage(conversationMessageList.get(i)))
                    retValue++;
            }

            CDADataSource.database.setTransactionSuccessful();
        }
        finally
        {
            CDADataSource.database.endTransaction();
        }
        return retValue;
    }

    /**
     * Rewrites every column except messageID on the rows that match messageID; returns true only
     * when at least one row matched.
     */
    public static boolean updateConversationMessage(ConversationMessage conversationMessage)
    {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
        boolean retValue = false;

        if (conversationMessage != null && CDADataSource.database != null)
        {
            // messageID is left out of the values, so the key used in the where clause is never
            // changed.
            ContentValues values = new ContentValues();
            values.put("conversationID", conversationMessage.conversationID);
            values.put("message", conversationMessage.message);
            if (conversationMessage.createdOn != null)
                values.put("createdOn", simpleDateFormat.format(conversationMessage.createdOn));
            else
                values.putNull("createdOn");
            values.put("createdBy", conversationMessage.createdBy);
            values.put("creatorFirstName", conversationMessage.creatorFirstName);
            values.put("creatorLastName", conversationMessage.creatorLastName);
            values.put("creatorPpid", conversationMessage.creatorPpid);
            values.put("viewOrder", conversationMessage.viewOrder);
            values.put("replyTo", conversationMessage.replyTo);
            values.put("accepted", conversationMessage.accepted);
            values.put("isSync",
                    conversationMessage.isSync);

            // update returns the number of affected rows; 0 means no row has this messageID, and
            // no insert is attempted.
            if (CDADataSource.database.update("ConversationMessage", values, "messageID=?", new String[]{String.valueOf(conversationMessage.messageID)}) != 0)
            {
                retValue = true;
            }

        }
        return retValue;
    }

    /**
     * Batch update in one transaction; items with no matching row count as failures.
     */
    public static int updateConversationMessageList(List<ConversationMessage> conversationMessageList)
    {
        if (conversationMessageList == null || conversationMessageList.size() == 0 || CDADataSource.database == null)
            return 0;

        int retValue = 0;
        CDADataSource.database.beginTransaction();
        try
        {
            for (int i = 0; i < conversationMessageList.size(); i++)
            {
                if (updateConversationMessage(conversationMessageList.get(i)))
                    retValue++;
            }

            CDADataSource.database.setTransactionSuccessful();
        }
        finally
        {
            CDADataSource.database.endTransaction();
        }
        return retValue;
    }

    /**
     * Deletes rows by messageID; returns true when at least one row was removed.
     */
    public static boolean deleteConversationMessage(String messageID)
    {
        boolean retValue = false;

        if (CDADataSource.database == null)
            return false;

        if (CDADataSource.database.delete("ConversationMessage", "messageID = ?", new String[]{String.valueOf(messageID)}) != 0)
        {
            retValue = true;
        }

        return retValue;
    }

    /**
     * Deletes each item's messageID inside one transaction; a null item throws when its messageID
     * is read, which skips the commit and rolls back the batch.
     */
    public static int deleteConversationMessageList(List<ConversationMessage> conversationMessageList)
    {
        if (conversationMessageList == null || conversationMessageList.size() == 0 || CDADataSource.database == null)
            return 0;

        int retValue = 0;
        CDADataSource.database.beginTransaction();
        try
        {
            for (int i = 0; i < conversationMessageList.size(); i++)
            {
                if (deleteConversationMessage(conversationMessageList.get(i).messageID))
                    retValue++;
            }

            CDADataSource.database.setTransactionSuccessful();
        }
        finally
        {
            CDADataSource.database.endTransaction();
        }
        return retValue;
    }

    /**
     * Removes every message of one conversation; returns true when any row matched conversationID.
     */
    public static boolean deleteConversationMessages(String conversationID)
    {
        boolean retValue = false;

        if (CDADataSource.database == null)
            return false;

        if (CDADataSource.database.delete("ConversationMessage", "conversationID =?", new String[]{String.valueOf(conversationID)}) != 0)
        {
            retValue = true;
        }

        return retValue;
    }

    /**
     * Deletes all rows in the table
     *
     * @return true if the database is available
     */
    public static boolean deleteAllConversationMessages()
    {
        if (CDADataSource.database == null)
            return false;

        // A null where clause matches every row; the number removed is discarded, so an already
        // empty table still yields true.
        CDADataSource.database.delete("ConversationMessage", null, new String[0]);

        return true;
    }

    /**
     * Returns the first row for messageID, or null when there is none or no database.
     */
    public static ConversationMessage getConversationMessageById(String messageID)
    {
        ConversationMessage conversationMessage = null;

        if (CDADataSource.database == null)
            return null;

        Cursor cursor = CDADataSource.database.query("ConversationMessage", ConversationMessageTable.ALL_COLUMNS, "messageID=?", new
                String[]{messageID}, null, null, null);

        try (cursor)
        {

            // The count check ensures cursorToConversationMessage only reads from a positioned
            // row.
            if (cursor.getCount() > 0)
            {
                cursor.moveToFirst();
                conversationMessage = ConversationMessageTable.cursorToConversationMessage(cursor);
            }
        }
        return conversationMessage;
    }

    /**
     * Collects rows whose isSync equals 0, oldest createdOn first; a missing database gives an
     * empty list rather than null.
     */
    public static List<ConversationMessage> getAllMessagesNotSynched()
    {
        List<ConversationMessage> conversationMessageList = new ArrayList<>();

        if (CDADataSource.database == null)
            return conversationMessageList;

        Cursor cursor = CDADataSource.database.query("ConversationMessage", ConversationMessageTable.ALL_COLUMNS, "isSync =? ", new String[]{String.valueOf(0)}, null, null, "createdOn ASC");

        try (cursor)
        {
            cursor.moveToFirst();
            // On an empty cursor isAfterLast is already true, so the loop body never runs.
            while (!cursor.isAfterLast())
            {
                ConversationMessage conversationMessage = ConversationMessageTable.cursorToConversationMessage(cursor);
                // Results are added without a null check, so a null from the mapper would appear
                // in the list.
                conversationMessageList.add(conversationMessage);
                cursor.moveToNext();
            }
        }
        return conversationMessageList;
    }

    /**
     * Returns one conversation's messages oldest first, dropping any row the mapper returns as
     * null.
     */
    public static List<ConversationMessage> getAllConversationMessages(String conversationID)
    {
        List<ConversationMessage> conversationMessageList = new ArrayList<>();

        // Unlike getAllMessagesNotSynched, a missing database yields null here instead of an empty
        // list, so callers must check for null.
        if (CDADataSource.database == null)
            return null;

        Cursor cursor = CDADataSource.database.query("ConversationMessage", ConversationMessageTable.ALL_COLUMNS, "conversationID=?", new String[]{conversationID}, null, null, "createdOn ASC");

        try (cursor) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                ConversationMessage conversationMessage = ConversationMessageTable.cursorToConversationMessage(cursor);
                if (conversationMessage != null)
                    conversationMessageList.add(conversationMessage);
                cursor.moveToNext();
            }
        }
        return conversationMessageList;
    }
}
