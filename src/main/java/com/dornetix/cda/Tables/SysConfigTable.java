/*
 * Defines a name/value settings table and maps a row into a SysConfig model; onCreate builds it,
 * and onUpgrade rebuilds it for databases older than version 44.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Models.SysConfig;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class SysConfigTable {
    public static final String TABLE_SYSCONFIG = "SysConfig";

    public static final String COLUMN_SYS_NAME = "SYS_NAME";
    public static final String COLUMN_SYS_VALUE = "SYS_VALUE";

    public static final String[] ALL_COLUMNS =
            {
                    COLUMN_SYS_NAME, COLUMN_SYS_VALUE
            };

    /**
     * SYS_NAME is the primary key, so each setting name has at most one row, and a second insert
     * of the same name conflicts.
     */
    private static final String DATABASE_CREATE =
            "create table " + TABLE_SYSCONFIG + "("
                    + COLUMN_SYS_NAME + " text primary key, "
                    + COLUMN_SYS_VALUE + " text "
                    + ");";

    /**
     * Reads the current row by column name, so the cursor must already be positioned on a row and
     * include both columns.
     */
    public static SysConfig cursorToSysConfig(Cursor cursor) {
        SysConfig sysConfig = new SysConfig();

        sysConfig.sys_name = cursor.getString(cursor.getColumnIndex(COLUMN_SYS_NAME));
        sysConfig.sys_value = cursor.getString(cursor.getColumnIndex(COLUMN_SYS_VALUE));

        return sysConfig;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    /**
     * Below version 44 every stored setting is lost along with the table; from 44 on nothing
     * changes.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        if(oldVersion < 44) {
            Log.w(SysConfigTable.class.getSimpleName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_SYSCONFIG);
            onCreate(database);
        }
    }
}
