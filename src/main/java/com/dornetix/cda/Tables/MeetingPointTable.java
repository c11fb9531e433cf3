/*
 * Maps the MeetingPoint SQLite table onto MeetingPoint objects and evolves its schema. onCreate
 * builds the full table, and onUpgrade either rebuilds it or applies column additions in ascending
 * version order. cursorToMeetingPoint reads one cursor row by column name. It parses four text
 * timestamps with one shared pattern and hands four text data columns to the model's setters
 * instead of assigning fields directly. Upgrade code writes LASTSYNCDATE with that same pattern so
 * the mapper can parse it back.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.MeetingPoint;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class MeetingPointTable {
	// Table MeetingPoint Names
	public static final String TABLE_MEETINGPOINT = "MeetingPoint";
	public static final String COLUMN_MPID = "MPID"; // PK
	public static final String COLUMN_MID = "MID";
	public static final String COLUMN_PRIORITY = "PRIORITY";
	public static final String COLUMN_TITLE = "TITLE";
	public static final String COLUMN_DESCRIPTION = "DESCRIPTION";
	public static final String COLUMN_STATUS = "STATUS";
	public static final String COLUMN_CREATORID = "CREATORID";
	public static final String COLUMN_CREATIONDATE = "CREATIONDATE";
	public static final String COLUMN_MODIFIEDDATE = "MODIFIEDDATE";
	public static final String COLUMN_POINTINDEX = "POINTINDEX";
	public static final String COLUMN_ABSOLUTEINDEX = "ABSOLUTEINDEX";
	public static final String COLUMN_MEETINGPOINTLEVEL = "MEETINGPOINTLEVEL";
	public static final String COLUMN_REFATID = "REFATID";
	public static final String COLUMN_REFPAGENUM = "REFPAGENUM";
	public static final String COLUMN_MEETINGPOINTTYPE = "MEETINGPOINTTYPE";
	public static final String COLUMN_SYNCID = "SYNCID";
	public static final String COLUMN_STARTTIME = "STARTTIME";
	public static final String COLUMN_LASTSYNCDATE = "LASTSYNCDATE";
	public static final String COLUMN_ISNEWFEED = "ISNEWFEED"; //default 0
	public static final String COLUMN_SHOWDETAILBUTTON = "SHOWDETAILBUTTON"; //default 0
	/**
	 * These four text columns reach the model only through its setters in cursorToMeetingPoint.
	 */
	public static final String COLUMN_PROPOSALDATA = "PROPOSALDATA"; 
	public static final String COLUMN_FOLLOWUPDATA = "FOLLOWUPDATA"; 
	public static final String COLUMN_ADVANCEDDATA = "ADVANCEDDATA"; 
	public static final String COLUMN_CREATEDFOLLOWUPDATA = "CREATEDFOLLOWUPDATA"; 
	

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " 
			+ TABLE_MEETINGPOINT
			+ "("
			+ COLUMN_MPID + " text primary key, " 
			+ COLUMN_MID + " text, " 
			+ COLUMN_PRIORITY + " integer, "
			+ COLUMN_TITLE + " text, "
			+ COLUMN_DESCRIPTION + " text, "
			+ COLUMN_STATUS + " integer, "
			+ COLUMN_CREATORID + " text, "
			+ COLUMN_CREATIONDATE + " text, "
			+ COLUMN_MODIFIEDDATE + " text, "
			+ COLUMN_POINTINDEX + " text, "
			+ COLUMN_ABSOLUTEINDEX + " integer, "
			+ COLUMN_MEETINGPOINTLEVEL + " integer, "
			+ COLUMN_REFATID + " text, "
			+ COLUMN_REFPAGENUM + " integer, "
			+ COLUMN_MEETINGPOINTTYPE + " integer, "
			+ COLUMN_SYNCID + " text, "
			+ COLUMN_STARTTIME + " text, "
			+ COLUMN_LASTSYNCDATE + " text, "
			+ COLUMN_ISNEWFEED + " integer default 0, "
			+ COLUMN_SHOWDETAILBUTTON + " integer default 0, "
			+ COLUMN_PROPOSALDATA + " text, "
			+ COLUMN_FOLLOWUPDATA + " text, "
			+ COLUMN_ADVANCEDDATA + " text, "
			+ COLUMN_CREATEDFOLLOWUPDATA + " text "
			+ ");";
	
	

		/**
		 * The order here differs from DATABASE_CREATE, with LASTSYNCDATE before STARTTIME. This
		 * does not matter, because cursorToMeetingPoint finds every column by name. A new column
		 * must still be listed here for queries using this projection to return it.
		 */
		public static final String[] ALL_COLUMNS = { COLUMN_MPID, COLUMN_MID, COLUMN_PRIORITY, COLUMN_TITLE, COLUMN_DESCRIPTION,
			COLUMN_STATUS, COLUMN_CREATORID, COLUMN_CREATIONDATE, COLUMN_MODIFIEDDATE,
			COLUMN_POINTINDEX, COLUMN_ABSOLUTEINDEX, COLUMN_MEETINGPOINTLEVEL, COLUMN_REFATID,
			COLUMN_REFPAGENUM, COLUMN_MEETINGPOINTTYPE, COLUMN_SYNCID, COLUMN_LASTSYNCDATE, COLUMN_STARTTIME,
			COLUMN_ISNEWFEED, COLUMN_SHOWDETAILBUTTON, COLUMN_PROPOSALDATA, COLUMN_FOLLOWUPDATA, COLUMN_ADVANCEDDATA,
			COLUMN_CREATEDFOLLOWUPDATA};
		
		
		/**
		 * Reads only the cursor's current row, and the caller must position it first. The
		 * formatter is built per call with LocaleManager.locale, so no SimpleDateFormat instance
		 * is shared between calls or threads.
		 */
		public static MeetingPoint cursorToMeetingPoint(Cursor cursor)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale );
			
			MeetingPoint mp = new MeetingPoint();
			mp.mpid = cursor.getString(cursor.getColumnIndex(COLUMN_MPID));
			mp.mid = cursor.getString(cursor.getColumnIndex(COLUMN_MID));
			mp.priority = cursor.getInt(cursor.getColumnIndex(COLUMN_PRIORITY));
			mp.title = cursor.getString(cursor.getColumnIndex(COLUMN_TITLE));
			mp.description = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIPTION));
			mp.status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
			mp.creatorID = cursor.getString(cursor.getColumnIndex(COLUMN_CREATORID));
			
			// Each timestamp has its own try block, so a NULL, empty or mismatched value makes
			// only that one field null while the rest of the row still loads. Callers must
			// therefore handle null dates.
			try
			{
				mp.startTime = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_STARTTIME)));
			} 
			catch (Exception ex)
			{
				mp.startTime = null;
			}
			
			try
			{
				mp.creationDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_CREATIONDATE)));
			} 
			catch (Exception ex)
			{
				mp.creationDate = null;
			}
			
			try
			{
				mp.modifiedDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIEDDATE)));
			} 
			catch (Exception ex)
			{
				mp.modifiedDate = null;
			}
			
			
			mp.pointIndex = cursor.getString(cursor.getColumnIndex(COLUMN_POINTINDEX));
			mp.absoluteIndex = cursor.getInt(cursor.getColumnIndex(COLUMN_ABSOLUTEINDEX));
			mp.meetingPointLevel = cursor.getInt(cursor.getColumnIndex(COLUMN_MEETINGPOINTLEVEL));
			mp.refATID = cursor.getString(cursor.getColumnIndex(COLUMN_REFATID));
			mp.refPageNum = cursor.getInt(cursor.getColumnIndex(COLUMN_REFPAGENUM));
			mp.meetingPointType = cursor.getInt(cursor.getColumnIndex(COLUMN_MEETINGPOINTTYPE));
			mp.syncId = cursor.getString(cursor.getColumnIndex(COLUMN_SYNCID));
			// Both flags are true for any non-zero value and false for 0.
			mp.isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED)) != 0;
			mp.showDetailButton = cursor.getInt(cursor.getColumnIndex(COLUMN_SHOWDETAILBUTTON)) != 0;
			// The raw text, which can be NULL in a row where nothing was stored, goes to the
			// model's setters.
			mp.setProposalData(cursor.getString(cursor.getColumnIndex(COLUMN_PROPOSALDATA)));
			mp.setFollowUpData(cursor.getString(cursor.getColumnIndex(COLUMN_FOLLOWUPDATA)));
			mp.setAdvancedData(cursor.getString(cursor.getColumnIndex(COLUMN_ADVANCEDDATA)));
			mp.setCreatedFollowUpData(cursor.getString(cursor.getColumnIndex(COLUMN_CREATEDFOLLOWUPDATA)));
			
			// LASTSYNCDATE is declared without a default in DATABASE_CREATE, so rows inserted
			// without it on a fresh table read back with a null lastSyncDate.
			try
			{
				mp.lastSyncDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_LASTSYNCDATE)));
			}
			catch (Exception ex)
			{
				mp.lastSyncDate = null;
			}
			
		 
			return mp;
		}
		
		public static void onCreate(SQLiteDatabase database) {
		    database.execSQL(DATABASE_CREATE);
		}
		
		/**
		 * Below version 4 the table is dropped and rebuilt with every column and all rows are
		 * lost; the ALTER branch must then be skipped, because re-adding existing columns would
		 * fail. From 4 upward each block runs in ascending order. Upgrading from 4 runs the blocks
		 * for 5, 17, 65 and 69, upgrading from 17 runs only 65 and 69, and from 69 on nothing
		 * changes.
		 */
		public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		    if (oldVersion < 4) 
		    {
		      Log.w(MeetingPointTable.class.getSimpleName(), "Upgrading database from version " 
		          + oldVersion + " to "
		          + newVersion + ", which will destroy all old data");
		      
		      db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEETINGPOINT);
		      onCreate(db);
		    }
		    else //no major upgrade, apply non-disruptive changes
		    {
		    	if (oldVersion < 5)
		    	{
		    		//Current date as the initial value of the new sync date column
		    		Date initvalSyncDate = new Date();
		    		// Uses the same pattern as cursorToMeetingPoint, so the default written below
		    		// parses back into a date.
		    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale );
		    		
		    		db.execSQL("ALTER TABLE " + TABLE_MEETINGPOINT + 
		    				" ADD COLUMN " + COLUMN_SYNCID + " text default GetMeetingsList");
		    		
		    		// The default is the upgrade moment formatted as text, so every existing row
		    		// gets that single timestamp as its LASTSYNCDATE, while a fresh table from
		    		// onCreate has no default for this column.
		    		db.execSQL("ALTER TABLE " + TABLE_MEETINGPOINT + 
		    				" ADD COLUMN " + COLUMN_LASTSYNCDATE + " text " + 
		    				"default '" + sdf.format(initvalSyncDate) + "'");
		    	}
		    	
		    	if (oldVersion < 17)
		    	{
		    		// STARTTIME is added without a default, so rows that existed before the
		    		// upgrade read back with a null startTime.
		    		db.execSQL("ALTER TABLE " + TABLE_MEETINGPOINT + 
		    				" ADD COLUMN " + COLUMN_STARTTIME + " text ");
		    	}
		    	
		    	if (oldVersion < 65)
		    	{
		    		db.execSQL("ALTER TABLE " + TABLE_MEETINGPOINT + 
		    				" ADD COLUMN " + COLUMN_ISNEWFEED + " integer default 0 ");
		    	}
		    	
		    	// All five columns of this version are added together. Their types and defaults
		    	// match DATABASE_CREATE, so upgraded tables end with the same columns as fresh
		    	// ones, and existing rows get SHOWDETAILBUTTON 0 and NULL for the four text
		    	// columns.
		    	if (oldVersion < 69)
		    	{
		    		db.execSQL("ALTER TABLE " + TABLE_MEETINGPOINT + 
		    				" ADD COLUMN " + COLUMN_SHOWDETAILBUTTON + " integer default 0 ");
		    		
		    		db.execSQL("ALTER TABLE " + TABLE_MEETINGPOINT + 
		    				" ADD COLUMN " + COLUMN_PROPOSALDATA + " text ");
		    		
		    		db.execSQL("ALTER TABLE " + TABLE_MEETINGPOINT + 
		    				" ADD COLUMN " + COLUMN_FOLLOWUPDATA + " text ");
		    		
		    		db.execSQL("ALTER TABLE " + TABLE_MEETINGPOINT + 
		    				" ADD COLUMN " + COLUMN_ADVANCEDDATA + " text ");
		    		
		    		db.execSQL("ALTER TABLE " + TABLE_MEETINGPOINT + 
		    				" ADD COLUMN " + COLUMN_CREATEDFOLLOWUPDATA + " text ");
		    	}
		    	
		    
		    }
		}
	
	
	
}
