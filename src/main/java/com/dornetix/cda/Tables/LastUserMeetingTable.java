/*
 * Stores meeting rows keyed by MID and converts them to LastUserMeeting objects.
 * cursorToLastUserMeeting reads each field by column name from the current row and parses
 * startDate with the locale from LocaleManager. onCreate builds the table with all columns, and
 * onUpgrade brings older databases to the same shape.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.LastUserMeeting;

import java.text.SimpleDateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class LastUserMeetingTable {
    public static final String TABLE_LASTUSERMEETING = "LastUserMeeting";

	public static final String COLUMN_MID = "MID";
	public static final String COLUMN_CPID = "CPID";
	public static final String COLUMN_DESCR= "description";
	public static final String COLUMN_SUBJECT = "subject";
	public static final String COLUMN_LOCATIONNAME = "locationName";
	public static final String COLUMN_CATEGORYNAME = "categoryName";
	public static final String COLUMN_COMPANYNAME = "companyName";
	public static final String COLUMN_STARTDATE = "startDate";
	public static final String COLUMN_PRESENCECONFIRMED = "presenceConfirmed";
	public static final String COLUMN_ISNEWFEED = "isNewFeed";

    /**
     * Projection for queries read by cursorToLastUserMeeting, which reads every column listed
     * here.
     */
    public static final String[] ALL_COLUMNS = new String[] {
			COLUMN_MID,
			COLUMN_CPID,
			COLUMN_DESCR,
			COLUMN_SUBJECT,
			COLUMN_LOCATIONNAME,
			COLUMN_CATEGORYNAME,
			COLUMN_COMPANYNAME,
			COLUMN_STARTDATE,
			COLUMN_PRESENCECONFIRMED,
            COLUMN_ISNEWFEED
	};
	
	/**
	 * Builds a model from the current row only. Cursor position and closing stay with the caller.
	 */
	public static LastUserMeeting cursorToLastUserMeeting(Cursor cursor) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
		LastUserMeeting meeting = new LastUserMeeting();
		meeting.mid = cursor.getString(cursor.getColumnIndex(COLUMN_MID));
		meeting.cpid = cursor.getString(cursor.getColumnIndex(COLUMN_CPID));
		meeting.descr = cursor.getString(cursor.getColumnIndex(COLUMN_DESCR));
		meeting.subject = cursor.getString(cursor.getColumnIndex(COLUMN_SUBJECT));
		meeting.locationName = cursor.getString(cursor.getColumnIndex(COLUMN_LOCATIONNAME));
		meeting.categoryName = cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORYNAME));
		meeting.companyName = cursor.getString(cursor.getColumnIndex(COLUMN_COMPANYNAME));
		// A startDate that is null or doesn't match the pattern is caught and stored as null, so
		// callers must allow for a missing date.
		try {
			meeting.startDate = dateFormat.parse(cursor.getString(cursor.getColumnIndex(COLUMN_STARTDATE)));
		} catch (Exception e) {
			meeting.startDate = null;
		}
		// Both flags map 0 to false and any other value to true. Both default to 0.
		meeting.presenceConfirmed = cursor.getInt(cursor.getColumnIndex(COLUMN_PRESENCECONFIRMED)) != 0;
        meeting.isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED)) != 0;
		return meeting;
	}

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_LASTUSERMEETING + "("
			+ COLUMN_MID + " text primary key, "
			+ COLUMN_CPID + " text, "
			+ COLUMN_DESCR + " text, "
			+ COLUMN_SUBJECT + " text, "
			+ COLUMN_LOCATIONNAME + " text, "
			+ COLUMN_CATEGORYNAME + " text, "
			+ COLUMN_COMPANYNAME + " text, "
			+ COLUMN_STARTDATE + " text, "
			+ COLUMN_PRESENCECONFIRMED + " integer default 0, "
			+ COLUMN_ISNEWFEED + " integer default 0 "
		+ ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * Below version 5 the table is rebuilt, and the return skips the ALTER, which would fail on
	 * the isNewFeed column the new table already has. oldVersion 5 to 64 gets only isNewFeed, and
	 * 65 or above gets nothing.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (oldVersion < 5) {
			Log.w(LastUserMeetingTable.class.getSimpleName(), "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_LASTUSERMEETING);
			onCreate(database);
            return;
		} 
		if (oldVersion < 65) {
			// Existing meetings get 0, so they read isNewFeed as false after the upgrade.
			database.execSQL("ALTER TABLE " + TABLE_LASTUSERMEETING + " ADD COLUMN " + COLUMN_ISNEWFEED + " integer default 0 ");

		}
	}
}
