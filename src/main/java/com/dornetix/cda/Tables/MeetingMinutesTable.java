/*
 * Maps the MeetingMinutes SQLite table onto MeetingMinutes objects and keeps its schema current.
 * Identifier, text and flag columns are copied as stored. The opening and closing dates are stored
 * as text and parsed back into dates on each read. onCreate builds the full table, and onUpgrade
 * either rebuilds it or adds the one later column, so both paths end with the same columns.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.MeetingMinutes;

import java.text.SimpleDateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class MeetingMinutesTable {
	// Table MeetingMinutes Names
	public static final String TABLE_MEETING_MINUTES = "MeetingMinutes";
	public static final String COLUMN_MMID = "MMID"; // PK
	public static final String COLUMN_DRAFTATID = "DRAFTATID";
	public static final String COLUMN_FINALATID = "FINALATID";
	public static final String COLUMN_MID = "MID";
	public static final String COLUMN_CPID = "CPID";
	public static final String COLUMN_CATID = "CATID";
	public static final String COLUMN_COMPANY = "COMPANY";
	public static final String COLUMN_CATEGORY = "CATEGORY";
	public static final String COLUMN_MEETINGSUBJECT = "MEETINGSUBJECT";
	public static final String COLUMN_MEETINGDESCR = "MEETINGDESCR";
	/**
	 * Opening and closing dates are kept as text and are only readable as dates if written in the
	 * yyyy-MM-dd HH:mm:ss pattern that cursorToMeetingMinutes parses.
	 */
	public static final String COLUMN_MEETINGOPENINGDATE = "MEETINGOPENINGDATE";
	public static final String COLUMN_MEETINGCLOSINGGDATE = "MEETINGCLOSINGGDATE";
	public static final String COLUMN_ISNEWFEED = "ISNEWFEED";
	
	// Database creation sql statement
		private static final String DATABASE_CREATE = "create table " 
				+ TABLE_MEETING_MINUTES
				+ "("
				+ COLUMN_MMID + " text primary key, " 
				+ COLUMN_DRAFTATID + " text, "
				+ COLUMN_FINALATID + " text, "
				+ COLUMN_MID + " text, "
				+ COLUMN_CPID + " text, "
				+ COLUMN_CATID + " text, "
				+ COLUMN_COMPANY + " text, "
				+ COLUMN_CATEGORY + " text, "
				+ COLUMN_MEETINGSUBJECT + " text, "
				+ COLUMN_MEETINGDESCR + " text, "
				+ COLUMN_MEETINGOPENINGDATE + " text, "
				+ COLUMN_MEETINGCLOSINGGDATE + " text, "
				+ COLUMN_ISNEWFEED + " integer default 0 "
				+ ");";
		
		
		/**
		 * Lists every column; a cursor passed to cursorToMeetingMinutes must carry all of them,
		 * because each field is found by column name.
		 */
		public static final String[] ALL_COLUMNS = {
			COLUMN_MMID, COLUMN_DRAFTATID, COLUMN_FINALATID, COLUMN_MID, COLUMN_CPID, COLUMN_CATID,
			COLUMN_COMPANY, COLUMN_CATEGORY, COLUMN_MEETINGSUBJECT, COLUMN_MEETINGDESCR,
			COLUMN_MEETINGOPENINGDATE, COLUMN_MEETINGCLOSINGGDATE, COLUMN_ISNEWFEED };
		
		
		/**
		 * Converts only the cursor's current row, so the caller positions the cursor and keeps
		 * ownership of it. A new SimpleDateFormat is built on each call with LocaleManager.locale,
		 * so no formatter instance is shared between calls or threads.
		 */
		public static MeetingMinutes cursorToMeetingMinutes(Cursor cursor)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale );
			MeetingMinutes mm = new MeetingMinutes();
			mm.mmid = cursor.getString(cursor.getColumnIndex(COLUMN_MMID));
			mm.draftAtid = cursor.getString(cursor.getColumnIndex(COLUMN_DRAFTATID));
			mm.finalAtid = cursor.getString(cursor.getColumnIndex(COLUMN_FINALATID));
			mm.mid = cursor.getString(cursor.getColumnIndex(COLUMN_MID));
			mm.cpid = cursor.getString(cursor.getColumnIndex(COLUMN_CPID));
			mm.catid = cursor.getString(cursor.getColumnIndex(COLUMN_CATID));
			mm.company = cursor.getString(cursor.getColumnIndex(COLUMN_COMPANY));
			mm.category = cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORY));
			mm.meetingSubject = cursor.getString(cursor.getColumnIndex(COLUMN_MEETINGSUBJECT));
			mm.meetingDescr = cursor.getString(cursor.getColumnIndex(COLUMN_MEETINGDESCR));
			// Any non-zero ISNEWFEED value counts as true.
			mm.isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED)) != 0;
	        
	        // A NULL, empty or mismatched date makes parse throw. The catch turns that into a null
	        // date instead of failing the whole row, so callers must accept null opening or
	        // closing dates. Each date has its own try block, so a bad opening date still lets the
	        // closing date be read.
	        try
	        {
	        	mm.meetingOpeningDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_MEETINGOPENINGDATE)));
	        }
	        catch (Exception ex)
	        {
	        	mm.meetingOpeningDate = null;
	        }
	        
	        try
	        {
	        	mm.meetingClosingDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_MEETINGCLOSINGGDATE)));
	        }
	        catch (Exception ex)
	        {
	        	mm.meetingClosingDate = null;
	        }
			
			return mm;
		}
		
		public static void onCreate(SQLiteDatabase database) {
		    database.execSQL(DATABASE_CREATE);
		}
		
		/**
		 * Below version 61 the table is dropped and recreated with every column, losing all
		 * minutes rows; that rebuild already contains ISNEWFEED, so the ALTER branch is skipped.
		 * From 61 to 64 only ISNEWFEED is added, with existing rows set to 0. From 65 on nothing
		 * changes.
		 */
		public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    if (oldVersion < 61) 
		    {
		      Log.w(MeetingMinutesTable.class.getSimpleName(), "Upgrading database from version " 
		          + oldVersion + " to "
		          + newVersion + ", which will destroy all old data");
		      
		      db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEETING_MINUTES);
		      onCreate(db);
		    }
		    else //no major upgrade, apply non-disruptive changes
		    {
		    	if (oldVersion < 65)
		    	{
		    		// Type and default match DATABASE_CREATE, so upgraded and freshly created
		    		// tables agree.
		    		db.execSQL("ALTER TABLE " + TABLE_MEETING_MINUTES + 
		    				" ADD COLUMN " + COLUMN_ISNEWFEED + " integer default 0 ");
		    	}
		    	
		    
		    }
		}
		
	
	
}
