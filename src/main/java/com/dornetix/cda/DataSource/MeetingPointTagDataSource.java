/*
 * Stores and reads MeetingPointTag objects in the MeetingPointTag table of the shared SQLCipher
 * database held in CDADataSource.database, using only static methods. Single-row methods key their
 * SQL on MPTAGID or MPID, build ContentValues for writes, and turn cursor rows into objects
 * through MeetingPointTagTable.cursorToMeetingPointTag. The list methods call the matching
 * single-row method once per element inside one transaction and return how many of those calls
 * succeeded. Each method checks the shared database for null first and, when it is null, returns
 * an empty list, false, null, 0 or -1 without touching storage.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Models.MeetingPointTag;
import com.dornetix.cda.Tables.MeetingPointTagTable;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class MeetingPointTagDataSource {
    /**
     * Returned by deleteMeetingPointTagByMpid so callers can tell a rejected call apart from a
     * valid delete that matched 0 rows.
     */
    private static final int DB_ERROR = -1;

    /**
     * Returns true when at least one row with this MPTAGID was removed. A missing id and a null
     * database both give false.
     */
    public static boolean deleteMeetingPointTag(String mptagid) {
        int result = 0;
        if (CDADataSource.database == null) {
            return false;
        }
        result = CDADataSource.database.delete("MeetingPointTag", "MPTAGID = ?",
                new String[] { String.valueOf(mptagid) });
        return result != 0;
    }

    /**
     * Unlike deleteMeetingPointTag, this returns the raw row count. For example, an MPID with
     * three tags gives 3, an MPID with no tags gives 0, and a null or empty mpid gives DB_ERROR.
     */
    public static int deleteMeetingPointTagByMpid(String mpid) {
        int result = DB_ERROR;
        if (CDADataSource.database == null || mpid == null || mpid.isEmpty())  {
            return result;
        }
        result = CDADataSource.database.delete("MeetingPointTag", "MPID = ?",
                new String[] { mpid });
        return result;
    }

    public static boolean deleteAllMeetingPointTag() {
        if (CDADataSource.database == null) {
            return false;
        }

        // A null where clause matches every row. The result is true even if the table was already
        // empty.
        CDADataSource.database.delete("MeetingPointTag", null, new String[] {});
        return true;
    }

    /**
     * Wrapping the loop in one transaction groups all the single deletes into one commit. An id
     * that matches nothing only lowers the count and does not abort the batch. For example, three
     * tags with one unknown id return 2, and the other two deletions are kept.
     */
    public static int deleteMeetingPointTagList(List<MeetingPointTag> meetingPointTagList) {
        if (meetingPointTagList == null || meetingPointTagList.size() == 0 || CDADataSource.database == null) {
            return 0;
        }

        int deleteCount = 0;
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < meetingPointTagList.size(); i ++) {
                boolean delResult = deleteMeetingPointTag(meetingPointTagList.get(i).mptagid);

                if (delResult){
                    deleteCount ++;
                }
            }

            // This line is reached only if no exception was thrown in the loop. Otherwise
            // endTransaction rolls back every delete in the batch and the exception propagates.
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return deleteCount;
    }

    public static List<MeetingPointTag> getAllMeetingPointTag() {
        List<MeetingPointTag> meetingPointTags = new ArrayList<MeetingPointTag>();

        if (CDADataSource.database == null) {
            return meetingPointTags;
        }

        // The try-with-resources block closes the cursor even if row conversion throws.
        try (Cursor cursor = CDADataSource.database.query("MeetingPointTag",
                MeetingPointTagTable.ALL_COLUMNS, null, null, null, null, null)) {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MeetingPointTag meetingPointTag = MeetingPointTagTable.cursorToMeetingPointTag(cursor);
                meetingPointTags.add(meetingPointTag);
                cursor.moveToNext();
            }
        }

        return meetingPointTags;
    }

    /**
     * Returns the tags of one meeting point sorted by TAGORDER from lowest to highest.
     * String.valueOf turns a null id into the text "null", so a null id is bound as that literal
     * and not as SQL NULL.
     */
    public static List<MeetingPointTag> getAllMeetingPointTagByMeetingPointId(String meetingpointid) {
        List<MeetingPointTag> meetingPointTags = new ArrayList<MeetingPointTag>();

        if (CDADataSource.database == null) {
            return meetingPointTags;
        }

        try (Cursor cursor = CDADataSource.database.query("MeetingPointTag",
                MeetingPointTagTable.ALL_COLUMNS, "MPID =? ",
                new String[]{String.valueOf(meetingpointid)}, null, null, "TAGORDER ASC ")) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MeetingPointTag meetingPointTag = MeetingPointTagTable.cursorToMeetingPointTag(cursor);
                meetingPointTags.add(meetingPointTag);
                cursor.moveToNext();
            }
        }

        return meetingPointTags;
    }

    public static MeetingPointTag getMeetingPointTagById(String mptagid) {
        MeetingPointTag meetingPointTag = null;

        if (CDADataSource.database == null) {
            return meetingPointTag;
        }

        try (Cursor cursor = CDADataSource.database.query("MeetingPointTag", MeetingPointTagTable.ALL_COLUMNS,
                "MPTAGID=?", new String[] { String.valueOf(mptagid) }, null, null, null)) {
            // If several rows share the id, only the first one the query returns is used. With no
            // match, the result stays null.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                meetingPointTag = MeetingPointTagTable.cursorToMeetingPointTag(cursor);
            }
        }

        return meetingPointTag;
    }

    public static boolean insertMeetingPointTag(MeetingPointTag meetingPointTag) {
        if (meetingPointTag == null || CDADataSource.database == null) {
            return false;
        }

        long result = -1;
        ContentValues values = new ContentValues();

        // Unlike updateMeetingPointTag, MPTAGID is written here because it is the key that later
        // lookups, updates and deletes match on.
        values.put("MPTAGID", meetingPointTag.mptagid);
        values.put("MPID", meetingPointTag.mpid);
        values.put("CPID", meetingPointTag.cpid);
        values.put("CATID", meetingPointTag.catid);
        values.put("NAME", meetingPointTag.name);
        values.put("ISACTIVE", meetingPointTag.isActive);
        values.put("TAGORDER", meetingPointTag.order);
        values.put("ISNEWFEED", meetingPointTag.isNewFeed);

        // insert reports failure, such as a constraint violation, by returning -1 and not by
        // throwing, which the check below relies on.
        result = CDADataSource.database.insert("MeetingPointTag", null, values);

        if (result != -1) {
            return true;
        }
        return false;
    }

    /**
     * This works the same way as deleteMeetingPointTagList. Items that fail to insert are skipped
     * and not counted, and the rest are still committed.
     */
    public static int insertMeetingPointTagList(List<MeetingPointTag> meetingPointTagList) {
        if (meetingPointTagList == null || meetingPointTagList.size() == 0 || CDADataSource.database == null) {
            return 0;
        }

        int saveCount = 0;
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < meetingPointTagList.size(); i ++) {
                boolean saveResult = insertMeetingPointTag(meetingPointTagList.get(i));

                if (saveResult){
                    saveCount ++;
                }
            }

            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return saveCount;
    }

    public static boolean insertOrUpdateMeetingPointTag(MeetingPointTag meetingPointTag) {
        if (meetingPointTag == null || CDADataSource.database == null) {
            return false;
        }

        //Check if it already exists in DB
        boolean result = false;

        int cursorCount = 0;
        // Only the row count is read, and the cursor is closed before the write below runs. The
        // check and the write are atomic only when the caller wraps them in a transaction, as
        // insertOrUpdateMeetingPointTagList does.
        try (Cursor cursor = CDADataSource.database.query("MeetingPointTag", MeetingPointTagTable.ALL_COLUMNS,
                "MPTAGID=?", new String[] { String.valueOf(meetingPointTag.mptagid) }, null, null, null))
        {
            cursorCount = cursor.getCount();
        }

        // A count above zero means some row already has this MPTAGID, so that row is overwritten.
        // Otherwise a new row is inserted.
        if (cursorCount > 0){
            result = updateMeetingPointTag(meetingPointTag);
        } else {
            result = insertMeetingPointTag(meetingPointTag);
        }

        return result;
    }

    /**
     * The count includes both updated and newly inserted tags. For example, two existing tags and
     * one new tag give 3.
     */
    public static int insertOrUpdateMeetingPointTagList(List<MeetingPointTag> meetingPointTagList) {
        if (meetingPointTagList == null || meetingPointTagList.size() == 0 || CDADataSource.database == null) {
            return 0;
        }

        int saveCount = 0;
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < meetingPointTagList.size(); i ++) {
                boolean saveResult = insertOrUpdateMeetingPointTag(meetingPointTagList.get(i));

                if (saveResult){
                    saveCount ++;
                }
            }

            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return saveCount;
    }

    /**
     * Every column except MPTAGID is overwritten with the object's current values, including null
     * fields. MPTAGID serves only as the match key, so this method cannot change a tag's id.
     */
    public static boolean updateMeetingPointTag(MeetingPointTag meetingPointTag) {
        if (meetingPointTag == null || CDADataSource.database == null) {
            return false;
        }

        int result = 0;
        ContentValues values = new ContentValues();
        values.put("MPID", meetingPointTag.mpid);
        values.put("CPID", meetingPointTag.cpid);
        values.put("CATID", meetingPointTag.catid);
        values.put("NAME", meetingPointTag.name);
        values.put("ISACTIVE", meetingPointTag.isActive);
        values.put("TAGORDER", meetingPointTag.order);
        values.put("ISNEWFEED", meetingPointTag.isNewFeed);

        result = CDADataSource.database.update("MeetingPointTag", values,
                "MPTAGID=?", new String[] { String.valueOf(meetingPointTag.mptagid) });

        // update returns the number of rows changed, so true means at least one row had this
        // MPTAGID.
        return result != 0;
    }

    /**
     * Tags whose MPTAGID is not in the table are not counted and do not stop the others from being
     * committed.
     */
    public static int updateMeetingPointTagList(List<MeetingPointTag> meetingPointTagList) {
        if (meetingPointTagList == null || meetingPointTagList.size() == 0 || CDADataSource.database == null) {
            return 0;
        }

        int saveCount = 0;
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < meetingPointTagList.size(); i ++) {
                boolean saveResult = updateMeetingPointTag(meetingPointTagList.get(i));

                if (saveResult){
                    saveCount ++;
                }
            }

            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return saveCount;
    }
}
