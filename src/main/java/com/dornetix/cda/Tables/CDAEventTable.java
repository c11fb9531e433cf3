/*
 * Defines the SQLite table for event rows and maps a cursor row to a CDAEvent. Each event records
 * an action with a column name and value and is linked by PID, CPID and a creator id. All columns
 * are text, with EVID as the primary key. onUpgrade drops and rebuilds the table, losing its rows,
 * only when the old schema is below version 5; later versions leave it untouched.
 */
package com.dornetix.cda.Tables;

import android.annotation.SuppressLint;
import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.CDAEvent;

import java.text.SimpleDateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class CDAEventTable {

    public static final String TABLE_CDAEVENT = "CdaEvent";

    public static final String COLUMN_EVID = "EVID";
    public static final String COLUMN_PID = "PID";
    public static final String COLUMN_CREATIONDATE = "CREATIONDATE";
    public static final String COLUMN_MODIFIEDDATE = "MODIFIEDDATE";
    public static final String COLUMN_ACTION = "ACTION";
    public static final String COLUMN_COLUMNNAME = "COLUMNNAME";
    public static final String COLUMN_COLUMNVALUE = "COLUMNVALUE";
    public static final String COLUMN_CPID = "CPID";
    public static final String COLUMN_CREATORID = "CREATORID";
    public static final String COLUMN_DESCR = "DESCR";

    public static final String[] ALL_COLUMNS = {COLUMN_EVID, COLUMN_PID, COLUMN_CREATIONDATE,
            COLUMN_MODIFIEDDATE, COLUMN_ACTION, COLUMN_COLUMNNAME, COLUMN_COLUMNVALUE, COLUMN_CPID,
            COLUMN_CREATORID, COLUMN_DESCR};

    /**
     * The two date columns are text too. They must be written as yyyy-MM-dd HH:mm:ss for
     * cursorToCDAEvent to parse them.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CDAEVENT + "(" + COLUMN_EVID + " text primary key, "
            + COLUMN_PID + " text, " + COLUMN_CREATIONDATE
            + " text, " + COLUMN_MODIFIEDDATE + " text, "
            + COLUMN_ACTION + " text, " + COLUMN_COLUMNNAME
            + " text, " + COLUMN_COLUMNVALUE + " text, "
            + COLUMN_CPID + " text, " + COLUMN_CREATORID
            + " text, " + COLUMN_DESCR
            + " text );";

    /**
     * Reads the cursor's current row without moving or closing the cursor, so the cursor must
     * already sit on a row.
     */
    public static CDAEvent cursorToCDAEvent(Cursor cursor) {
        CDAEvent cdaEvent = null;
        // A new formatter is built on each call, so rows never share one. Its pattern must match
        // the stored date text.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        cdaEvent = new CDAEvent();
        cdaEvent.evid = cursor.getString(cursor.getColumnIndex(COLUMN_EVID));
        cdaEvent.pid = cursor.getString(cursor.getColumnIndex(COLUMN_PID));

        // A null or differently formatted date throws into the catch, which leaves the field null.
        // The two parses are separate, so one bad date does not blank the other.
        try {
            cdaEvent.creationDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_CREATIONDATE)));
        } catch (Exception e) {
            cdaEvent.creationDate = null;
        }

        try {
            cdaEvent.modifiedDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIEDDATE)));
        } catch (Exception e) {
            cdaEvent.modifiedDate = null;
        }

        cdaEvent.action = cursor.getString(cursor.getColumnIndex(COLUMN_ACTION));
        cdaEvent.columnName = cursor.getString(cursor.getColumnIndex(COLUMN_COLUMNNAME));
        cdaEvent.columnValue = cursor.getString(cursor.getColumnIndex(COLUMN_COLUMNVALUE));
        cdaEvent.cpid = cursor.getString(cursor.getColumnIndex(COLUMN_CPID));
        cdaEvent.creatorId = cursor.getString(cursor.getColumnIndex(COLUMN_CREATORID));
        cdaEvent.descr = cursor.getString(cursor.getColumnIndex(COLUMN_DESCR));

        return cdaEvent;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * With oldVersion 3 the table is dropped and recreated empty. With 5 or above this method does
     * nothing.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 5) {
            Log.w(CDAEventTable.class.getSimpleName(),
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_CDAEVENT);
            onCreate(database);
        }
    }

}
