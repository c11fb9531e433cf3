/*
 * Maps rows of the Meeting2Principal SQLite table, each tying a PID to an MID, onto
 * Meeting2Principal objects, and keeps the table's schema current. onCreate runs DATABASE_CREATE
 * to build the full table. onUpgrade either rebuilds the table or adds the columns that later
 * schema versions introduced, so both paths must end with the same columns. Reads pass a cursor
 * holding the names in ALL_COLUMNS to cursorToMeeting2Principal, which finds each column by name.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Models.Meeting2Principal;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class Meeting2PrincipalTable {
	// Table Meeting2Principal Names
	public static final String TABLE_MEETING2PRINCIPAL = "Meeting2Principal";
	/**
	 * Text primary key, so two rows can never share one M2PID value.
	 */
	public static final String COLUMN_M2PID = "M2PID"; // PK
	public static final String COLUMN_PID = "PID";
	public static final String COLUMN_MID = "MID";
	/**
	 * The constant's name differs from the stored column name INVITECONFIRMED, and the value is
	 * kept and read as a plain integer, not a flag.
	 */
	public static final String COLUMN_INVITESTATUS = "INVITECONFIRMED";
	public static final String COLUMN_IPADCONFIRMED = "IPADCONFIRMED"; //default 0
	public static final String COLUMN_PRESENCECONFIRMED = "PRESENCECONFIRMED";
	public static final String COLUMN_PRESENCEVALUE = "PRESENCEVALUE";
	public static final String COLUMN_ISGUEST = "ISGUEST"; //default 0
	public static final String COLUMN_ISHIDDEN = "ISHIDDEN"; //default 0
	public static final String COLUMN_POSITION = "POSITION";
	public static final String COLUMN_SORTORDER = "SORTORDER"; //default 0
	public static final String COLUMN_ISNEWFEED = "ISNEWFEED"; //default 0
	

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table " 
			+ TABLE_MEETING2PRINCIPAL
			+ "("
			+ COLUMN_M2PID + " text primary key, " 
			+ COLUMN_PID + " text, "
			+ COLUMN_MID + " text, "
			+ COLUMN_INVITESTATUS + " integer, "
			+ COLUMN_IPADCONFIRMED + " integer default 0, "
			+ COLUMN_PRESENCECONFIRMED + " integer default 0, "
			+ COLUMN_PRESENCEVALUE + " float, "
			+ COLUMN_ISGUEST + " integer default 0, "
			+ COLUMN_ISHIDDEN + " integer default 0, "
			+ COLUMN_POSITION + " text, "
			+ COLUMN_SORTORDER + " integer default 0, "
			+ COLUMN_ISNEWFEED + " integer default 0 "
			+ ");";
	
	
	/**
	 * Every column in creation order; a query whose rows go to cursorToMeeting2Principal needs all
	 * of them, because each field there is found by column name.
	 */
	public static final String[] ALL_COLUMNS = {
		COLUMN_M2PID, COLUMN_PID, COLUMN_MID, COLUMN_INVITESTATUS, COLUMN_IPADCONFIRMED, COLUMN_PRESENCECONFIRMED,
		COLUMN_PRESENCEVALUE, COLUMN_ISGUEST, COLUMN_ISHIDDEN, COLUMN_POSITION, COLUMN_SORTORDER, COLUMN_ISNEWFEED };
	
	
	/**
	 * Reads only the row the cursor currently points at, so the caller must first move it onto a
	 * row. Integer flag columns become booleans by a non-zero test: 1 or any other non-zero value
	 * gives true, and 0 gives false.
	 */
	public static Meeting2Principal cursorToMeeting2Principal(Cursor cursor)
	{
		Meeting2Principal m2p = new Meeting2Principal();
		m2p.m2pid = cursor.getString(cursor.getColumnIndex(COLUMN_M2PID));
		m2p.pid = cursor.getString(cursor.getColumnIndex(COLUMN_PID));
		m2p.mid = cursor.getString(cursor.getColumnIndex(COLUMN_MID));
		m2p.inviteStatus = cursor.getInt(cursor.getColumnIndex(COLUMN_INVITESTATUS));
		m2p.ipadConfirmed = cursor.getInt(cursor.getColumnIndex(COLUMN_IPADCONFIRMED)) != 0;
		m2p.presence = cursor.getInt(cursor.getColumnIndex(COLUMN_PRESENCECONFIRMED)) != 0;
		// PRESENCEVALUE is declared float, so it is read as a double.
		m2p.presenceValue = cursor.getDouble(cursor.getColumnIndex(COLUMN_PRESENCEVALUE));
		m2p.isGuest = cursor.getInt(cursor.getColumnIndex(COLUMN_ISGUEST)) != 0;
		m2p.isHidden = cursor.getInt(cursor.getColumnIndex(COLUMN_ISHIDDEN)) != 0;
		m2p.position = cursor.getString(cursor.getColumnIndex(COLUMN_POSITION));
		m2p.sortOrder = cursor.getInt(cursor.getColumnIndex(COLUMN_SORTORDER));
		m2p.isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED)) != 0;
	    
		return m2p;
	}
	
	public static void onCreate(SQLiteDatabase database) {
	    database.execSQL(DATABASE_CREATE);
	}
	
	/**
	 * Below version 4 the table is dropped and rebuilt with every current column, losing all rows.
	 * The ALTER branch must then be skipped, since adding a column that already exists fails in
	 * SQLite. From 4 upward each threshold block runs in ascending order: upgrading from 9 runs
	 * the blocks for 10, 11 and 65, and from 11 only the 65 block runs.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    if (oldVersion < 4) 
	    {
	      Log.w(Meeting2PrincipalTable.class.getSimpleName(), "Upgrading database from version " 
	          + oldVersion + " to "
	          + newVersion + ", which will destroy all old data");
	      
	      db.execSQL("DROP TABLE IF EXISTS " + TABLE_MEETING2PRINCIPAL);
	      onCreate(db);
	    }
	    else //no major upgrade, apply non-disruptive changes
	    {
	    	if (oldVersion < 10)
	    	{
	    		// Each added column repeats its type and default from DATABASE_CREATE so an
	    		// upgraded table matches a fresh one; existing rows take the default.
	    		db.execSQL("ALTER TABLE " + TABLE_MEETING2PRINCIPAL + 
	    				" ADD COLUMN " + COLUMN_ISGUEST + " integer default 0 ");
	    		db.execSQL("ALTER TABLE " + TABLE_MEETING2PRINCIPAL + 
	    				" ADD COLUMN " + COLUMN_ISHIDDEN + " integer default 0 ");
	    		db.execSQL("ALTER TABLE " + TABLE_MEETING2PRINCIPAL + 
	    				" ADD COLUMN " + COLUMN_POSITION + " text ");
	    	}
	    	
	    	if (oldVersion < 11)
	    	{
	    		db.execSQL("ALTER TABLE " + TABLE_MEETING2PRINCIPAL + 
	    				" ADD COLUMN " + COLUMN_SORTORDER + " integer default 0 ");
	    	}
	    	
	    	if (oldVersion < 65)
	    	{
	    		db.execSQL("ALTER TABLE " + TABLE_MEETING2PRINCIPAL + 
	    				" ADD COLUMN " + COLUMN_ISNEWFEED + " integer default 0 ");
	    	}
	    
	    }
	}
	
	
	
}
