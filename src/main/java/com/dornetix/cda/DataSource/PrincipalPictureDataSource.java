package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Models.PrincipalPicture;
import com.dornetix.cda.Tables.PrincipalPictureTable;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

/**
 * PrincipalPicture table methods
 */
public class PrincipalPictureDataSource {

    /**
     * Value the insert calls return when the row could not be written; any other return is a row
     * id.
     */
    private static final int DB_ERROR = -1;

    // region Public Methods - Delete methods

    /**
     * Delete the PrincipalPicture with id = PrincipalPictureId from db table PrincipalPicture
     *
     * @param PrincipalPictureId PrincipalPicture id to be deleted
     * @return true if the PrincipalPicture is deleted from db
     */
    public static boolean deletePrincipalPicture(String PrincipalPictureId) {
        long deleted = 0;
        if (CDADataSource.database != null) {
            // PPID is the key matched here. A null id becomes the text "null" through
            // String.valueOf.
            deleted = CDADataSource.database.delete("PrincipalPicture", "PPID"
                    + " = ?", new String[]{String.valueOf(PrincipalPictureId)});
        }

        // True when at least one row had this PPID.
        return deleted != 0;
    }

    /**
     * Delete all records from db table PrincipalPicture
     *
     * @return true if all PrincipalPicture are deleted from db
     */
    public static boolean deleteAllPrincipalPicture() {
        // A null where-clause removes every row. The result is true whenever a database is open,
        // even if nothing was deleted.
        if (CDADataSource.database != null)
            CDADataSource.database.delete("PrincipalPicture", null, new String[0]);
        else {
            return false;
        }

        return true;
    }

    /**
     * Delete the list of PrincipalPicture
     *
     * @param PrincipalPictureList The list of PrincipalPicture to be deleted
     * @return The number of deleted PrincipalPicture
     */
    public static int deletePrincipalPictureList(List<PrincipalPicture> PrincipalPictureList) {
        int values = 0;

        // A null or empty list, or no open database, returns 0 without opening a transaction. An
        // exception in any delete rolls back the whole batch.
        if ((PrincipalPictureList != null) && (PrincipalPictureList.size() != 0) && (CDADataSource.database != null)) {
            CDADataSource.database.beginTransaction();
            try {
                for (int i = 0; i < PrincipalPictureList.size(); i++) {

                    // Each entry is deleted by its PPID alone; its other fields are ignored.
                    if (deletePrincipalPicture(PrincipalPictureList.get(i).PPID)) {
                        values++;
                    }
                }
                CDADataSource.database.setTransactionSuccessful();
            } finally {
                CDADataSource.database.endTransaction();
            }
        }

        return values;
    }

    // endregion

    // region Public Methods - Get methods

    /**
     * @return all PrincipalPicture in PrincipalPicture table
     */
    public static List<PrincipalPicture> getAllPrincipalPicture() {
        List<PrincipalPicture> PrincipalPictureList = new ArrayList<>();

        // With no database the result is an empty list, never null.
        if (CDADataSource.database == null) return PrincipalPictureList;

        Cursor cursor = CDADataSource.database.query("PrincipalPicture",
                PrincipalPictureTable.ALL_COLUMNS, null, null, null, null, null);

        // Fetch all PrincipalPicture
        try {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Each row's result is added as returned, with no null filter.
                PrincipalPicture PrincipalPicture = PrincipalPictureTable.cursorToPrincipalPicture(cursor);
                PrincipalPictureList.add(PrincipalPicture);
                cursor.moveToNext();
            }
        } finally {
            // close the cursor
            cursor.close();
        }

        return PrincipalPictureList;
    }

    /**
     * Get the PrincipalPicture with id = PrincipalPictureId from db table PrincipalPicture
     *
     * @param PrincipalPictureId PrincipalPicture id to be returned
     * @return PrincipalPicture with id = PrincipalPictureId
     */
    public static PrincipalPicture getPrincipalPictureById(String PrincipalPictureId) {
        PrincipalPicture PrincipalPicture = null;
        // With no database the result is null, the same value as when no row has this id.
        if (CDADataSource.database == null) return PrincipalPicture;

        // Function to retrieve a single row by id
        try (Cursor cursor = CDADataSource.database.query("PrincipalPicture",
                PrincipalPictureTable.ALL_COLUMNS, "PPID" + "=?", new String[]{PrincipalPictureId}, null, null, null)) {

            // Fetch one PrincipalPicture
            if (cursor.getCount() > 0) {
                // If several rows share the PPID, only the first row read is returned.
                cursor.moveToFirst();
                PrincipalPicture = PrincipalPictureTable.cursorToPrincipalPicture(cursor);
            }
        }

        return PrincipalPicture;
    }

    // endregion

    // region Public Methods - Insert method

    /**
     * Insert the PrincipalPicture into table PrincipalPicture
     *
     * @param PrincipalPicture The PrincipalPicture to be inserted
     * @return true if the PrincipalPicture is inserted
     */
    public static boolean insertPrincipalPicture(PrincipalPicture PrincipalPicture) {
        boolean result = false;

        if ((PrincipalPicture != null) && (CDADataSource.database != null)) {
            ContentValues values = new ContentValues();
            values.put("PPID", PrincipalPicture.PPID);
            values.put("FILENAME", PrincipalPicture.fileName);
            values.put("EXTENSION", PrincipalPicture.extension);
            values.put("CONTENTTYPE", PrincipalPicture.contentType);
            values.put("B64IMAGE", PrincipalPicture.b64Image);
            values.put("ISNEWFEED", PrincipalPicture.isNewFeed);
            long insertId = CDADataSource.database.insert("PrincipalPicture", null, values);
            // insert reports failures such as constraint violations by returning -1 rather than
            // throwing, so they surface here as false.
            result = (insertId != DB_ERROR);
        }

        return result;
    }

    /**
     * Insert the list of PrincipalPicture
     *
     * @param PrincipalPictureList The list of PrincipalPicture to be inserted
     * @return The number of inserted PrincipalPicture
     */
    public static int insertPrincipalPictureList(List<PrincipalPicture> PrincipalPictureList) {
        int values = 0;
        // Same null, empty and rollback rules as deletePrincipalPictureList.
        if ((PrincipalPictureList != null) && (PrincipalPictureList.size() != 0) && (CDADataSource.database != null)) {
            CDADataSource.database.beginTransaction();
            try {
                for (int i = 0; i < PrincipalPictureList.size(); i++) {
                    if (insertPrincipalPicture(PrincipalPictureList.get(i))) {
                        values++;
                    }
                }
                CDADataSource.database.setTransactionSuccessful();
            } finally {
                CDADataSource.database.endTransaction();
            }
        }
        return values;
    }

    // endregion

    // region Public Methods - Update method

    /**
     * Update the PrincipalPicture with id = PrincipalPicture.id into table PrincipalPicture
     *
     * @param PrincipalPicture The PrincipalPicture to be updated
     * @return true if the PrincipalPicture is updated
     */
    public static boolean updatePrincipalPicture(PrincipalPicture PrincipalPicture) {
        int updateId = 0;

        if ((PrincipalPicture != null) && (CDADataSource.database != null)) {
            ContentValues values = new ContentValues();
            // PPID is written with the same value it is matched on, so the key stays as it was.
            // Every column is written on each update, none optional.
            values.put("PPID", PrincipalPicture.PPID);
            values.put("FILENAME", PrincipalPicture.fileName);
            values.put("EXTENSION", PrincipalPicture.extension);
            values.put("CONTENTTYPE", PrincipalPicture.contentType);
            values.put("B64IMAGE", PrincipalPicture.b64Image);
            values.put("ISNEWFEED", PrincipalPicture.isNewFeed);

            // When no row has this PPID, the count is 0 and the result is false.
            updateId = CDADataSource.database.update("PrincipalPicture",
                    values, "PPID" + "=?", new String[]{PrincipalPicture.PPID});
        }

        return updateId != 0;
    }

    /**
     * Update the list of PrincipalPicture
     *
     * @param PrincipalPictureList The list of PrincipalPicture to be updated
     * @return The number of updated PrincipalPicture
     */
    public static int updatePrincipalPictureList(List<PrincipalPicture> PrincipalPictureList) {
        int values = 0;
        // Same null, empty and rollback rules as deletePrincipalPictureList.
        if ((PrincipalPictureList != null) && (PrincipalPictureList.size() != 0) && (CDADataSource.database != null)) {
            CDADataSource.database.beginTransaction();
            try {
                for (int i = 0; i < PrincipalPictureList.size(); i++) {

                    if (updatePrincipalPicture(PrincipalPictureList.get(i))) {
                        values++;
                    }
                }
                CDADataSource.database.setTransactionSuccessful();
            } finally {
                CDADataSource.database.endTransaction();
            }
        }
        return values;
    }

    // endregion

    // region Public Methods - Insert or Update methods

    /**
     * Insert or Update the PrincipalPicture
     *
     * @param PrincipalPicture the PrincipalPicture to be inserted or updated
     * @return true if the PrincipalPicture is inserted or updated
     */
    public static boolean insertOrUpdatePrincipalPicture(PrincipalPicture PrincipalPicture) {
        boolean result = false;
        if ((PrincipalPicture != null) && (CDADataSource.database != null)) {
            boolean filledCursor;
            // Only the row count is read. The cursor is closed before the write, so none stays
            // open during it.
            try (Cursor cursor = CDADataSource.database.query("PrincipalPicture",
                    PrincipalPictureTable.ALL_COLUMNS, "PPID"
                            + "=?", new String[]{PrincipalPicture.PPID}, null, null, null)) {
                filledCursor = (cursor.getCount() > 0);
            }
            result = (filledCursor ? updatePrincipalPicture(PrincipalPicture) : insertPrincipalPicture(PrincipalPicture));
        }
        return result;
    }

    /**
     * Insert or Update the list of PrincipalPicture
     *
     * @param PrincipalPictureList The list of PrincipalPicture to be inserted or updated
     * @return The number of inserted or updated PrincipalPicture
     */
    public static int insertOrUpdatePrincipalPictureList(List<PrincipalPicture> PrincipalPictureList) {
        int values = 0;
        // Duplicate PPIDs in one list are handled in order within one transaction, so a later
        // entry updates the row an earlier one inserted and the last entry's values win.
        if ((PrincipalPictureList != null) && (PrincipalPictureList.size() != 0) && (CDADataSource.database != null)) {
            CDADataSource.database.beginTransaction();
            try {
                for (int i = 0; i < PrincipalPictureList.size(); i++) {
                    if (insertOrUpdatePrincipalPicture(PrincipalPictureList.get(i))) {
                        values++;
                    }
                }
                CDADataSource.database.setTransactionSuccessful();
            } finally {
                CDADataSource.database.endTransaction();
            }
        }
        return values;
    }

    // endregion

}
