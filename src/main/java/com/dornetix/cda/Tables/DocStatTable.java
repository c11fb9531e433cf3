/*
 * Keeps per-document statistics rows and converts them to DocStat objects. cursorToDocStat reads
 * the current row by column name, including the page statistics as raw bytes. onCreate builds the
 * table. onUpgrade rebuilds it below version 5 or adds the downloads column below version 61.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.DocStat;

import java.text.SimpleDateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class DocStatTable {
    public static final String TABLE_DOCSTAT = "DocStat";

	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ATID = "atid";
	public static final String COLUMN_PID = "pid";
	public static final String COLUMN_PAGESTATS = "pageStats";
	public static final String COLUMN_OPENDATE = "openDate";
	public static final String COLUMN_MAILS = "mails";
	public static final String COLUMN_PRINTS = "prints";
	public static final String COLUMN_DOWNLOADS = "downloads";
	
    public static final String[] ALL_COLUMNS = new String[] { 
    	COLUMN_ID, 
    	COLUMN_ATID, 
    	COLUMN_PID,
    	COLUMN_PAGESTATS, 
    	COLUMN_OPENDATE, 
    	COLUMN_MAILS, 
    	COLUMN_PRINTS,
    	COLUMN_DOWNLOADS
	};

	/**
	 * Reads only the current row. Positioning and closing the cursor are left to the caller.
	 */
	public static DocStat cursorToDocStat(Cursor cursor) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
		
		DocStat docStat = new DocStat();
		// _id is an integer primary key, which aliases the rowid in SQLite, so an insert that
		// omits it gets an id assigned. getLong keeps the full 64-bit range.
		docStat.id = cursor.getLong(cursor.getColumnIndex(COLUMN_ID));
		docStat.atid = cursor.getString(cursor.getColumnIndex(COLUMN_ATID));
		docStat.pid = cursor.getString(cursor.getColumnIndex(COLUMN_PID));
		// The bytes are returned as stored.
		docStat.pageStats = cursor.getBlob(cursor.getColumnIndex(COLUMN_PAGESTATS));
		// A null or unparseable openDate falls into the catch and is stored as null.
		try {
			docStat.openDate = dateFormat.parse(cursor.getString(cursor.getColumnIndex(COLUMN_OPENDATE)));
		} catch (Exception e) {
			docStat.openDate = null;
		}
		// The three counters default to 0, so a row inserted without them reads 0 for each.
		docStat.mails = cursor.getInt(cursor.getColumnIndex(COLUMN_MAILS));
		docStat.prints = cursor.getInt(cursor.getColumnIndex(COLUMN_PRINTS));
		docStat.downloads = cursor.getInt(cursor.getColumnIndex(COLUMN_DOWNLOADS));
		return docStat;
	}
	
	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_DOCSTAT + "("
			+ COLUMN_ID + " integer primary key, "
			+ COLUMN_ATID + " text, "
			+ COLUMN_PID + " text, "
			+ COLUMN_PAGESTATS + " blob, "
			+ COLUMN_OPENDATE + " text, "
			+ COLUMN_MAILS + " integer default 0, "
			+ COLUMN_PRINTS + " integer default 0, "
			+ COLUMN_DOWNLOADS + " integer default 0 "
		+ ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (oldVersion < 5) {
			Log.w(DocStatTable.class.getSimpleName(), "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS "
					+ TABLE_DOCSTAT);
			onCreate(database);
			// the recreated table already has every column
			return;
		} 
		// For oldVersion 5 through 60 only downloads is added. Its default 0 gives existing rows a
		// zero count.
		if (oldVersion < 61) {
			database.execSQL("ALTER TABLE " + TABLE_DOCSTAT + " ADD COLUMN " + COLUMN_DOWNLOADS + " integer default 0 ");
		}
	}
}
