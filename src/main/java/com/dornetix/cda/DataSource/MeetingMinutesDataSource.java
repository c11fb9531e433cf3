/*
 * Persists meeting-minutes records in the MeetingMinutes table through the shared
 * CDADataSource.database handle, and reads them back as MeetingMinutes objects through
 * MeetingMinutesTable.cursorToMeetingMinutes. Single-row insert and update build ContentValues
 * with dates written as "yyyy-MM-dd HH:mm:ss" text. The insert-or-update path probes for the MMID
 * and then calls one of those two methods. The list methods loop over these single-row calls and
 * count how many succeed. Every method first checks that the database handle is set, and returns
 * false, 0, an empty list or null when it is not.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;
import android.text.TextUtils;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.MeetingMinutes;
import com.dornetix.cda.Tables.MeetingMinutesTable;
import com.dornetix.cda.Utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class MeetingMinutesDataSource {

    /**
     * SQLiteDatabase.insert returns this value instead of a row id when the row could not be
     * written.
     */
    private static final int DB_ERROR = -1;

    // Insert a MeetingMinutes Item to table
    public static boolean insertMeetingMinutes(final MeetingMinutes meetingMinutes) {
        boolean isSuccess = false;
        // A new formatter is made per call because SimpleDateFormat keeps mutable state and is not
        // thread-safe. Its fixed-width, zero-padded pattern makes text order match time order,
        // which the ORDER BY in getMeetingMinutesFilter relies on.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        // A null record or a missing database returns false before any values are built.
        if (meetingMinutes == null || CDADataSource.database == null) return isSuccess;

        ContentValues insertValues = new ContentValues();
        // MMID is written only on insert. updateMeetingMinutes uses it as the WHERE key instead,
        // so a column added here must also be added to the update field list.
        insertValues.put("MMID", meetingMinutes.mmid);
        insertValues.put("DRAFTATID", meetingMinutes.draftAtid);
        insertValues.put("FINALATID", meetingMinutes.finalAtid);
        insertValues.put("MID", meetingMinutes.mid);
        insertValues.put("CPID", meetingMinutes.cpid);
        insertValues.put("CATID", meetingMinutes.catid);
        insertValues.put("CATEGORY", meetingMinutes.category);
        insertValues.put("COMPANY", meetingMinutes.company);
        insertValues.put("MEETINGSUBJECT", meetingMinutes.meetingSubject);
        insertValues.put("MEETINGDESCR", meetingMinutes.meetingDescr);
        insertValues.put("ISNEWFEED", meetingMinutes.isNewFeed);

        // A null date is stored as SQL NULL rather than left out, so the column is always set
        // explicitly.
        if (meetingMinutes.meetingOpeningDate != null)
            insertValues.put("MEETINGOPENINGDATE", sdf.format(meetingMinutes.meetingOpeningDate));
        else
            insertValues.putNull("MEETINGOPENINGDATE");

        if (meetingMinutes.meetingClosingDate != null)
            insertValues.put("MEETINGCLOSINGGDATE", sdf.format(meetingMinutes.meetingClosingDate));
        else
            insertValues.putNull("MEETINGCLOSINGGDATE");

        // insert reports failure by returning DB_ERROR rather than throwing, so a rejected row,
        // such as a duplicate key, just yields false.
        long mmid = CDADataSource.database.insert("MeetingMinutes", null, insertValues);
        if (mmid != DB_ERROR) {
            isSuccess = true;
        }
        return isSuccess;
    }
    // Update an existing MeetingMinutes
    public static boolean updateMeetingMinutes(final MeetingMinutes meetingMinutes) {
        boolean isSuccess = false;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        if (meetingMinutes == null || CDADataSource.database == null) return isSuccess;

        ContentValues updateValues = new ContentValues();
        // Same fields as the insert minus MMID, so the key column is never rewritten and a null
        // date here clears the stored value.
        updateValues.put("DRAFTATID", meetingMinutes.draftAtid);
        updateValues.put("FINALATID", meetingMinutes.finalAtid);
        updateValues.put("MID", meetingMinutes.mid);
        updateValues.put("CPID", meetingMinutes.cpid);
        updateValues.put("CATID", meetingMinutes.catid);
        updateValues.put("CATEGORY", meetingMinutes.category);
        updateValues.put("COMPANY", meetingMinutes.company);
        updateValues.put("MEETINGSUBJECT", meetingMinutes.meetingSubject);
        updateValues.put("MEETINGDESCR", meetingMinutes.meetingDescr);
        updateValues.put("ISNEWFEED", meetingMinutes.isNewFeed);

        if (meetingMinutes.meetingOpeningDate != null)
            updateValues.put("MEETINGOPENINGDATE", sdf.format(meetingMinutes.meetingOpeningDate));
        else
            updateValues.putNull("MEETINGOPENINGDATE");

        if (meetingMinutes.meetingClosingDate != null)
            updateValues.put("MEETINGCLOSINGGDATE", sdf.format(meetingMinutes.meetingClosingDate));
        else
            updateValues.putNull("MEETINGCLOSINGGDATE");

        // update returns the number of rows matched by MMID. Zero means no such row, and that is
        // reported as false; nothing is inserted.
        int count = CDADataSource.database.update("MeetingMinutes", updateValues, "MMID=?", new String[]{String.valueOf(meetingMinutes.mmid)});
        if (count != 0) {
            isSuccess = true;
        }
        return isSuccess;
    }
    // Insert OR Update single MeetingMinutes
    public static boolean insertOrUpdateMeetingMinutes(final MeetingMinutes meetingMinutes) {
        if(meetingMinutes == null || CDADataSource.database == null) return false;

        boolean isSuccess;
        String selClause = "MMID=?";
        String[] selArgs = {String.valueOf(meetingMinutes.mmid)};

        int count;
        // Only the row count of this probe is used. try-with-resources closes the cursor before
        // the chosen write runs.
        try (Cursor cursor = CDADataSource.database.query("MeetingMinutes", MeetingMinutesTable.ALL_COLUMNS, selClause, selArgs, null, null, null)) {
            count = cursor.getCount();
        }
        // If a row with this MMID exists, count is 1 and the row is updated. On a table without
        // it, count is 0 and a new row is inserted.
        if (count > 0) {
            isSuccess = updateMeetingMinutes(meetingMinutes);
        }
        else {
            isSuccess = insertMeetingMinutes(meetingMinutes);
        }

        return isSuccess;
    }

    // Update an existing MeetingMinutes List
    public static int updateMeetingMinutesList(final List<MeetingMinutes> meetingMinutesList) {
        int successCount = 0;
        // A null or empty list, or a missing database, returns 0. Each update then runs on its own
        // without a surrounding transaction. An entry whose MMID matches no row adds nothing, so
        // three entries with one unknown MMID return 2.
        if (meetingMinutesList == null || meetingMinutesList.size() == 0 || CDADataSource.database == null) {
            return successCount;
        }
        for (int i = 0; i < meetingMinutesList.size(); i++) {
            if (updateMeetingMinutes(meetingMinutesList.get(i)))
                successCount += 1;
        }
        return successCount;
    }
    // Delete all MeetingMinutes
    public static boolean deleteAllMeetingMinutes() {
        if(CDADataSource.database == null) {
            return false;
        }
        // A null where clause deletes every row. The deleted count is discarded, so true only
        // means the database handle was present.
        CDADataSource.database.delete("MeetingMinutes", null, new String[] {});
        return true;
    }

    // Insert a MeetingMinutes List to table
    public static int insertMeetingMinutesList(final List<MeetingMinutes> meetingMinutesList) {
        int successCount = 0;
        if (meetingMinutesList == null || meetingMinutesList.size() == 0 || CDADataSource.database == null) {
            return successCount;
        }

        // The inserts share one transaction. A row that fails returns -1 and is merely not
        // counted, while the others still commit. An exception inside the loop skips
        // setTransactionSuccessful, so endTransaction rolls back the whole batch.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < meetingMinutesList.size(); i++) {
                if (insertMeetingMinutes(meetingMinutesList.get(i)))
                    successCount += 1;
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return successCount;
    }
    // Get All MeetingMinutes List
    public static List<MeetingMinutes> getAllMeetingMinutes() {
        List<MeetingMinutes> meetingMinutesList = new ArrayList<>();

        if (CDADataSource.database == null) {
            return meetingMinutesList;
        }

        final String selClause = null;
        final String[] selArgs = null;
        final String groupByClause = null;
        final String havingClause = null;
        // With no ORDER BY, rows come back in whatever order SQLite yields them.
        final String orderByClause = null;
        try (Cursor cursor = CDADataSource.database.query("MeetingMinutes",
                MeetingMinutesTable.ALL_COLUMNS, selClause, selArgs, groupByClause, havingClause, orderByClause)) {
            // On an empty result, moveToFirst leaves isAfterLast true, so the loop never runs and
            // the list stays empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MeetingMinutes meetingMinutes = MeetingMinutesTable.cursorToMeetingMinutes(cursor);
                meetingMinutesList.add(meetingMinutes);
                cursor.moveToNext();
            }
        }
        return meetingMinutesList;
    }
    // Insert OR Update MeetingMinutes List
    public static int insertOrUpdateMeetingMinutesList(final List<MeetingMinutes> meetingMinutesList) {
        int successCount = 0;
        if (meetingMinutesList == null || meetingMinutesList.size() == 0 || CDADataSource.database == null) {
            return successCount;
        }

        // Each item is probed inside the same transaction, so it sees rows inserted earlier in
        // this call. A list holding one MMID twice inserts it once and then updates it with the
        // later entry's values.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < meetingMinutesList.size(); i++) {
                if (insertOrUpdateMeetingMinutes(meetingMinutesList.get(i)))
                    successCount += 1;
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return successCount;
    }
    // Return MeetingMinutes
    public static MeetingMinutes getMeetingMinutesById(final String mmid) {
        if (CDADataSource.database == null) {
            return null;
        }
        MeetingMinutes meetingMinutes = null;

        String selClause = "MMID=?";
        // A null mmid becomes the text "null" through String.valueOf and is bound as the argument,
        // instead of failing.
        String[] selArgs = {String.valueOf(mmid)};
        String groupByClause = null;
        String havingClause = null;
        String orderByClause = null;
        try (Cursor cursor = CDADataSource.database.query("MeetingMinutes", MeetingMinutesTable.ALL_COLUMNS, selClause, selArgs, groupByClause, havingClause, orderByClause)) {
            int count = cursor.getCount();
            // If several rows share this MMID, only the first one the cursor returns is mapped.
            if (count > 0) {
                cursor.moveToFirst();
                meetingMinutes = MeetingMinutesTable.cursorToMeetingMinutes(cursor);
            }
        }
        return meetingMinutes;
    }
    // Return MeetingMinutes list
    public static List<MeetingMinutes> getMeetingMinutesFilter(Date startDate,
                                                               Date endDate,
                                                               List<String> cpidList,
                                                               String keywords) {
        List<MeetingMinutes>  meetingMinutesList = new ArrayList<>();
        // startDate, endDate and cpidList are required; a null in any of them returns an empty
        // list. Null or blank keywords only skip the text match.
        if (CDADataSource.database == null || startDate == null || endDate == null || cpidList == null) {
            return meetingMinutesList;
        }
		
		// One "?" is emitted per CPID, so three ids give "CPID IN (?,?,?)". The ids themselves are
		// bound as arguments rather than spliced into the SQL.
		String sql = "SELECT * FROM MeetingMinutes" +
				" WHERE CPID IN (" + TextUtils.join(",", Collections.nCopies(cpidList.size(), "?")) + ")";
		// The arguments are copied into a new list, so appending the patterns leaves the caller's
		// cpidList unchanged. Their order must match the placeholders: all CPIDs first, then the
		// two patterns.
		List<String> args = new ArrayList<>(cpidList);
        if (!StringUtils.isBlank(keywords)) {
            sql += " AND (MEETINGSUBJECT LIKE ? " +
                    " OR MEETINGDESCR LIKE ?)";
            // The keywords become %keywords% and match anywhere in the subject or the description.
            // A % or _ typed inside the keywords still acts as a LIKE wildcard.
            args.add("%" + keywords + "%");
            args.add("%" + keywords + "%");
        }
        // Dates are stored as zero-padded "yyyy-MM-dd HH:mm:ss" text, so sorting the strings
        // descending lists the newest meetings first.
        sql += " ORDER BY MEETINGOPENINGDATE DESC";

		// run query
        try (Cursor cursor = CDADataSource.database.rawQuery(sql, args.toArray(new String[args.size()]))) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MeetingMinutes meetingMinutes = MeetingMinutesTable.cursorToMeetingMinutes(cursor);
                // check date range
                if (meetingMinutes.meetingOpeningDate != null &&
                        meetingMinutes.meetingOpeningDate.after(startDate) &&
                        meetingMinutes.meetingOpeningDate.before(endDate)) {
                    meetingMinutesList.add(meetingMinutes);
                }
                cursor.moveToNext();
            }
        }

        return meetingMinutesList;
    }
}
