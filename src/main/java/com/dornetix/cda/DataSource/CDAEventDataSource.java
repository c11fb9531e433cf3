/*
 * Static helpers that store and read CdaEvent rows, keyed by the EVID column, through the shared
 * CDADataSource.database handle; when that handle is null each method returns false, 0, null or an
 * empty list. Creation and modification dates are written as text in the pattern yyyy-MM-dd
 * HH:mm:ss using LocaleManager.locale, and a missing date is written as SQL NULL. Rows become
 * CDAEvent objects through CDAEventTable.cursorToCDAEvent. The list methods call the single-row
 * method for each element inside one transaction and return how many calls succeeded, and
 * insertOrUpdateCDAEvent chooses update or insert by first counting rows with the same EVID.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.CDAEvent;
import com.dornetix.cda.Tables.CDAEventTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

public class CDAEventDataSource {

    /**
     * Value SQLiteDatabase.insert returns on failure, checked in insertCDAEvent.
     */
    private static final int DB_ERROR = -1;

    /**
     * A null where clause deletes every row; true only says the handle was open, not that rows
     * were removed.
     */
    public static boolean deleteAllCDAEvent() {
        if (CDADataSource.database == null) {
            return false;
        }

        CDADataSource.database.delete("CdaEvent", null, new String[]{});

        return true;
    }

    /**
     * Returns true only when a row with that EVID existed and was deleted.
     */
    public static boolean deleteCDAEvent(String evid) {

        if (CDADataSource.database == null) {
            return false;
        }

        int deletedRows = CDADataSource.database.delete("CdaEvent",
                "EVID = ?",
                new String[]{String.valueOf(evid)});

        return deletedRows != 0;
    }

    /**
     * Deletes by each element's evid and counts actual removals; a null or empty list returns 0
     * without starting a transaction. If a delete throws, setTransactionSuccessful is skipped and
     * endTransaction rolls the batch back.
     */
    public static int deleteCDAEventList(List<CDAEvent> CDAEventList) {
        int deleted = 0;

        if (CDAEventList == null || CDAEventList.size() == 0) {
            return deleted;
        }

        if (CDADataSource.database == null) {
            return deleted;
        }

        CDADataSource.database.beginTransaction();

        try {
            for (int i = 0; i < CDAEventList.size(); i++) {
                if (deleteCDAEvent(CDAEventList.get(i).evid)) {
                    deleted++;
                }
            }

            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return deleted;
    }


    /**
     * Reads every event in unspecified order; an empty table leaves the cursor after the last row
     * at once, giving an empty list.
     */
    public static List<CDAEvent> getAllCDAEvent() {
        List<CDAEvent> CDAEventList = new ArrayList<>();

        if (CDADataSource.database == null) {
            return CDAEventList;
        }

        try (Cursor cursor = CDADataSource.database.query("CdaEvent",
                CDAEventTable.ALL_COLUMNS,
                null,
                null,
                null,
                null,
                null)) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                CDAEvent CDAEvent = CDAEventTable.cursorToCDAEvent(cursor);
                CDAEventList.add(CDAEvent);
                cursor.moveToNext();
            }
        }

        return CDAEventList;
    }

    /**
     * Returns the first row with that EVID, or null when none matches or the handle is null.
     */
    public static CDAEvent getCDAEventById(String evId) {
        CDAEvent CDAEvent = null;

        if (CDADataSource.database == null) {
            return CDAEvent;
        }

        try (Cursor cursor = CDADataSource.database.query("CdaEvent",
                CDAEventTable.ALL_COLUMNS,
                "EVID=?",
                new String[]{evId},
                null,
                null,
                null)) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                CDAEvent = CDAEventTable.cursorToCDAEvent(cursor);
            }
        }

        return CDAEvent;
    }

    /**
     * Inserts a row with all columns, EVID included, and returns false for a null event, a null
     * handle or when insert reports DB_ERROR.
     */
    public static boolean insertCDAEvent(CDAEvent msg) {

        // A new formatter per call means calls share no SimpleDateFormat state; it formats in the
        // default time zone with zero-padded fields and a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        boolean result = false;

        if (msg != null && CDADataSource.database != null) {

            ContentValues values = new ContentValues();
            values.put("EVID", msg.evid);
            values.put("PID", msg.pid);

            if (msg.creationDate != null) {
                values.put("CREATIONDATE", sdf.format(msg.creationDate));
            } else {
                values.putNull("CREATIONDATE");
            }

            if (msg.modifiedDate != null) {
                values.put("MODIFIEDDATE", sdf.format(msg.modifiedDate));
            } else {
                values.putNull("MODIFIEDDATE");
            }

            values.put("ACTION", msg.action);
            values.put("COLUMNNAME", msg.columnName);
            values.put("COLUMNVALUE", msg.columnValue);
            values.put("CPID", msg.cpid);
            values.put("CREATORID", msg.creatorId);
            values.put("DESCR", msg.descr);

            // insert returns the new row id, or -1 on failure, so any value other than DB_ERROR
            // counts as success.
            long res = CDADataSource.database.insert("CdaEvent", null, values);

            if (res != DB_ERROR) {
                result = true;
            }
        }

        return result;
    }

    /**
     * A null element or a failed insert lowers the returned count but does not stop the other
     * inserts.
     */
    public static int insertCDAEventList(List<CDAEvent> CDAEventList) {
        int inserted = 0;

        if (CDAEventList == null || CDAEventList.size() == 0) {
            return inserted;
        }

        if (CDADataSource.database == null) {
            return inserted;
        }

        CDADataSource.database.beginTransaction();

        try {
            for (int i = 0; i < CDAEventList.size(); i++) {
                if (insertCDAEvent(CDAEventList.get(i))) {
                    inserted++;
                }
            }

            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return inserted;
    }

    /**
     * Counts rows with the event's EVID, then updates when one exists and inserts otherwise,
     * returning that call's result; a null event or handle gives false.
     */
    public static boolean insertOrUpdateCDAEvent(CDAEvent msg) {

        if (msg != null && CDADataSource.database != null) {
            boolean alreadyExists = false;

            int cursorCount = 0;
            try (Cursor cursor = CDADataSource.database.query("CdaEvent",
                    CDAEventTable.ALL_COLUMNS,
                    "EVID=?",
                    new String[]{String.valueOf(msg.evid)},
                    null,
                    null,
                    null)) {

                cursorCount = cursor.getCount();
            }

            // the object is already present: update it instead of inserting it
            if (cursorCount > 0) {
                alreadyExists = true;
            }


            if (alreadyExists) {
                return updateCDAEvent(msg);
            } else {
                return insertCDAEvent(msg);

            }

        }

        return false;
    }

    /**
     * Upserts each element in one transaction; the count includes both updated and newly inserted
     * events.
     */
    public static int insertOrUpdateCDAEventList(List<CDAEvent> CDAEventList) {
        int inserted = 0;

        if (CDAEventList == null || CDAEventList.size() == 0) {
            return inserted;
        }

        if (CDADataSource.database == null) {
            return inserted;
        }

        CDADataSource.database.beginTransaction();

        try {
            for (int i = 0; i < CDAEventList.size(); i++) {
                if (insertOrUpdateCDAEvent(CDAEventList.get(i))) {
                    inserted++;
                }
            }

            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return inserted;
    }

    /**
     * Overwrites every column except EVID on the matching row; a null date here replaces a stored
     * date with NULL rather than keeping it.
     */
    public static boolean updateCDAEvent(CDAEvent msg) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        boolean result = false;

        if (msg != null && CDADataSource.database != null) {

            ContentValues values = new ContentValues();
            values.put("PID", msg.pid);

            if (msg.creationDate != null)
                values.put("CREATIONDATE", sdf.format(msg.creationDate));
            else
                values.putNull("CREATIONDATE");
            if (msg.modifiedDate != null)
                values.put("MODIFIEDDATE", sdf.format(msg.modifiedDate));
            else
                values.putNull("MODIFIEDDATE");

            values.put("ACTION", msg.action);
            values.put("COLUMNNAME", msg.columnName);
            values.put("COLUMNVALUE", msg.columnValue);
            values.put("CPID", msg.cpid);
            values.put("CREATORID", msg.creatorId);
            values.put("DESCR", msg.descr);


            // Zero affected rows means no event had that EVID, reported as false; this method
            // never inserts.
            int updatedRows = CDADataSource.database.update("CdaEvent",
                    values,
                    "EVID=?",
                    new String[]{String.valueOf(msg.evid)});
            if (updatedRows != 0) {
                result = true;
            }

        }

        return result;
    }

    /**
     * Returns how many elements matched a stored EVID; those that match nothing do not stop the
     * batch.
     */
    public static int updateCDAEventList(List<CDAEvent> CDAEventList) {
        int updated = 0;

        if (CDAEventList == null || CDAEventList.size() == 0) {
            return updated;
        }

        if (CDADataSource.database == null) {
            return updated;
        }

        CDADataSource.database.beginTransaction();

        try {
            for (int i = 0; i < CDAEventList.size(); i++) {
                if (updateCDAEvent(CDAEventList.get(i))) {
                    updated++;
                }
            }

            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return updated;
    }


}
