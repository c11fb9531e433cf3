/*
 * Stores named date formats with a display name, keyed by Name, and turns a cursor row into a
 * DateFormat model. onCreate makes the table. onUpgrade rebuilds it, dropping its rows, only for
 * databases older than version 20.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Models.DateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class DateFormatTable {
    public static final String TABLE_DATE_FORMAT = "DateFormat";

	public static final String COLUMN_NAME = "Name";
	public static final String COLUMN_DISPLAYNAME = "DisplayName";
	
    public static final String[] ALL_COLUMNS = new String[] { 
    	COLUMN_NAME,
    	COLUMN_DISPLAYNAME
	};
	
	/**
	 * Reads Name and DisplayName by column name from the current row, so the cursor must project
	 * both columns.
	 */
	public static DateFormat cursorToDateFormat(Cursor cursor) {
		DateFormat dateFormat = new DateFormat();
		dateFormat.Name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
		dateFormat.DisplayName = cursor.getString(cursor.getColumnIndex(COLUMN_DISPLAYNAME));
		return dateFormat;
	}
	
	// Database creation sql statement
	public static final String DATABASE_CREATE = "create table "
			+ TABLE_DATE_FORMAT + "("
			+ COLUMN_NAME + " text primary key, "
			+ COLUMN_DISPLAYNAME + " text "
		+ ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * No step follows the rebuild, so no return is needed after it. For oldVersion 20 or above
	 * nothing runs.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (oldVersion < 20) {
			Log.w(DateFormatTable.class.getSimpleName(), "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS "
					+ TABLE_DATE_FORMAT);
			onCreate(database);
		}
	}
}
