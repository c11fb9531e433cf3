package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Models.Meeting2Principal;
import com.dornetix.cda.Tables.Meeting2PrincipalTable;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

/**
 * Static helpers over the Meeting2Principal table on the shared CDADataSource.database. Each
 * method checks that handle for null and returns false, 0 or null instead of using it.
 */
public class Meeting2PrincipalDataSource {
    private static final int DB_ERROR = -1;

    /**
     * Deletes all Meeting2Principal records in the database
     * @return true if all Meeting2Principal records were deleted or false otherwise
     */
    public static boolean deleteAllMeeting2Principal() {
        if (CDADataSource.database == null) {
            return false;
        }
        // True whenever the database is present, whether or not any rows existed.
        CDADataSource.database.delete("Meeting2Principal", null, new String[]{});
        return true;
    }

    /**
     * Delete a Meeting2Principal from the database. If the database is not available
     * or no record matches the M2PID then false is returned. If the intended Meeting2Principal object is deleted then
     * true is returned.
     * @param m2pid the Meeting2Principal id
     * @return true if the Meeting2Principal is deleted, false otherwise
     */
    public static boolean deleteMeeting2Principal(String m2pid) {
        if (CDADataSource.database == null) {
            return false;
        }
        // True only if at least one row with this M2PID was removed.
        return CDADataSource.database.delete("Meeting2Principal",
                "M2PID =? ",
                new String[]{m2pid}) != 0;
    }

    /**
     * Deletes a list of Meeting2Principal records in the database
     * @param Meeting2Principals List of Meeting2Principal for which db records are to be deleted
     * @return int the number of deleted Meeting2Principal records
     */
    public static int deleteMeeting2PrincipalList(List<Meeting2Principal> Meeting2Principals) {
        if (Meeting2Principals == null || Meeting2Principals.size() == 0) {
            return 0;
        }
        int count = 0;
        if (CDADataSource.database ==null) return count;
        // The per-item deletes share this single transaction. A repeated m2pid is counted only
        // once, because the second delete finds no row.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < Meeting2Principals.size(); i++) {
                if ( deleteMeeting2Principal(Meeting2Principals.get(i).m2pid) )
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
     * Query the database and retrieve All Meeting2Principal records.
     * @return list of Meeting2Principals from the database, or an empty list if the database is not available.
     */
    public static List<Meeting2Principal> getAllMeeting2Principal() {
        List<Meeting2Principal> Meeting2Principals = new ArrayList<Meeting2Principal>();
        if (CDADataSource.database == null) {
            return Meeting2Principals;
        }

        Cursor cursor = CDADataSource.database.query("Meeting2Principal", Meeting2PrincipalTable.ALL_COLUMNS,
                null,null, null, null, null);

        try {
            // On an empty result the loop is skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting2Principal Meeting2Principal = Meeting2PrincipalTable.cursorToMeeting2Principal(cursor);
                Meeting2Principals.add(Meeting2Principal);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return Meeting2Principals;
    }

    /**
     * Retrieves all Meeting2Principal records of a meeting ordered by SORTORDER.
     * @param meetingId the ID of the Meeting
     * @return the matching records, or null if the database is not available or meetingId is null or empty
     */
    public static List<Meeting2Principal> getAllMeeting2PrincipalsByMeetingId(String meetingId) {
        List<Meeting2Principal> Meeting2Principals = new ArrayList<Meeting2Principal>();
        // A missing database or meetingId gives null, but a meeting with no rows gives an empty
        // list, so callers must handle both.
        if (CDADataSource.database == null || meetingId == null || meetingId.isEmpty()) {
            return null;
        }

        Cursor cursor = CDADataSource.database.query("Meeting2Principal", Meeting2PrincipalTable.ALL_COLUMNS,
                "MID =? ", new String[]{meetingId}, null, null, "SORTORDER ASC ");

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting2Principal Meeting2Principal = Meeting2PrincipalTable.cursorToMeeting2Principal(cursor);
                Meeting2Principals.add(Meeting2Principal);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return Meeting2Principals;
    }


    /**
     * Query the database and retrieve an Meeting2Principal record for the given ID.
     * @param m2pid the ID of the Meeting2Principal
     * @return the Meeting2Principal that matches the given ID on success
     * or null if Meeting2PrincipalId is null or the Meeting2Principal does not exist.
     */
    public static Meeting2Principal getMeeting2PrincipalById(String m2pid) {
        if (CDADataSource.database == null || m2pid == null) {
            return null;
        }

        Meeting2Principal Meeting2Principal = null;
        try (Cursor cursor = CDADataSource.database.query("Meeting2Principal", Meeting2PrincipalTable.ALL_COLUMNS,
                "M2PID=?", new String[]{m2pid},
                null, null, null)) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                Meeting2Principal = Meeting2PrincipalTable.cursorToMeeting2Principal(cursor);
            }
        }

        return Meeting2Principal;
    }

    /**
     * Query the database and retrieve the Meeting2Principal records of a meeting, filtered by the guest flag.
     * @param meetingId the ID of the Meeting
     * @param isGuest whether guest or non-guest records are retrieved
     * @param includeHidden whether hidden records are included
     * @return the matching records ordered by SORTORDER,
     * or null if the database is not available or MeetingId is null or empty.
     */
    public static  List<Meeting2Principal> getMeeting2PrincipalsByMeetingId(String meetingId, boolean isGuest, boolean includeHidden) {
        List<Meeting2Principal> result = new ArrayList<Meeting2Principal>();
        if (CDADataSource.database == null || meetingId == null || meetingId.isEmpty()) {
            return null;
        }

        // Booleans written through ContentValues are stored as 1 or 0, so the guest flag is
        // matched with the text "1" or "0".
        Cursor cursor = CDADataSource.database.query("Meeting2Principal", Meeting2PrincipalTable.ALL_COLUMNS,
                "MID =? AND ISGUEST =? ",
                new String[]{meetingId, isGuest?"1":"0"}, null, null, "SORTORDER ASC ");

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting2Principal Meeting2Principal = Meeting2PrincipalTable.cursorToMeeting2Principal(cursor);
                // Hidden rows are dropped here in Java after the query, so the SORTORDER order of
                // the remaining rows is kept.
                if (includeHidden || !Meeting2Principal.isHidden)
                    result.add(Meeting2Principal);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Query the database and retrieve the Meeting2Principal record for the given meeting and principal.
     * @param meetingId the ID of the Meeting
     * @param principalId the ID of the principal
     * @return the matching record, or null if it does not exist or an argument is null
     */
    public static  Meeting2Principal getMeeting2PrincipalsByMeetingIdAndPrincipalId(String meetingId, String principalId) {
        Meeting2Principal result = null;
        if (CDADataSource.database == null || meetingId == null || principalId == null)
            return null;

        // There is no ORDER BY. If several rows share the meeting and principal, only the first
        // one returned is mapped.
        Cursor cursor = CDADataSource.database.query("Meeting2Principal", Meeting2PrincipalTable.ALL_COLUMNS,
                "MID =? AND PID =? ",
                new String[]{meetingId, principalId}, null, null, null);

        try {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                result = Meeting2PrincipalTable.cursorToMeeting2Principal(cursor);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Query the database and retrieve the Meeting2Principal records of a meeting whose invite status
     * is neither 2 nor 3, filtered by the guest flag.
     * @param meetingId the ID of the Meeting
     * @param isGuest whether guest or non-guest records are retrieved
     * @param includeHidden whether hidden records are included
     * @return the matching records ordered by SORTORDER,
     * or null if the database is not available or MeetingId is null or empty.
     */
    public static  List<Meeting2Principal> getPendingInvitesMeeting2PrincipalsByMeetingId(String meetingId, boolean isGuest, boolean includeHidden) {
        List<Meeting2Principal> result = new ArrayList<Meeting2Principal>();
        if (CDADataSource.database == null || meetingId == null || meetingId.isEmpty()) {
            return null;
        }

        // The invite status is not part of the WHERE clause. Rows of every status are read and
        // then filtered in the loop below.
        final String whereClause = "MID =? AND " +
                "ISGUEST =? ";

        Cursor cursor = CDADataSource.database.query("Meeting2Principal", Meeting2PrincipalTable.ALL_COLUMNS,
                whereClause,
                new String[]{meetingId, isGuest?"1":"0"}, null, null, "SORTORDER ASC ");

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting2Principal Meeting2Principal = Meeting2PrincipalTable.cursorToMeeting2Principal(cursor);

                if (includeHidden || !Meeting2Principal.isHidden) {
                    // Only status 2 and 3 are excluded, so any other value, 0 included, counts as
                    // pending. A row matched by the refused query (3) never appears here.
                    if (Meeting2Principal.inviteStatus != 2 &&
                            Meeting2Principal.inviteStatus !=3) {
                        result.add(Meeting2Principal);
                    }
                }
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Query the database and retrieve the Meeting2Principal records of a meeting whose presence
     * is not confirmed, filtered by the guest flag.
     * @param meetingId the ID of the Meeting
     * @param isGuest whether guest or non-guest records are retrieved
     * @param includeHidden whether hidden records are included
     * @return the matching records ordered by SORTORDER,
     * or null if the database is not available or MeetingId is null or empty.
     */
    public static  List<Meeting2Principal> getPendingPresenceMeeting2PrincipalsByMeetingId(String meetingId, boolean isGuest, boolean includeHidden) {
        List<Meeting2Principal> result = new ArrayList<Meeting2Principal>();
        if (CDADataSource.database == null || meetingId == null || meetingId.isEmpty()) {
            return null;
        }

        // PRESENCECONFIRMED receives the presence field on write, so "0" matches rows whose
        // presence was stored as 0 or false.
        final String whereClause = "MID =? AND " +
                "PRESENCECONFIRMED =? AND " +
                "ISGUEST =? ";

        Cursor cursor = CDADataSource.database.query("Meeting2Principal", Meeting2PrincipalTable.ALL_COLUMNS,
                whereClause,
                new String[]{meetingId,"0", isGuest?"1":"0"}, null, null, "SORTORDER ASC ");

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting2Principal Meeting2Principal = Meeting2PrincipalTable.cursorToMeeting2Principal(cursor);
                if (includeHidden || !Meeting2Principal.isHidden)
                    result.add(Meeting2Principal);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Query the database and retrieve the Meeting2Principal records of a meeting whose invite
     * was refused (status 3), filtered by the guest flag.
     * @param meetingId the ID of the Meeting
     * @param isGuest whether guest or non-guest records are retrieved
     * @param includeHidden whether hidden records are included
     * @return the matching records ordered by SORTORDER,
     * or null if the database is not available or MeetingId is null or empty.
     */
    public static  List<Meeting2Principal> getRefusedInvitesMeeting2PrincipalsByMeetingId(String meetingId, boolean isGuest, boolean includeHidden) {
        List<Meeting2Principal> result = new ArrayList<Meeting2Principal>();
        if (CDADataSource.database == null || meetingId == null || meetingId.isEmpty()) {
            return null;
        }

        // inviteStatus is written to the INVITECONFIRMED column, so this column holds the status
        // code and is matched against 3 here.
        final String whereClause = "MID =? AND " +
                "INVITECONFIRMED =? AND " +
                "ISGUEST =? ";

        Cursor cursor = CDADataSource.database.query("Meeting2Principal", Meeting2PrincipalTable.ALL_COLUMNS,
                whereClause,
                new String[]{meetingId, String.valueOf(3), isGuest?"1":"0"}, null, null, "SORTORDER ASC ");

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Meeting2Principal Meeting2Principal = Meeting2PrincipalTable.cursorToMeeting2Principal(cursor);
                if (includeHidden || !Meeting2Principal.isHidden)
                    result.add(Meeting2Principal);
                cursor.moveToNext();
            }
        } finally {
            cursor.close();
        }
        return result;
    }


    /**
     * Insert an Meeting2Principal into the database. If the Meeting2Principal data provided is invalid
     * or the operation is not successful then false is returned.
     * @param Meeting2Principal the Meeting2Principal to be inserted
     * @return true if the Meeting2Principal was inserted successfully, false otherwise
     */
    public static boolean insertMeeting2Principal(Meeting2Principal Meeting2Principal) {
        boolean result = false ;
        if (Meeting2Principal == null || CDADataSource.database == null) {
            return result;
        }
        ContentValues values = new ContentValues();
        values.put("M2PID", Meeting2Principal.m2pid);
        values.put("PID", Meeting2Principal.pid);
        values.put("MID",Meeting2Principal.mid);
        values.put("INVITECONFIRMED",Meeting2Principal.inviteStatus);
        values.put("IPADCONFIRMED",Meeting2Principal.ipadConfirmed);
        values.put("PRESENCECONFIRMED", Meeting2Principal.presence);
        values.put("PRESENCEVALUE",Meeting2Principal.presenceValue);
        values.put("ISGUEST",Meeting2Principal.isGuest);
        values.put("ISHIDDEN",Meeting2Principal.isHidden);
        // An empty position is stored as NULL like a missing one, so readers never get "" back.
        if(Meeting2Principal.position != null && !Meeting2Principal.position.isEmpty())
            values.put("POSITION",Meeting2Principal.position);
        else
            values.putNull("POSITION");
        values.put("SORTORDER",Meeting2Principal.sortOrder);
        values.put("ISNEWFEED",Meeting2Principal.isNewFeed);

        // insertOrThrow throws on failure instead of returning -1. Inside
        // insertMeeting2PrincipalList the exception skips setTransactionSuccessful, so
        // endTransaction rolls back every insert of the batch.
        final long id = CDADataSource.database.insertOrThrow("Meeting2Principal", null, values);
        if (id != DB_ERROR)
            result = true ;
        return result;
    }

    /**
     * Inserts a list of Meeting2Principal records in the database
     * @param Meeting2Principals List of Meeting2Principal for which db records are to be stored
     * @return int the number of inserted Meeting2Principal records
     */
    public static int insertMeeting2PrincipalList(List<Meeting2Principal> Meeting2Principals) {
        if (Meeting2Principals == null || Meeting2Principals.size() == 0) {
            return 0;
        }
        int count = 0;
        if (CDADataSource.database ==null) return count;

        // All inserts of the list share this one transaction and commit together.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < Meeting2Principals.size(); i++) {
                if ( insertMeeting2Principal(Meeting2Principals.get(i)) )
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
     * Update or insert an Meeting2Principal into the database. If the Meeting2Principal data provided is invalid
     * or the operation is not successful then false is returned.
     * @param Meeting2Principal the Meeting2Principal to be insert or updated
     * @return true if the Meeting2Principal was inserted/updated successfully, false otherwise
     */
    public static boolean insertOrUpdateMeeting2Principal(Meeting2Principal Meeting2Principal) {
        if (Meeting2Principal == null || CDADataSource.database == null) {
            return false;
        }
        int count;
        // Check, then write: an existing M2PID is updated and anything else is inserted. This
        // decides per item inside the batch transaction.
        try (Cursor cursor = CDADataSource.database.query("Meeting2Principal", Meeting2PrincipalTable.ALL_COLUMNS,
                "M2PID=?", new String[]{Meeting2Principal.m2pid},
                null, null, null)) {
            count = cursor.getCount();
        }

        return count > 0 ? updateMeeting2Principal(Meeting2Principal) : insertMeeting2Principal(Meeting2Principal);
    }

    /**
     * Inserts/updates a list of Meeting2Principal records in the database
     * @param Meeting2Principals List of Meeting2Principal for which db records are to be inserted/updated
     * @return int the number of inserted/updated Meeting2Principal records
     */
    public static int insertOrUpdateMeeting2PrincipalList(List<Meeting2Principal> Meeting2Principals) {
        if (Meeting2Principals == null || Meeting2Principals.size() == 0) {
            return 0;
        }
        int count = 0;
        if (CDADataSource.database ==null) return count;

        CDADataSource.database.beginTransaction();

        try {
            for (int i = 0; i < Meeting2Principals.size(); i++) {
                if ( insertOrUpdateMeeting2Principal(Meeting2Principals.get(i)))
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
     * Updates a Meeting2Principal record in the database
     * @param Meeting2Principal the Meeting2Principal to be updated
     * @return true if update success, or false otherwise
     */
    public static boolean updateMeeting2Principal(Meeting2Principal Meeting2Principal) {
        if (Meeting2Principal == null || CDADataSource.database == null) {
            return false;
        }
        boolean result = false;
        ContentValues values = new ContentValues();
        // M2PID is not among the values. It only selects the row, so the key stays unchanged.
        values.put("PID", Meeting2Principal.pid);
        values.put("MID",Meeting2Principal.mid);
        values.put("INVITECONFIRMED",Meeting2Principal.inviteStatus);
        values.put("IPADCONFIRMED",Meeting2Principal.ipadConfirmed);
        values.put("PRESENCECONFIRMED", Meeting2Principal.presence);
        values.put("PRESENCEVALUE",Meeting2Principal.presenceValue);
        values.put("ISGUEST",Meeting2Principal.isGuest);
        values.put("ISHIDDEN",Meeting2Principal.isHidden);
        if(Meeting2Principal.position != null && !Meeting2Principal.position.isEmpty())
            values.put("POSITION",Meeting2Principal.position);
        else
            values.putNull("POSITION");
        values.put("SORTORDER",Meeting2Principal.sortOrder);
        values.put("ISNEWFEED",Meeting2Principal.isNewFeed);

        // update() returns the number of rows changed. 0 means no row has this M2PID, and no row
        // is inserted in that case.
        final long id = CDADataSource.database.update("Meeting2Principal", values,
                "M2PID=?", new String[]{Meeting2Principal.m2pid});
        if (id != 0)
            result = true ;
        return result;
    }

    /**
     * update a list of Meeting2Principal records in the database
     * @param Meeting2Principals List of Meeting2Principal for which db records are to be updated
     * @return int the number of updated Meeting2Principal records
     */
    public static int updateMeeting2PrincipalList(List<Meeting2Principal> Meeting2Principals) {
        if (Meeting2Principals == null || Meeting2Principals.size() == 0) {
            return 0;
        }
        int count = 0;
        if (CDADataSource.database ==null) return count;

        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < Meeting2Principals.size(); i++) {
                if ( updateMeeting2Principal(Meeting2Principals.get(i)) )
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
