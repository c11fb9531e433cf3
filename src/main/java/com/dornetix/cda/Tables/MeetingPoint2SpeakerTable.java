/*
 * Maps the MeetingPoint2Speaker SQLite table, which links an MID, MPID, PID and PPID per row, onto
 * MeetingPoint2Speaker objects and maintains its schema. onCreate builds the full table, and
 * onUpgrade either rebuilds it or adds the one later column. cursorToMeetingPoint2Speaker reads
 * one cursor row by column name, parsing the created and modified timestamps from text.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.MeetingPoint2Speaker;

import java.text.SimpleDateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class MeetingPoint2SpeakerTable {
	
		// Table MeetingPoint2Speaker Names
		public static final String TABLE_MEETINGPOINT2SPEAKER = "MeetingPoint2Speaker";
		public static final String COLUMN_MPPID = "MPPID"; // PK
	    public static final String COLUMN_MID = "MID";
		public static final String COLUMN_MPID = "MPID";
		public static final String COLUMN_PID = "PID";
		public static final String COLUMN_PPID = "PPID";
		/**
		 * SORTVALUE and ESTIMATEDTIME default to 0, so rows inserted without them read back as 0.
		 */
		public static final String COLUMN_SORTVALUE = "SORTVALUE";
		public static final String COLUMN_ESTIMATEDTIME = "ESTIMATEDTIME";
		public static final String COLUMN_POSITION = "POSITION";
		public static final String COLUMN_CREATEDON = "CREATEDON";
		public static final String COLUMN_MODIFIEDON = "MODIFIEDON";
		public static final String COLUMN_ISNEWFEED = "ISNEWFEED";
	
		// Database creation sql statement
		private static final String DATABASE_CREATE = "create table " 
				+ TABLE_MEETINGPOINT2SPEAKER
				+ "(" 
				+ COLUMN_MPPID + " text primary key, "
				+ COLUMN_MID + " text, "
				+ COLUMN_MPID + " text, "
				+ COLUMN_PID + " text, "
				+ COLUMN_PPID + " text, "
				+ COLUMN_SORTVALUE + " integer default 0, "
				+ COLUMN_ESTIMATEDTIME + " integer default 0, "
				+ COLUMN_POSITION + " text, "
				+ COLUMN_CREATEDON + " text, "
				+ COLUMN_MODIFIEDON + " text, "
				+ COLUMN_ISNEWFEED + " integer default 0 "
				+ ");";
	
		/**
		 * A cursor passed to cursorToMeetingPoint2Speaker must contain every one of these columns,
		 * because each field is found by name.
		 */
		public static final String[] ALL_COLUMNS = { COLUMN_MPPID, COLUMN_MID, COLUMN_MPID, COLUMN_PID, 
			COLUMN_PPID, COLUMN_SORTVALUE, COLUMN_ESTIMATEDTIME, COLUMN_POSITION, COLUMN_CREATEDON,
			COLUMN_MODIFIEDON, COLUMN_ISNEWFEED	};
		
		
		/**
		 * Reads only the cursor's current row, and the caller must position it first. The
		 * formatter is created per call with LocaleManager.locale, so no SimpleDateFormat is
		 * shared.
		 */
		public static MeetingPoint2Speaker cursorToMeetingPoint2Speaker(Cursor cursor)
		{
	       SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale );
		
	       MeetingPoint2Speaker mp2s = new MeetingPoint2Speaker();
		   mp2s.mppid = cursor.getString(cursor.getColumnIndex(COLUMN_MPPID));
		   mp2s.mid = cursor.getString(cursor.getColumnIndex(COLUMN_MID));
		   mp2s.mpid = cursor.getString(cursor.getColumnIndex(COLUMN_MPID));
		   mp2s.pid = cursor.getString(cursor.getColumnIndex(COLUMN_PID));
		   mp2s.ppid = cursor.getString(cursor.getColumnIndex(COLUMN_PPID));
		   mp2s.sortValue = cursor.getInt(cursor.getColumnIndex(COLUMN_SORTVALUE));
		   mp2s.estimatedTime = cursor.getInt(cursor.getColumnIndex(COLUMN_ESTIMATEDTIME));
		   mp2s.position = cursor.getString(cursor.getColumnIndex(COLUMN_POSITION));
		   mp2s.isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED)) != 0;
		   
		   
		   // A NULL or badly formatted CREATEDON makes parse throw, and the field is then left
		   // null. MODIFIEDON is handled the same way in a separate block, so one bad timestamp
		   // does not affect the other.
		   try
		   {
			   mp2s.createdOn = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_CREATEDON)));
		   }
		   catch (Exception ex)
		   {
			   mp2s.createdOn= null;
		   }
		   
		   try
		   {
			   mp2s.modifiedOn = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIEDON)));
		   }
		   catch (Exception ex)
		   {
			   mp2s.modifiedOn= null;
		   }
		   
		   return mp2s;
		   
		   
		}
		
		public static void onCreate(SQLiteDatabase database) {
		    database.execSQL(DATABASE_CREATE);
		}
		
		/**
		 * Below version 17 the table is dropped and rebuilt, losing every speaker row, and the
		 * rebuild already includes ISNEWFEED. From 17 to 64 only ISNEWFEED is added, with existing
		 * rows set to 0. From 65 on nothing is altered.
		 */
		public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    if (oldVersion < 17) 
		    {
		      Log.w(MeetingPoint2SpeakerTable.class.getSimpleName(), "Upgrading database from version " 
		          + oldVersion + " to "
		          + newVersion + ", which will destroy all old data");
		      
		      db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEETINGPOINT2SPEAKER);
		      onCreate(db);
		    }
		    else //no major upgrade, apply non-disruptive changes
		    {
		    	if (oldVersion < 65)
		    	{
		    		// Same type and default as in DATABASE_CREATE, so fresh and upgraded tables
		    		// hold the same columns.
		    		db.execSQL("ALTER TABLE " + TABLE_MEETINGPOINT2SPEAKER + 
		    				" ADD COLUMN " + COLUMN_ISNEWFEED + " integer default 0 ");
		    	}
		    	
		    
		    }
		}
	
	
}
