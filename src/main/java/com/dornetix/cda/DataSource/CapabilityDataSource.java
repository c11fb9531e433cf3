/*
 * Provides static helpers for reading, writing and deleting rows of the Capability table through
 * the shared CDADataSource.database connection. Each row carries a name, a CPID and an ATID, and
 * rows whose ATID is NULL are the ones the profile-level queries match. The permission checks only
 * count matching rows, and the list operations run the single-row delete or insert for each item
 * inside one transaction. Every method returns a neutral result when the database is null: false,
 * an empty list, 0 or DB_ERROR.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;
import net.sqlcipher.Cursor;

import com.dornetix.cda.Models.Capability;
import com.dornetix.cda.Tables.CapabilityTable;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class CapabilityDataSource {
    /**
     * The value SQLiteDatabase.insert returns on failure; the ATID and CPID deletes also return it
     * when their preconditions fail, so callers can tell that case from a valid delete of 0 rows.
     */
    private  static final int DB_ERROR = -1;


    /**
     * whether a user is allowed to perform a specific profile action
     * @return true/false
     */
    public static boolean canUserPerformAction(String action,  String userId ) {
        //typical query "CPID =? AND name =? AND ATID IS NULL "
        SQLiteDatabase database = CDADataSource.database;
        if (database == null) {
            return false;
        }
        int c = 0;
        // Only this user's rows with a NULL ATID match, which leaves out capabilities tied to an
        // attachment; try-with-resources closes the cursor.
        try (Cursor cursor = database.query("Capability",
                CapabilityTable.ALL_COLUMNS,
                "CPID =? AND name =? AND ATID IS NULL ",
                new String[]{userId, action},
                null,
                null, null)) {
            c = cursor.getCount();
        }
        // Any number of matching rows counts as permission, so two duplicate rows for the same
        // user and action still give true.
        return c > 0;
    }

    /**
     * whether the given capability exists for an attachment
     * @return true/false
     */
    public static boolean canUserPerformActionOnAttachment(String atId,  String capa ){
        //typical query "ATID =? AND name =? "
        SQLiteDatabase database = CDADataSource.database;
        // Unlike the profile checks, this also refuses a database that is not open before it
        // queries.
        if (database == null || !database.isOpen()) {
            return false;
        }
        int c = 0;
        // String.valueOf on a null String argument gives the text "null", so a null atId or capa
        // is bound as that literal and not as SQL NULL.
        try (Cursor cursor = CDADataSource.database.query("Capability",
                CapabilityTable.ALL_COLUMNS,
                "ATID =? AND name =? ",
                new String[]{String.valueOf(atId),String.valueOf(capa)},
                null,
                null, null)) {
            c = cursor.getCount();
        }
        return c > 0;
    }

    public static boolean deleteAllCapability() {
        SQLiteDatabase database = CDADataSource.database;
        if (database == null) {
            return false;
        }
        // A null where clause removes every row, and the method returns true whether it deleted
        // many rows or none.
        database.delete("Capability",null, new String[]{});
        return true;
    }

    public static boolean deleteCapability(long id) {
        SQLiteDatabase database = CDADataSource.database;
        if (database == null) {
            return false;
        }
        // Deletes by the primary key _id; false means no row had that id.
        int delCount = database.delete("Capability", "_id = ?", new String[]{String.valueOf(id)});
        return delCount != 0;
    }

    public static int deleteCapabilityByAtid(String atid) {
        int result = DB_ERROR;
        // A null or empty atid skips the delete, so the result stays DB_ERROR instead of 0.
        if (CDADataSource.database != null && atid != null && ! atid.isEmpty()) {
            result = CDADataSource.database.delete("Capability", "ATID = ?", new String[]{ atid});

        }

        return result;
    }

    public static int deleteCapabilityByCpid(String cpid) {
        int result = DB_ERROR;
        if (CDADataSource.database != null && cpid != null && ! cpid.isEmpty()) {
            // Only this CPID's profile-level rows (ATID NULL) are deleted; its rows tied to an
            // attachment remain.
            result = CDADataSource.database.delete(
                    "Capability",
                    "CPID = ? AND ATID IS NULL ",
                    new String[]{ cpid});
        }
        return result;
    }

    public static int deleteCapabilityList(List<Capability> capabilities) {
        int result = 0;
        if (capabilities == null || capabilities.size() == 0 ) {
            return 0;
        }
        SQLiteDatabase database = CDADataSource.database;
        if (database != null) {
            // Each deleteCapability call runs inside this one transaction, so all the deletes are
            // committed together once the loop finishes.
            database.beginTransaction();
            try {
                for (int i = 0; i < capabilities.size(); i++) {
                    Capability item = capabilities.get(i);
                    // Counts only ids that really removed a row, so three items with one unknown
                    // id give 2.
                    if( deleteCapability(item.id)) {
                        result++;
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                //rolls back if the transaction was not marked successful
                database.endTransaction();
            }
        }

        return result;

    }

    public static List<Capability> getAllCapability() {
        List<Capability> capabilities = new ArrayList<>();
        SQLiteDatabase database = CDADataSource.database;
        if (database == null) {
            return capabilities;
        }
        try (Cursor cursor = database.query("Capability",
                CapabilityTable.ALL_COLUMNS, null, null, null, null, null)) {
            // On an empty cursor moveToFirst leaves it past the end, so the loop never runs and
            // the list comes back empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                capabilities.add(CapabilityTable.cursorToCapability(cursor));
                cursor.moveToNext();
            }
        }
        return capabilities;
    }

    public static List<Capability> getCapabilityByAtid(String atid) {
        List<Capability> capabilities = new ArrayList<>();
        // A null or empty atid returns an empty list without querying.
        if (CDADataSource.database != null && atid != null && ! atid.isEmpty()) {
            try (Cursor cursor = CDADataSource.database.query("Capability",
                    CapabilityTable.ALL_COLUMNS, "ATID =? ", new String[]{atid}, null, null, null)) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    capabilities.add(CapabilityTable.cursorToCapability(cursor));
                    cursor.moveToNext();
                }
            }
        }
        return capabilities;
    }

    public static List<Capability> getCapabilityByCpid(String cpid) {
        List<Capability> capabilities = new ArrayList<>();
        SQLiteDatabase database = CDADataSource.database;
        if (database == null) {
            return capabilities;
        }
        try (Cursor cursor = database.query("Capability",
                CapabilityTable.ALL_COLUMNS, "CPID =? AND ATID IS NULL ", new String[]{cpid}, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                capabilities.add(CapabilityTable.cursorToCapability(cursor));
                cursor.moveToNext();
            }
        }
        return capabilities;
    }

    public static boolean insertCapability(Capability capability) {
        if (capability == null || CDADataSource.database == null) {
            return false;
        }
        // Only name, CPID and ATID are written; the database assigns _id.
        ContentValues values = new ContentValues();
        values.put("name" , capability.name);
        values.put("CPID" , capability.cpid);
        values.put("ATID" , capability.atid);
        long rowId = CDADataSource.database.insert("Capability", null, values);
        // insert signals failure with -1, which is the value of DB_ERROR.
        return rowId != DB_ERROR;
    }

    public static int insertCapabilityList(List<Capability> capabilities) {
        int result = 0;
        if (capabilities == null || capabilities.size() == 0 ) {
            return 0;
        }
        SQLiteDatabase database = CDADataSource.database;
        if (database != null) {
            database.beginTransaction();
            try {
                for (int i = 0; i < capabilities.size(); i++) {
                    Capability item = capabilities.get(i);
                    // A null item or a failed insert is skipped without stopping the loop, and
                    // only successes are counted, so four items with one null give 3.
                    if( insertCapability(item)) {
                        result++;
                    }
                }
                database.setTransactionSuccessful();
            } finally {
                //rolls back if the transaction was not marked successful
                database.endTransaction();
            }
        }

        return result;

    }


    /**
     * whether a user is allowed to perform a specific profile action
     * @return true/false
     */
    public static boolean canUserPerformAction(String action ) {
        //typical query name =? AND ATID IS NULL
        SQLiteDatabase database = CDADataSource.database;
        if (database == null) {
            return false;
        }
        int c = 0;
        // This overload does not filter by user: it returns true if any CPID holds the action as a
        // profile-level capability.
        try (Cursor cursor = database.query("Capability",
                CapabilityTable.ALL_COLUMNS,
                "name =? AND ATID IS NULL ",
                new String[]{action},
                null,
                null, null)) {
            c = cursor.getCount();
        }
        return c > 0;
    }

}
