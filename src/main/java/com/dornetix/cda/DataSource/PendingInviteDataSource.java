/*
 * Stores PendingInvite objects in the PendingInvites table through the shared
 * CDADataSource.database handle, mapping model fields onto differently named columns by hand.
 * Reads go through PendingInviteTable.cursorToPendingInvite and writes through ContentValues.
 * inviteId, stored in the conversationID column, is the key for lookup, update and delete. Dates
 * are written as "yyyy-MM-dd HH:mm:ss" text with Locale.ITALY, and the list methods wrap the
 * single-row methods in one transaction.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Models.PendingInvite;
import com.dornetix.cda.Tables.PendingInviteTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class PendingInviteDataSource {

    /**
     * Value that SQLiteDatabase.insert returns on failure; insertPendingInvite compares against
     * it.
     */
    private static final int DB_ERROR = -1;

    /**
     * Empties the table and returns true whenever the database handle exists, however many rows
     * were removed.
     */
    public static boolean deleteAllPendingInvite(){

        if (null == CDADataSource.database)
            return false;

        CDADataSource.database.delete("PendingInvites", null, new String[]{});
        return true;
    }

    /**
     * Deletes the invite whose conversationID equals id and returns true only when a row was
     * removed.
     */
    public static boolean deletePendingInvite(String id){

        if (null == CDADataSource.database)
            return false;

        return (0 != CDADataSource.database.delete("PendingInvites", "conversationID =?", new String[]{id}));
    }

    /**
     * Returns all invites sorted by createdBy in descending order. That column holds the formatted
     * inviteDate, so the latest invite date comes first, because text order follows time order for
     * this pattern.
     */
    public static List<PendingInvite> getAllPendingInvites(){

        List<PendingInvite> theList = new ArrayList<>();

        if (null == CDADataSource.database)
            return theList;

        Cursor cursor = CDADataSource.database.query("PendingInvites", PendingInviteTable.ALL_COLUMNS, null, null, null, null, "createdBy DESC");

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PendingInvite item = PendingInviteTable.cursorToPendingInvite(cursor);
                theList.add(item);
                cursor.moveToNext();
            }
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }

        return theList;
    }

    /**
     * Returns the first invite whose conversationID equals id, or null if none matches or the
     * database is not open.
     */
    public static PendingInvite getPendingInviteById(String id){

        if (null == CDADataSource.database)
            return null;

        PendingInvite retVal=null;
        Cursor cursor = CDADataSource.database.query("PendingInvites", PendingInviteTable.ALL_COLUMNS, "conversationID=?", new String[]{id}, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                retVal = PendingInviteTable.cursorToPendingInvite(cursor);
            }
        }
        finally {
            if(cursor!=null)
                cursor.close();
        }
        return retVal;
    }

    /**
     * Counts the rows keyed by inviteId, then updates when one exists and inserts otherwise. The
     * check and the write are separate statements unless they run inside the transaction of
     * insertOrUpdatePendingInviteList.
     */
    public static boolean insertOrUpdatePendingInvite(PendingInvite theData){

        if ( (null == theData) || (null == CDADataSource.database))
            return false;

        int numberOfRows = 0;

        Cursor cursor = CDADataSource.database.query("PendingInvites", PendingInviteTable.ALL_COLUMNS, "conversationID=?", new String[]{String.valueOf(theData.inviteId)}, null, null, null);

        try {
            numberOfRows = cursor.getCount();
        }
        finally {
            if (cursor != null)
                cursor.close();
        }

        return (numberOfRows > 0) ? updatePendingInvite(theData) : insertPendingInvite(theData);
    }

    /**
     * Upserts each invite inside one transaction and returns how many writes succeeded; an
     * exception rolls back all of them.
     */
    public static int insertOrUpdatePendingInviteList(List<PendingInvite> inputList){
        int count = 0;

        if (null == inputList)
            return count;

        if (inputList.size() == 0)
            return count;

        if (null == CDADataSource.database)
            return count;

        CDADataSource.database.beginTransaction();
        try {
            for(int i = 0; i < inputList.size(); ++i) {
                if (PendingInviteDataSource.insertOrUpdatePendingInvite(inputList.get(i)))
                    ++count;
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return count;
    }

    /**
     * Maps each model field to its column: inviteId to conversationID, mid to type, meetingTitle
     * to state, and so on, with meetingDate in createdOn and inviteDate in createdBy.
     * updatePendingInvite uses the same mapping, so a change here must be made there as well.
     */
    public static boolean insertPendingInvite(PendingInvite newData){

        // A fixed locale keeps the formatted date text independent of the device's default locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
        boolean result = false;

        if ( (null == newData) || (null == CDADataSource.database))
            return false;

        ContentValues values = new ContentValues();

        values.put("conversationID", newData.inviteId);
        values.put("type", newData.mid);
        values.put("state", newData.meetingTitle);
        values.put("topic", newData.meetingDescr);
        values.put("path", newData.companyName);
        values.put("cpid", newData.category);
        values.put("targetTableName", newData.meetingStatus);
        values.put("targetTableKeyName", newData.inviteType);
        values.put("targetTableKeyValue", newData.enableInviteMaybeOption);

        if (newData.meetingDate != null)
            values.put("createdOn", df.format(newData.meetingDate));
        else
            values.putNull("createdOn");

        if (newData.inviteDate != null)
            values.put("createdBy", df.format(newData.inviteDate));
        else
            values.putNull("createdBy");

        // The insert succeeds when it does not return -1.
        result = (DB_ERROR != CDADataSource.database.insert("PendingInvites", null, values));
        return result;
    }

    /**
     * Inserts each invite in one transaction and counts the ones accepted; a rejected row does not
     * stop the batch.
     */
    public static int insertPendingInviteList(List<PendingInvite> inputList){
        int count = 0;
        if (null == inputList)
            return count;

        if (inputList.size() == 0)
            return count;

        if (null == CDADataSource.database)
            return count;

        CDADataSource.database.beginTransaction();
        try {
            for(int i = 0; i < inputList.size(); ++i) {
                if (PendingInviteDataSource.insertPendingInvite(inputList.get(i)))
                    ++count;
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return count;
    }

    /**
     * Rewrites every mapped column except conversationID in the row whose conversationID equals
     * inputData.inviteId. Unlike NoteDataSource.updateNote, a null date is written as NULL rather
     * than kept.
     */
    public static boolean updatePendingInvite(PendingInvite inputData){

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
        boolean result = false;

        if ( (null == inputData) || (null == CDADataSource.database))
            return false;

        ContentValues values = new ContentValues();

        values.put("type", inputData.mid);
        values.put("state", inputData.meetingTitle);
        values.put("topic", inputData.meetingDescr);
        values.put("path", inputData.companyName);
        values.put("cpid", inputData.category);
        values.put("targetTableName", inputData.meetingStatus);
        values.put("targetTableKeyName", inputData.inviteType);
        values.put("targetTableKeyValue", inputData.enableInviteMaybeOption);

        if (inputData.meetingDate != null)
            values.put("createdOn", df.format(inputData.meetingDate));
        else
            values.putNull("createdOn");

        if (inputData.inviteDate != null)
            values.put("createdBy", df.format(inputData.inviteDate));
        else
            values.putNull("createdBy");

        // update returns the number of changed rows, so false means no invite had that id.
        result = (0 != CDADataSource.database.update("PendingInvites", values, "conversationID=?", new String[]{String.valueOf(inputData.inviteId)}));
        return result;
    }

    /**
     * Updates each invite in one transaction and returns how many matched an existing row; unknown
     * ids are not inserted.
     */
    public static int updatePendingInviteList(List<PendingInvite> inputList){
        int count = 0;
        if (null == inputList)
            return count;

        if (inputList.size() == 0)
            return count;

        if (null == CDADataSource.database)
            return count;

        CDADataSource.database.beginTransaction();
        try {
            for(int i = 0; i < inputList.size(); ++i) {
                if (PendingInviteDataSource.updatePendingInvite(inputList.get(i)))
                    ++count;
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return count;
    }

}
