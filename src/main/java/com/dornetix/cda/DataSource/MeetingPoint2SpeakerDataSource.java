/*
 * Stores and queries MeetingPoint2Speaker rows, keyed by MPPID, in the MeetingPoint2Speaker table
 * through the shared CDADataSource.database handle, mapping rows back with
 * MeetingPoint2SpeakerTable.cursorToMeetingPoint2Speaker. Single-row insert, update and delete do
 * the writing, and insert-or-update probes by MPPID to choose between the first two. Each list
 * method runs one of these single-row calls per entry inside one transaction and returns how many
 * succeeded. Lookups fetch one row by MPPID, every row, or the rows for a meeting (MID), a meeting
 * point (MPID) or both. Two of these lookups sort by SORTVALUE, and the filtered ones return null,
 * not an empty list, when the database or an id is missing.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.MeetingPoint2Speaker;
import com.dornetix.cda.Tables.MeetingPoint2SpeakerTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

public class MeetingPoint2SpeakerDataSource {
    /**
     * SQLiteDatabase.insert returns this value instead of a row id when the row is rejected.
     */
    private static final int DB_ERROR = -1;

    // Insert a MeetingPoint2Speaker Item to table
    public static boolean insertMeetingPoint2Speaker(final MeetingPoint2Speaker meetingPoint2Speaker) {
        boolean isSuccess = false;
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; dates are
        // stored as "yyyy-MM-dd HH:mm:ss" text.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        // A null record or a missing database returns false before anything is written.
        if (meetingPoint2Speaker == null || CDADataSource.database == null) return isSuccess;

        ContentValues insertValues = new ContentValues();
        // MPPID is set only on insert. updateMeetingPoint2Speaker matches on it instead and never
        // rewrites it.
        insertValues.put("MPPID", meetingPoint2Speaker.mppid);
        insertValues.put("MID", meetingPoint2Speaker.mid);
        insertValues.put("MPID", meetingPoint2Speaker.mpid);
        insertValues.put("PID", meetingPoint2Speaker.pid);
        insertValues.put("PPID", meetingPoint2Speaker.ppid);
        insertValues.put("SORTVALUE", meetingPoint2Speaker.sortValue);
        insertValues.put("ESTIMATEDTIME", meetingPoint2Speaker.estimatedTime);
        insertValues.put("POSITION", meetingPoint2Speaker.position);
        insertValues.put("ISNEWFEED", meetingPoint2Speaker.isNewFeed);

        // A null timestamp is written as SQL NULL instead of being left out, so the column is
        // always set explicitly.
        if (meetingPoint2Speaker.createdOn != null)
            insertValues.put("CREATEDON", sdf.format(meetingPoint2Speaker.createdOn));
        else
            insertValues.putNull("CREATEDON");

        if (meetingPoint2Speaker.modifiedOn != null)
            insertValues.put("MODIFIEDON", sdf.format(meetingPoint2Speaker.modifiedOn));
        else
            insertValues.putNull("MODIFIEDON");

        // insert signals a rejected row, such as a duplicate key, by returning DB_ERROR rather
        // than throwing.
        long mppid = CDADataSource.database.insert("MeetingPoint2Speaker", null, insertValues);
        if (mppid != DB_ERROR) {
            isSuccess = true;
        }
        return isSuccess;
    }
    // Update an existing MeetingPoint2Speaker
    public static boolean updateMeetingPoint2Speaker(final MeetingPoint2Speaker meetingPoint2Speaker) {
        boolean isSuccess = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        if (meetingPoint2Speaker == null || CDADataSource.database == null) return isSuccess;

        // The same columns as the insert minus MPPID. Any column added to one method must be added
        // to the other.
        ContentValues updateValues = new ContentValues();
        updateValues.put("MID", meetingPoint2Speaker.mid);
        updateValues.put("MPID", meetingPoint2Speaker.mpid);
        updateValues.put("PID", meetingPoint2Speaker.pid);
        updateValues.put("PPID", meetingPoint2Speaker.ppid);
        updateValues.put("SORTVALUE", meetingPoint2Speaker.sortValue);
        updateValues.put("ESTIMATEDTIME", meetingPoint2Speaker.estimatedTime);
        updateValues.put("POSITION", meetingPoint2Speaker.position);
        updateValues.put("ISNEWFEED", meetingPoint2Speaker.isNewFeed);

        // CREATEDON is rewritten from the object on every update. An update made with a null
        // createdOn therefore clears the stored creation time.
        if (meetingPoint2Speaker.createdOn != null)
            updateValues.put("CREATEDON", sdf.format(meetingPoint2Speaker.createdOn));
        else
            updateValues.putNull("CREATEDON");

        if (meetingPoint2Speaker.modifiedOn != null)
            updateValues.put("MODIFIEDON", sdf.format(meetingPoint2Speaker.modifiedOn));
        else
            updateValues.putNull("MODIFIEDON");

        // mppid is bound directly as the argument. At least one matched row yields true; zero
        // matched rows yields false, and no insert happens.
        int count = CDADataSource.database.update("MeetingPoint2Speaker",
                updateValues,
                "MPPID=?",
                new String[]{meetingPoint2Speaker.mppid});
        if (count != 0) {
            isSuccess = true;
        }
        return isSuccess;
    }
    // Insert OR Update single MeetingPoint2Speaker
    public static boolean insertOrUpdateMeetingPoint2Speaker(final MeetingPoint2Speaker meetingPoint2Speaker) {
        if(meetingPoint2Speaker == null || CDADataSource.database == null) return false;

        boolean isSuccess;
        String selClause = "MPPID=?";
        // Only the number of rows matching this MPPID is read; the cursor is closed before the
        // write runs.
        String[] selArgs = {String.valueOf(meetingPoint2Speaker.mppid)};

        int count;
        try (Cursor cursor = CDADataSource.database.query("MeetingPoint2Speaker",
                MeetingPoint2SpeakerTable.ALL_COLUMNS, selClause, selArgs, null, null, null)) {
            count = cursor.getCount();
        }
        // An existing MPPID gives count 1 and an update. An unknown MPPID gives count 0 and an
        // insert.
        if (count > 0) {
            isSuccess = updateMeetingPoint2Speaker(meetingPoint2Speaker);
        }
        else {
            isSuccess = insertMeetingPoint2Speaker(meetingPoint2Speaker);
        }

        return isSuccess;
    }

    // Update an existing MeetingPoint2Speaker List
    public static int updateMeetingPoint2SpeakerList(final List<MeetingPoint2Speaker> meetingPoint2SpeakerList) {
        int successCount = 0;
        if (meetingPoint2SpeakerList == null || meetingPoint2SpeakerList.size() == 0 || CDADataSource.database == null) {
            return successCount;
        }

        // The updates share one transaction, and an entry with no matching row simply adds
        // nothing. For four entries with one unknown MPPID, the method returns 3 and commits the
        // other three. An exception in the loop skips setTransactionSuccessful, so endTransaction
        // rolls back the batch.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < meetingPoint2SpeakerList.size(); i++) {
                if (updateMeetingPoint2Speaker(meetingPoint2SpeakerList.get(i)))
                    successCount += 1;
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return successCount;
    }

    public static int insertMeetingPoint2SpeakerList(final List<MeetingPoint2Speaker> meetingPoint2SpeakerList) {
        int successCount = 0;
        if (meetingPoint2SpeakerList == null || meetingPoint2SpeakerList.size() == 0 || CDADataSource.database == null) {
            return successCount;
        }

        // Inserts share one transaction. A rejected row returns -1 and is not counted, while the
        // rest still commit.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < meetingPoint2SpeakerList.size(); i++) {
                if (insertMeetingPoint2Speaker(meetingPoint2SpeakerList.get(i)))
                    successCount += 1;
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return successCount;
    }

    public static int insertOrUpdateMeetingPoint2SpeakerList(final List<MeetingPoint2Speaker> meetingPoint2SpeakerList) {
        int successCount = 0;
        if (meetingPoint2SpeakerList == null || meetingPoint2SpeakerList.size() == 0 || CDADataSource.database == null) {
            return successCount;
        }

        // Each probe runs inside this transaction and sees rows inserted earlier in the call. A
        // repeated MPPID in the list is inserted once and then updated with the later entry.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < meetingPoint2SpeakerList.size(); i++) {
                if (insertOrUpdateMeetingPoint2Speaker(meetingPoint2SpeakerList.get(i)))
                    successCount += 1;
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return successCount;
    }

    public static MeetingPoint2Speaker getMeetingPoint2SpeakerById(final String mppid) {
        // A null mppid returns null without running a query.
        if (CDADataSource.database == null || mppid == null) {
            return null;
        }
        MeetingPoint2Speaker meetingPoint2Speaker = null;

        String selClause = "MPPID=?";
        String[] selArgs = {mppid};
        String groupByClause = null;
        String havingClause = null;
        String orderByClause = null;
        try (Cursor cursor = CDADataSource.database.query(
                "MeetingPoint2Speaker",
                MeetingPoint2SpeakerTable.ALL_COLUMNS, selClause, selArgs, groupByClause, havingClause, orderByClause)) {
            int count = cursor.getCount();
            // Only the first matching row is mapped, and null is returned when none matches.
            if (count > 0) {
                cursor.moveToFirst();
                meetingPoint2Speaker = MeetingPoint2SpeakerTable.cursorToMeetingPoint2Speaker(cursor);
            }
        }
        return meetingPoint2Speaker;
    }

    public static List<MeetingPoint2Speaker> getAllMeetingPoint2Speaker() {
        List<MeetingPoint2Speaker> meetingPoint2SpeakerList = new ArrayList<>();

        if (CDADataSource.database == null) {
            return meetingPoint2SpeakerList;
        }

        final String selClause = null;
        final String[] selArgs = null;
        final String groupByClause = null;
        final String havingClause = null;
        final String orderByClause = null;
        try (Cursor cursor = CDADataSource.database.query("MeetingPoint2Speaker",
                MeetingPoint2SpeakerTable.ALL_COLUMNS, selClause, selArgs, groupByClause, havingClause, orderByClause)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MeetingPoint2Speaker meetingPoint2Speaker = MeetingPoint2SpeakerTable.cursorToMeetingPoint2Speaker(cursor);
                // cursorToMeetingPoint2Speaker can return null. Such rows are skipped, so the list
                // may be shorter than the table.
                if(meetingPoint2Speaker != null){
                    meetingPoint2SpeakerList.add(meetingPoint2Speaker);
                }
                cursor.moveToNext();
            }
        }
        return meetingPoint2SpeakerList;
    }

    public static List<MeetingPoint2Speaker> getMeetingPoint2SpeakersByMeetingIdAndMeetingPointId(final String mid, final String mpid) {
        List<MeetingPoint2Speaker> meetingPoint2Speakers = new ArrayList<>();

        // A missing database or a null or empty id returns null, not the empty list built above,
        // so callers must null-check. The list itself is returned only after a query, even when it
        // is empty.
        if (CDADataSource.database == null ||
                mid == null || mid.isEmpty() ||
                mpid == null || mpid.isEmpty())
            return null;

        final String selClause = "MID =? AND " +
                "MPID =? ";
        final String[] selArgs = {mid, mpid};
        final String groupByClause = null;
        final String havingClause = null;
        // Speakers come back in ascending SORTVALUE order. SQL gives no fixed order among rows
        // with equal SORTVALUE.
        final String orderByClause = "SORTVALUE ASC ";
        try (Cursor cursor = CDADataSource.database.query(
                "MeetingPoint2Speaker",
                MeetingPoint2SpeakerTable.ALL_COLUMNS, selClause, selArgs, groupByClause, havingClause, orderByClause)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MeetingPoint2Speaker meetingPoint2Speaker = MeetingPoint2SpeakerTable.cursorToMeetingPoint2Speaker(cursor);
                // Rows that map to null are skipped rather than added.
                if (meetingPoint2Speaker != null) {
                    meetingPoint2Speakers.add(meetingPoint2Speaker);
                }
                cursor.moveToNext();
            }
        }
        return meetingPoint2Speakers;
    }

    public static List<MeetingPoint2Speaker> getAllMeetingPoint2SpeakersByMeetingId(final String mid) {
        List<MeetingPoint2Speaker> meetingPoint2Speakers = new ArrayList<>();

        // As in the other filtered lookups, a missing database or a null or empty mid returns null
        // rather than an empty list.
        if (CDADataSource.database == null ||
                mid == null || mid.isEmpty())
            return null;

        final String selClause = "MID =? ";
        final String[] selArgs = { mid };
        final String groupByClause = null;
        final String havingClause = null;
        // No ORDER BY here, unlike the meeting-point lookups, so the rows are not sorted by
        // SORTVALUE.
        final String orderByClause = null;
        try (Cursor cursor = CDADataSource.database.query(
                "MeetingPoint2Speaker",
                MeetingPoint2SpeakerTable.ALL_COLUMNS, selClause, selArgs, groupByClause, havingClause, orderByClause)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MeetingPoint2Speaker meetingPoint2Speaker = MeetingPoint2SpeakerTable.cursorToMeetingPoint2Speaker(cursor);
                if (meetingPoint2Speaker != null) {
                    meetingPoint2Speakers.add(meetingPoint2Speaker);
                }
                cursor.moveToNext();
            }
        }
        return meetingPoint2Speakers;
    }

    public static List<MeetingPoint2Speaker> getMeetingPoint2SpeakersByMeetingPointId(final String meetingPointId) {
        List<MeetingPoint2Speaker> meetingPoint2Speakers = new ArrayList<>();

        // A null or empty meetingPointId, or a missing database, returns null.
        if (CDADataSource.database == null ||
                meetingPointId == null || meetingPointId.isEmpty())
            return null;

        final String selClause = "MPID =? ";
        final String[] selArgs = {meetingPointId};
        final String groupByClause = null;
        final String havingClause = null;
        // Sorted by SORTVALUE across every meeting that uses this meeting point, since MID is not
        // part of the filter.
        final String orderByClause = "SORTVALUE ASC ";
        try (Cursor cursor = CDADataSource.database.query(
                "MeetingPoint2Speaker",
                MeetingPoint2SpeakerTable.ALL_COLUMNS, selClause, selArgs, groupByClause, havingClause, orderByClause)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MeetingPoint2Speaker meetingPoint2Speaker = MeetingPoint2SpeakerTable.cursorToMeetingPoint2Speaker(cursor);
                if (meetingPoint2Speaker != null) {
                    meetingPoint2Speakers.add(meetingPoint2Speaker);
                }
                cursor.moveToNext();
            }
        }
        return meetingPoint2Speakers;
    }

    // Delete a MeetingPoint2Speaker
    public static boolean deleteMeetingPoint2Speaker(final String mppid) {
        int count;
        if (CDADataSource.database == null) {
            return false;
        }

        String whereClause = "MPPID =? ";
        // delete returns the number of removed rows. True means at least one row had this MPPID,
        // and false covers both no match and a missing database.
        count = CDADataSource.database.delete("MeetingPoint2Speaker", whereClause, new String[]{mppid});
        if (count != 0) {
            return true;
        }

        return false;
    }

    // Delte all MeetingPoint2Speaker
    public static boolean deleteAllMeetingPoint2Speaker() {
        if(CDADataSource.database == null) {
            return false;
        }
        // A null where clause removes every row. The count is ignored, so true only means the
        // database handle was present.
        CDADataSource.database.delete("MeetingPoint2Speaker", null, new String[] {});
        return true;
    }

    // Deleta MeetingPoint2Speaker List
    public static int deleteMeetingPoint2SpeakerList(final List<MeetingPoint2Speaker> meetingPoint2SpeakerList) {
        int successCount = 0;
        if (meetingPoint2SpeakerList == null || meetingPoint2SpeakerList.size() == 0 || CDADataSource.database == null) {
            return successCount;
        }

        // All deletes share one transaction, and an MPPID already gone simply is not counted. A
        // null list entry throws on .mppid, which skips setTransactionSuccessful, so
        // endTransaction undoes the deletes already made in this call.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < meetingPoint2SpeakerList.size(); i++) {
                if (deleteMeetingPoint2Speaker(meetingPoint2SpeakerList.get(i).mppid))
                    successCount += 1;
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return successCount;
    }
}
