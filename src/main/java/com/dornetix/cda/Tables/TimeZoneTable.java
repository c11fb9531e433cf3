/*
 * Defines a table of time zone entries keyed by Id, each with a display name, and maps a row into
 * a TimeZone model; onUpgrade drops and recreates it for databases older than version 20.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Models.TimeZone;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class TimeZoneTable {
    public static final String TABLE_TIME_ZONE = "TimeZone";

    public static final String COLUMN_ID = "Id";
    public static final String COLUMN_DISPLAYNAME = "DisplayName";

    public static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_DISPLAYNAME};

    public static final String DATABASE_CREATE =
            "create table " + TABLE_TIME_ZONE + "(" + COLUMN_ID
                    + " text primary key, " + COLUMN_DISPLAYNAME
                    + " text " + ");";

    /**
     * Reads the current row by column name; the cursor must already be positioned and include both
     * ALL_COLUMNS entries.
     */
    public static TimeZone cursorToTimeZone(Cursor cursor) {
        TimeZone timeZone = new TimeZone();

        timeZone.Id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
        timeZone.DisplayName = cursor.getString(cursor.getColumnIndex(COLUMN_DISPLAYNAME));

        return timeZone;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Versions from 20 on keep the table as it is; older ones lose every stored entry.
        if(oldVersion < 20) {
            Log.w(TimeZoneTable.class.getSimpleName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_TIME_ZONE);
            onCreate(database);
        }
    }
}
