/*
 * Reads and writes rows of the TimeZone table (Id and DisplayName) through the shared
 * CDADataSource.database handle, and every method first checks that handle, logging and returning
 * 0, false or null when it is missing. Reads open a query cursor in try-with-resources so it is
 * closed on every path, and TimeZoneTable.cursorToTimeZone turns each row into a TimeZone.
 * countTimeZone is built on the full read done by getTimeZones. insertTimeZoneList runs
 * insertTimeZone for each item inside one transaction.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;
import android.util.Log;

import com.dornetix.cda.Models.TimeZone;
import com.dornetix.cda.Tables.TimeZoneTable;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

public class TimeZoneDataSource {

    /**
     * Value the database insert call returns when the row could not be written. insertTimeZone
     * compares against it.
     */
    private static final int DB_ERROR = -1;

    /**
     * The count comes from a full read by getTimeZones, so only rows that map to a non-null
     * TimeZone are counted. For example, 5 rows with one unmappable row give 4. If that read
     * throws, the result is the number of rows gathered before the error.
     */
    public static int countTimeZone() {
        if (CDADataSource.database == null) {
            Log.d(TimeZoneDataSource.class.getSimpleName(),"DB not exists");
            return 0;
        }

        return getTimeZones() != null ? getTimeZones().size() : 0;
    }

    public static boolean deleteTimeZone(String itemId) {
        if (CDADataSource.database == null) {
            Log.d(TimeZoneDataSource.class.getSimpleName(),"DB not exists");
            return false;
        }

        // A missing Id deletes nothing, so the call returns 0 and the method logs and returns
        // false. A null itemId is turned into the text "null" by String.valueOf.
        if (CDADataSource.database.delete("TimeZone",
                "Id = ?",
                new String[] { String.valueOf(itemId) }) != 0) {
            return true;
        }
        Log.d(TimeZoneDataSource.class.getSimpleName(),String.format("Error delete item %s", itemId));
        return false;
    }

    public static TimeZone getTimeZoneById(String itemId) {
        if (CDADataSource.database == null) {
            Log.d(TimeZoneDataSource.class.getSimpleName(),"DB not exists");
            return null;
        }

        TimeZone timeZone = null;
        // Errors from the query or the row mapping are caught and logged, so the caller gets null,
        // just as when no row has this Id. When several rows match, only the first is used.
        try(
        // Retrieve all elements matching the ID
            Cursor cursor = CDADataSource.database.query("TimeZone",
                    TimeZoneTable.ALL_COLUMNS, "Id =?",
                    new String[] { itemId }, null, null, null)
                )
        {

            if (cursor.getCount() > 0) {
                // If found, I take the first one
                cursor.moveToFirst();
                timeZone = TimeZoneTable.cursorToTimeZone(cursor);
            }

        }
        catch (Exception ex) {
            Log.e(TimeZoneDataSource.class.getSimpleName(),String.format("Error during select element: %s", ex.getMessage()));
        }
        return timeZone;
    }

    /**
     * Returns null only when the database is missing. Otherwise it returns a list: empty for an
     * empty table, or holding only the rows read before an exception if one is thrown mid-loop.
     */
    public static List<TimeZone> getTimeZones() {
        if (CDADataSource.database == null) {
            Log.d(TimeZoneDataSource.class.getSimpleName(),"DB not exists");
            return null;
        }

        List<TimeZone> timeZones = new ArrayList<TimeZone>();

        try(
                // I get the list of all the items
                Cursor cursor = CDADataSource.database.query("TimeZone",
                        TimeZoneTable.ALL_COLUMNS, null, null, null, null, null)
                ) {
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                TimeZone uItem = TimeZoneTable.cursorToTimeZone(cursor);
                if (uItem != null) {
                    timeZones.add(uItem);
                }
                cursor.moveToNext();
            }
        }
        catch (Exception ex) {
            Log.d(TimeZoneDataSource.class.getSimpleName(),String.format("Error dureing select timezones: %s", ex.getMessage()));
        }
        return timeZones;
    }

    public static boolean insertTimeZone(TimeZone item) {
        if (item == null || CDADataSource.database == null) {
            Log.d(TimeZoneDataSource.class.getSimpleName(),"Insert failed item or db are null");
            return false;
        }

        // Only the Id and DisplayName columns are written.
        ContentValues values = new ContentValues();
        values.put("Id", item.Id);
        values.put("DisplayName", item.DisplayName);

        // I proceed with the insertion of the row
        if (CDADataSource.database.insert("TimeZone", null, values) != DB_ERROR) {
            return true;
        }
        else {
            Log.d(TimeZoneDataSource.class.getSimpleName(),String.format("Value write error %s", item.Id));
            return false;
        }
    }

    /**
     * Items that insertTimeZone rejects are not counted, but the transaction is still committed
     * for the rest. For example, a list of 3 with one null entry stores 2 and returns 2.
     */
    public static int insertTimeZoneList(List<TimeZone> items) {
        if (items == null || items.size() == 0 || CDADataSource.database == null) {
            Log.d(TimeZoneDataSource.class.getSimpleName(),"DB or List not valid");
            return 0;
        }

        int r = 0;

        // An exception skips setTransactionSuccessful, so endTransaction rolls back every insert
        // of the batch. The exception is only logged, and 0 is returned, as nothing was saved.
        CDADataSource.database.beginTransaction();
        try {

            for (int i = 0; i < items.size(); i++) {
                if (insertTimeZone(items.get(i))) {
                    r++;
                }
            }

            // No errors occurred; Committing changes
            CDADataSource.database.setTransactionSuccessful();
        }
        catch (Exception ex) {
            Log.d(TimeZoneDataSource.class.getSimpleName(),String.format("Error during insert list: %s", ex.getMessage()));
            r = 0;
        }
        finally {
            // Conclude by ending the transaction.
            CDADataSource.database.endTransaction();
        }

        return r;
    }

    /**
     * Only the row count of the full query is read. An exception is logged and the method falls
     * through to false.
     */
    public static boolean isPopulated() {
        if (CDADataSource.database == null) {
            Log.d(TimeZoneDataSource.class.getSimpleName(),"DB not exists");
            return false;
        }
        try
        (
                // Recupero l'elenco di tutti gli item
                Cursor cursor = CDADataSource.database.query("TimeZone",
                        TimeZoneTable.ALL_COLUMNS, null, null, null, null, null)
        ) {
            // If the count is greater than 0, then I return true
            return cursor.getCount() > 0;
        }
        catch (Exception ex) {
            Log.e("CDALOG", ex.getMessage());
        }

        return false;
    }
    /**
     * Removes every row. It returns true whenever the database exists, even if no row was deleted.
     */
    public static boolean deleteTimeZone() {
        if (CDADataSource.database == null) {
            Log.d(TimeZoneDataSource.class.getSimpleName(),"DB not valid");
            return false;
        }

        // I remove all time zones
        CDADataSource.database.delete("TimeZone", null, new String[] {  });

        return true;
    }
}
