package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Models.LastUserMeeting;
import com.dornetix.cda.Tables.LastUserMeetingTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

/**
 * Static helpers over the LastUserMeeting table on the shared CDADataSource.database. Every method
 * first checks that handle for null and returns false, 0, null or an empty list instead of using
 * it.
 */
public class LastUserMeetingDataSource {
    /**
     * insert() reports a failed write by returning -1 in place of a row id.
     */
    private static final int DB_ERROR = -1;

    /**
     * Deletes all LastUserMeeting records in the database
     * @return true if all LastUserMeeting records were deleted or false otherwise
     */
    public static boolean deleteAllLastUserMeeting() {
        if (CDADataSource.database == null) {
            return false;
        }
        // The row count is ignored, so true means the delete ran, even on an already empty table.
        CDADataSource.database.delete("LastUserMeeting", null, new String[]{});
        return true;
    }

    /**
     * Delete a LastUserMeeting from the database. If the database is not available
     * or no record matches the MID then false is returned. If the intended LastUserMeeting object is deleted then
     * true is returned.
     * @param mid the LastUserMeeting id
     * @return true if the LastUserMeeting is deleted, false otherwise
     */
    public static boolean deleteLastUserMeeting(String mid) {
        if (CDADataSource.database == null) {
            return false;
        }
        // String.valueOf turns a null mid into the text "null", so a null id only matches a row
        // whose MID is that text. Several rows sharing the MID are all removed and still give a
        // single true.
        return CDADataSource.database.delete("LastUserMeeting",
                "MID = ?",
                new String[]{String.valueOf(mid)}) != 0;
    }

    /**
     * Deletes a list of LastUserMeeting records in the database
     * @param LastUserMeetings List of LastUserMeeting for which db records are to be deleted
     * @return int the number of deleted LastUserMeeting records
     */
    public static int deleteLastUserMeetingList(List<LastUserMeeting> LastUserMeetings) {
        if (LastUserMeetings == null || LastUserMeetings.size() == 0) {
            return 0;
        }
        int count = 0;
        if (CDADataSource.database ==null) return count;
        // The per-item deletes open no transaction of their own, so the whole list commits once.
        // An item that matches no row, such as a repeated mid already removed, is not counted.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < LastUserMeetings.size(); i++) {
                if ( deleteLastUserMeeting(LastUserMeetings.get(i).mid) )
                    count ++;
            }
            CDADataSource.database.setTransactionSuccessful();
        }
        finally {
            // If a call throws before setTransactionSuccessful, ending here rolls back every
            // delete of the batch.
            CDADataSource.database.endTransaction();
        }
        return count;
    }

    /**
     * Query the database and retrieve All LastUserMeeting records for optional company that
     * match the given parameter.
     * @return list of LastUserMeetings from the database; if company is null or has no CPID it returns all the LastUserMeetings for each company.
     * An empty list is returned if the database is not available.
     */
    public static List<LastUserMeeting> getAllLastUserMeeting(Company company) {
        List<LastUserMeeting> LastUserMeetings = new ArrayList<LastUserMeeting>();
        // A closed database is treated like a missing one and gives an empty list.
        if (CDADataSource.database == null || !CDADataSource.database.isOpen()) {
            return LastUserMeetings;
        }

        Cursor cursor;
        // A null company, or one whose CPID is null or empty, drops the filter and returns the
        // rows of every company, not none.
        if (company != null && company.CPID != null && !company.CPID.isEmpty()) {
            cursor = CDADataSource.database.query("LastUserMeeting", LastUserMeetingTable.ALL_COLUMNS,
                    "CPID =? ",
                    new String[]{String.valueOf(company.CPID)}, null, null, null);
        }
        else {
            cursor = CDADataSource.database.query("LastUserMeeting", LastUserMeetingTable.ALL_COLUMNS,
                    null,null, null, null, null);
        }

        try {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and the list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                LastUserMeeting LastUserMeeting = LastUserMeetingTable.cursorToLastUserMeeting(cursor);
                LastUserMeetings.add(LastUserMeeting);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return LastUserMeetings;
    }

    /**
     * Query the database and retrieve an LastUserMeeting record for the given ID.
     * @param LastUserMeetingId the ID of the LastUserMeeting
     * @return the LastUserMeeting that matches the given ID on success
     * or null if the database is not available or the LastUserMeeting does not exist.
     */
    public static LastUserMeeting getLastUserMeetingById(String LastUserMeetingId) {
        if (CDADataSource.database == null) {
            return null;
        }

        LastUserMeeting LastUserMeeting = null;
        try (Cursor cursor = CDADataSource.database.query("LastUserMeeting", LastUserMeetingTable.ALL_COLUMNS,
                "MID=?", new String[]{LastUserMeetingId},
                null, null, null)) {
            // If several rows share the MID, only the first is mapped. The cursor is closed by the
            // try block.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                LastUserMeeting = LastUserMeetingTable.cursorToLastUserMeeting(cursor);
            }
        }

        return LastUserMeeting;
    }

    /**
     * Insert an LastUserMeeting into the database. If the LastUserMeeting data provided is invalid
     * or the operation is not successful then false is returned.
     * @param LastUserMeeting the LastUserMeeting to be inserted
     * @return true if the LastUserMeeting was inserted successfully, false otherwise
     */
    public static boolean insertLastUserMeeting(LastUserMeeting LastUserMeeting) {
        boolean result = false ;
        // A new formatter on each call, so no instance is shared between threads. It uses the
        // default time zone. Its output is zero-padded with the most significant field first (19
        // characters in the pattern shown), so stored dates sort in time order as text.
        final SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        if (LastUserMeeting == null || CDADataSource.database == null) {
            return result;
        }
        ContentValues values = new ContentValues();
        values.put("MID", LastUserMeeting.mid);
        values.put("CPID",LastUserMeeting.cpid);
        values.put("description",LastUserMeeting.descr);
        values.put("subject",LastUserMeeting.subject);
        values.put("locationName", LastUserMeeting.locationName);
        values.put("categoryName",LastUserMeeting.categoryName);
        values.put("companyName",LastUserMeeting.companyName);
	    // A missing date is stored as SQL NULL rather than as text.
	    if(LastUserMeeting.startDate != null)
	        values.put("startDate",simpleDateFormat.format(LastUserMeeting.startDate));
	    else
		    values.putNull("startDate");
        values.put("presenceConfirmed",LastUserMeeting.presenceConfirmed);
        values.put("isNewFeed",LastUserMeeting.isNewFeed);

        // insert() returns -1 instead of throwing on a constraint failure, so that item gives
        // false and a batch goes on with the next item.
        final long id = CDADataSource.database.insert("LastUserMeeting", null, values);
        if (id != DB_ERROR)
            result = true ;
        return result;
    }

    /**
     * Inserts a list of LastUserMeeting records in the database
     * @param LastUserMeetings List of LastUserMeeting for which db records are to be stored
     * @return int the number of inserted LastUserMeeting records
     */
    public static int insertLastUserMeetingList(List<LastUserMeeting> LastUserMeetings) {
        if (LastUserMeetings == null || LastUserMeetings.size() == 0) {
            return 0;
        }
        int count = 0;
        if (CDADataSource.database ==null) return count;
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < LastUserMeetings.size(); i++) {
                if ( insertLastUserMeeting(LastUserMeetings.get(i)) )
                    count ++;
            }
            CDADataSource.database.setTransactionSuccessful();
        }
        finally {
            CDADataSource.database.endTransaction();
        }
        return count;
    }

    /**
     * Update or insert an LastUserMeeting into the database. If the LastUserMeeting data provided is invalid
     * or the operation is not successful then false is returned.
     * @param LastUserMeeting the LastUserMeeting to be insert or updated
     * @return true if the LastUserMeeting was inserted/updated successfully, false otherwise
     */
    public static boolean insertOrUpdateLastUserMeeting(LastUserMeeting LastUserMeeting) {
	    if (LastUserMeeting == null || CDADataSource.database == null) {
            return false;
        }
        int count;
        // Check, then write: an existing MID is updated and anything else is inserted. Inside
        // insertOrUpdateLastUserMeetingList both steps share the batch transaction.
        try (Cursor cursor = CDADataSource.database.query("LastUserMeeting", LastUserMeetingTable.ALL_COLUMNS,
                "MID=?", new String[]{String.valueOf(LastUserMeeting.mid)},
                null, null, null)) {
            count = cursor.getCount();
	    }
        return count > 0 ?
                updateLastUserMeeting(LastUserMeeting) : insertLastUserMeeting(LastUserMeeting);
    }

    /**
     * Inserts/updates a list of LastUserMeeting records in the database
     * @param LastUserMeetings List of LastUserMeeting for which db records are to be inserted/updated
     * @return int the number of inserted/updated LastUserMeeting records
     */
    public static int insertOrUpdateLastUserMeetingList(List<LastUserMeeting> LastUserMeetings) {
        if (LastUserMeetings == null || LastUserMeetings.size() == 0) {
            return 0;
        }
        int count = 0;
        if (CDADataSource.database ==null) return count;
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < LastUserMeetings.size(); i++) {
                if ( insertOrUpdateLastUserMeeting(LastUserMeetings.get(i)))
                    count ++;
            }
            CDADataSource.database.setTransactionSuccessful();
        }
        finally {
            CDADataSource.database.endTransaction();
        }
        return count;
    }


    /**
     * Updates a LastUserMeeting record in the database
     * @param LastUserMeeting the LastUserMeeting to be updated
     * @return true if update success, or false otherwise
     */
    public static boolean updateLastUserMeeting(LastUserMeeting LastUserMeeting) {
        boolean result = false;
        final SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        if (LastUserMeeting == null || CDADataSource.database == null) {
            return result;
        }
        ContentValues values = new ContentValues();
        // MID is written with the same value the WHERE clause matches, so the key does not change
        // here.
        values.put("MID", LastUserMeeting.mid);
        values.put("CPID",LastUserMeeting.cpid);
        values.put("description",LastUserMeeting.descr);
        values.put("subject",LastUserMeeting.subject);
        values.put("locationName", LastUserMeeting.locationName);
        values.put("categoryName", LastUserMeeting.categoryName);
        values.put("companyName",LastUserMeeting.companyName);
	    if(LastUserMeeting.startDate != null)
	        values.put("startDate",simpleDateFormat.format(LastUserMeeting.startDate));
	    else
		    values.putNull("startDate");
        values.put("presenceConfirmed",LastUserMeeting.presenceConfirmed);
        values.put("isNewFeed",LastUserMeeting.isNewFeed);

        // update() returns the number of rows changed. 0 means no row had this MID, and no row is
        // created in that case.
        final long id = CDADataSource.database.update("LastUserMeeting", values,
                "MID=?", new String[]{String.valueOf(LastUserMeeting.mid)});
        if (id != 0)
            result = true ;
        return result;
    }

    /**
     * update a list of LastUserMeeting records in the database
     * @param LastUserMeetings List of LastUserMeeting for which db records are to be updated
     * @return int the number of updated LastUserMeeting records
     */
    public static int updateLastUserMeetingList(List<LastUserMeeting> LastUserMeetings) {
        if (LastUserMeetings == null || LastUserMeetings.size() == 0) {
            return 0;
        }
        int count = 0;
        if (CDADataSource.database ==null) return count;
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < LastUserMeetings.size(); i++) {
                if ( updateLastUserMeeting(LastUserMeetings.get(i)) )
                    count ++;
            }
            CDADataSource.database.setTransactionSuccessful();
        }
        finally {
            CDADataSource.database.endTransaction();
        }
        return count;
    }
}
