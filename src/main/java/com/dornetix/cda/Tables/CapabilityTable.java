/*
 * Defines the SQLite table that links a named capability to ATID and CPID text values and turns a
 * cursor row into a Capability. onUpgrade drops and recreates the table, losing its rows, only for
 * schemas older than version 5.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Models.Capability;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class CapabilityTable {
    public static final String TABLE_CAPABILITY = "Capability";

    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_NAME = "name";
    public static final String COLUMN_ATID = "ATID";
    public static final String COLUMN_CPID = "CPID";

    public static final String[] ALL_COLUMNS = {COLUMN_ID, COLUMN_NAME,
            COLUMN_ATID, COLUMN_CPID};

    /**
     * In SQLite an integer primary key is an alias for the rowid, so _id gets a value on insert
     * when none is given.
     */
    private static final String DATABASE_CREATE = "create table "
            + TABLE_CAPABILITY + "(" + COLUMN_ID
            + " integer primary key, " + COLUMN_NAME
            + " text, " + COLUMN_ATID
            + " text, " + COLUMN_CPID
            + " text );";

    public static Capability cursorToCapability(Cursor cursor) {
        Capability capability = null;

        capability = new Capability();
        // Read with getLong because rowid values are 64-bit.
        capability.id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
        capability.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        capability.atid = cursor.getString(cursor.getColumnIndex(COLUMN_ATID));
        capability.cpid = cursor.getString(cursor.getColumnIndex(COLUMN_CPID));

        return capability;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if (oldVersion < 5) {
            Log.w(CapabilityTable.class.getSimpleName(),
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_CAPABILITY);
            onCreate(database);
        }
    }
}
