/*
 * Stores and reads DateFormat rows, each holding a Name and a DisplayName, in the DateFormat table
 * of the shared CDADataSource.database. Each method checks that the database handle exists; when
 * it is missing, the method logs the fact and returns false, 0 or null. The read methods catch
 * exceptions and log them instead of propagating them. insertDateFormatList wraps repeated
 * insertDateFormat calls in a single transaction.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;
import android.util.Log;

import com.dornetix.cda.Models.DateFormat;
import com.dornetix.cda.Tables.DateFormatTable;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

public class DateFormatDataSource
{
    /**
     * Returns true when the table has at least one row; a query error is logged and treated as an
     * empty table.
     */
    public static boolean isPopulated()
    {
       if(CDADataSource.database==null)
       {
           Log.d(DateFormatDataSource.class.getSimpleName(), "DB not exists");
           return false;
       }

        try (Cursor cursorExistingVersion = CDADataSource.database.query("DateFormat",
                DateFormatTable.ALL_COLUMNS,
                null,
                null,
                null,
                null,
                null)) {
            int numRows = cursorExistingVersion.getCount();
            return  numRows > 0;
        } catch (Exception err) {
            Log.e("CDALOG", err.getMessage());
            return false;
        }


    }

    /**
     * Reads all rows in table order; returns null only when there is no database, and otherwise a
     * list that may be empty, or partial if mapping throws partway through.
     */
    public static List<DateFormat> getDateFormat() {

        if(CDADataSource.database==null)
        {
            Log.d(DateFormatDataSource.class.getSimpleName(), "DB not exists");
            return null;
        }

        List<DateFormat> retValue = null;

        Cursor cursorExistingVersion;
        try {
            // The list is created before the query, so a query failure still returns an empty list
            // rather than null.
            retValue = new ArrayList<>();
            cursorExistingVersion = CDADataSource.database.query("DateFormat",
                    DateFormatTable.ALL_COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    null);

            try (cursorExistingVersion)
            {
                cursorExistingVersion.moveToFirst();
                while (!cursorExistingVersion.isAfterLast()) {
                    DateFormat tz = DateFormatTable.cursorToDateFormat(cursorExistingVersion);
                    // Rows that the mapper returns as null are dropped.
                    if (tz != null)
                        retValue.add(tz);
                    cursorExistingVersion.moveToNext();
                }

            }
        } catch (Exception err) {
            Log.d(DateFormatDataSource.class.getSimpleName(), String.format("Error dureing select timezones: %s", err.getMessage()));
        }

        return retValue;
    }

    /**
     * Loads every row through getDateFormat and counts them, so rows mapped to null are not
     * counted.
     */
    public static int countDateFormat() {
        if(CDADataSource.database==null)
        {
            Log.d(DateFormatDataSource.class.getSimpleName(), "DB not exists");
            return 0;
        }
        return getDateFormat().size();
    }

    /**
     * Removes every row; true means only that the database existed, not that any rows were
     * deleted.
     */
    public static boolean deleteDateFormat() {

        if(CDADataSource.database==null)
        {
            Log.d(DateFormatDataSource.class.getSimpleName(), "DB not valid");
            return false;
        }

        CDADataSource.database.delete("DateFormat", null, null);
        return true;
    }

    public static boolean insertDateFormat(DateFormat dateFormat)
    {
        if (dateFormat == null || CDADataSource.database == null) {
            Log.d(DateFormatDataSource.class.getSimpleName(), "obj or db are null");
            return false;
        }
        boolean retValue = false;
        ContentValues values = new ContentValues();
        values.put("Name", dateFormat.Name);
        values.put("DisplayName", dateFormat.DisplayName);
        // -1 from insert means the row was not written; that case is logged with the format's
        // Name.
        if (CDADataSource.database.insert("DateFormat", null, values) != -1) {
            retValue = true;
        } else
            Log.d(DateFormatDataSource.class.getSimpleName(), String.format("Value write error %s", dateFormat.Name));

        return retValue;
    }

    public static int insertDateFormatList(List<DateFormat> dateFormatList)
    {
        // A null list, an empty list or no database is logged and returns 0 without starting a
        // transaction.
        if (dateFormatList == null || dateFormatList.size() == 0 || CDADataSource.database == null)
        {
            Log.d(DateFormatDataSource.class.getSimpleName(), "list or db are not valid");
            return 0;
        }

        int retValue = 0;
        CDADataSource.database.beginTransaction();
        try
        {
            // The inner catch logs an exception and skips setTransactionSuccessful, so
            // endTransaction rolls back every insert in this batch, while the count of inserts
            // made before the failure is still returned.
            try{
            for (int i = 0; i < dateFormatList.size(); i++)
            {
                if (insertDateFormat(dateFormatList.get(i)))
                    retValue++;
            }

            CDADataSource.database.setTransactionSuccessful();
        }catch (Exception err)
            {
                Log.d(DateFormatDataSource.class.getSimpleName(), String.format("Error during insert list: %s", err.getMessage()));
            }
        }
        finally
        {
            CDADataSource.database.endTransaction();
        }
        return retValue;
    }

}
