/*
 * Maps rows of the SQLCipher Company table to Company objects and defines the table's schema. The
 * column constants are shared by the create statement, ALL_COLUMNS and cursorToCompany, which
 * reads each field by name from the current row. onCreate builds the table for a new database.
 * onUpgrade either rebuilds the table or adds the columns missing since oldVersion, so both paths
 * end with the same set of columns.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Capability;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class CompanyTable {
    public static final String TABLE_COMPANY = "Company";

	public static final String COLUMN_CPID = "CPID";
	public static final String COLUMN_COMPANY_NAME = "companyName";
	public static final String COLUMN_LAST_SYNC_DATE = "lastSyncDate";
	public static final String COLUMN_CREATION_DATE = "creationDate";
	public static final String COLUMN_MODIFIED_DATE = "modifiedDate";
	public static final String COLUMN_SYNC_ID = "syncID";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_ROOTFID = "rootFID";
    public static final String COLUMN_CAPABILITIES = "capabilities";
    public static final String COLUMN_CATEGORIES = "categories";
	public static final String COLUMN_ENABLEFAQ = "enableFaq";
	public static final String COLUMN_ENABLEDISCUSSION_MESSAGESMOD = "enableDiscussionMessagesMod";
    public static final String COLUMN_ISNEWFEED = "isNewFeed";

    /**
     * Projection for queries whose rows go to cursorToCompany. Columns are read by name, so this
     * order need not match the create statement. Every column read there must still appear in this
     * list.
     */
    public static final String[] ALL_COLUMNS = new String[] {
			COLUMN_CPID,
			COLUMN_COMPANY_NAME,
			COLUMN_LAST_SYNC_DATE,
			COLUMN_CREATION_DATE,
			COLUMN_MODIFIED_DATE,
			COLUMN_SYNC_ID,
			COLUMN_STATUS,
			COLUMN_ROOTFID,
			COLUMN_CAPABILITIES,
            COLUMN_CATEGORIES,
			COLUMN_ENABLEFAQ,
			COLUMN_ENABLEDISCUSSION_MESSAGESMOD,
            COLUMN_ISNEWFEED
	};
	
	/**
	 * Builds a Company from the cursor's current row. The caller positions the cursor and keeps
	 * it, since nothing here moves or closes it.
	 */
	public static Company cursorToCompany(Cursor cursor) {
		Company company = new Company();
		// A new formatter is made on each call, so no SimpleDateFormat instance is shared between
		// threads; SimpleDateFormat isn't thread-safe. Dates are stored as text in this 24-hour
		// pattern.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
		company.CPID = cursor.getString(cursor.getColumnIndex(COLUMN_CPID));
		company.companyName = cursor.getString(cursor.getColumnIndex(COLUMN_COMPANY_NAME));
		company.status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
		company.syncID = cursor.getString(cursor.getColumnIndex(COLUMN_SYNC_ID));
		company.rootFolderId = cursor.getString(cursor.getColumnIndex(COLUMN_ROOTFID));
		// SQLite has no boolean type, so flags are stored as integers: 0 reads false and any other
		// value, such as 1 or 2, reads true. Rows that got these columns through an upgrade hold
		// the default 0 and read false.
		company.enableFAQ = cursor.getInt(cursor.getColumnIndex(COLUMN_ENABLEFAQ)) != 0;
		company.enableDiscussionMessagesMod = cursor.getInt(cursor.getColumnIndex(COLUMN_ENABLEDISCUSSION_MESSAGESMOD)) != 0;
        company.isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED)) != 0;
		// Any exception while reading or converting the capabilities text sets RootCapabilities to
		// null instead of failing the whole row. CPID is passed along, so it must be read before
		// this step.
		try {
			company.RootCapabilities = Capability.fromString(cursor.getString(cursor.getColumnIndex(COLUMN_CAPABILITIES)), company.CPID);
		} catch (Exception e) {
			company.RootCapabilities = null;
		}
		try {
			// The categories text is passed to the splitter with ';' as the separator. On any
			// exception the field becomes an empty list rather than null.
			company.Categories = StringUtils.split(cursor.getString(cursor.getColumnIndex(COLUMN_CATEGORIES)), ";");
		} catch (Exception e) {
			company.Categories = new ArrayList<String>();
		}
		// A null or unparseable date lands in the catch and leaves the field null. Each date has
		// its own try, so one bad value doesn't clear the others.
		try {
			company.lastSyncDate = dateFormat.parse(cursor.getString(cursor.getColumnIndex(COLUMN_LAST_SYNC_DATE)));
		} catch (Exception e) {
			company.lastSyncDate = null;
		}
		try {
			company.creationDate = dateFormat.parse(cursor.getString(cursor.getColumnIndex(COLUMN_CREATION_DATE)));
		} catch (Exception e) {
			company.creationDate = null;
		}
		try {
			company.modifiedDate = dateFormat.parse(cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIED_DATE)));
		} catch (Exception e) {
			company.modifiedDate = null;
		}
		return company;
	}

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_COMPANY + "("
			+ COLUMN_CPID + " text primary key, "
			+ COLUMN_COMPANY_NAME + " text, "
			+ COLUMN_LAST_SYNC_DATE + " text, "
			+ COLUMN_CREATION_DATE + " text, "
			+ COLUMN_MODIFIED_DATE + " text, "
			+ COLUMN_SYNC_ID + " text, "
			+ COLUMN_ROOTFID + " text, "
			+ COLUMN_CAPABILITIES + " text, "
            + COLUMN_CATEGORIES + " text, "
			+ COLUMN_STATUS + " integer, "
			+ COLUMN_ENABLEFAQ + " integer default 0, "
			+ COLUMN_ENABLEDISCUSSION_MESSAGESMOD + " integer default 0, "
			+ COLUMN_ISNEWFEED + " integer default 0 "
		+ ");";

	/**
	 * Creates the table with every current column, so a fresh database needs no onUpgrade step.
	 */
	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * The steps are cumulative and checked in ascending order. With oldVersion 50 the first three
	 * are skipped, then categories (below 65) and isNewFeed (below 66) are added. From 66 on
	 * nothing runs, and newVersion appears only in the log text.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// Tables older than version 4 are dropped and rebuilt with all their columns. The return
		// is needed because the ALTER statements below would otherwise try to add columns that now
		// exist, and SQLite rejects a duplicate column.
		if (oldVersion < 4) {
			Log.w(CompanyTable.class.getSimpleName(), "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_COMPANY);
			onCreate(database);
			return;
		} 
		if (oldVersion < 22) {
			Log.w(CompanyTable.class.getSimpleName(), "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will add column " +  COLUMN_CAPABILITIES);
            // No default is given, so existing companies hold NULL in this column.
            database.execSQL("ALTER TABLE " + TABLE_COMPANY + " ADD COLUMN " + COLUMN_CAPABILITIES + " text ");
		}
		if (oldVersion < 46) {
			Log.w(CompanyTable.class.getSimpleName(), "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will add column " +  COLUMN_ENABLEFAQ + " and EnableDiscussionMessagesMod");
            // The default 0 fills existing rows, so both flags read false after the upgrade.
            database.execSQL("ALTER TABLE " + TABLE_COMPANY + " ADD COLUMN " + COLUMN_ENABLEFAQ + " integer default 0 ");
            database.execSQL("ALTER TABLE " + TABLE_COMPANY + " ADD COLUMN " + COLUMN_ENABLEDISCUSSION_MESSAGESMOD + " integer default 0 ");
		}
		if (oldVersion < 65) {
			Log.w(CompanyTable.class.getSimpleName(), "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will add column " +  COLUMN_CATEGORIES);
			database.execSQL("ALTER TABLE " + TABLE_COMPANY + " ADD COLUMN " + COLUMN_CATEGORIES + " text ");
		}
		if (oldVersion < 66) {
			Log.w(CompanyTable.class.getSimpleName(), "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will add column " +  COLUMN_ISNEWFEED);
            database.execSQL("ALTER TABLE " + TABLE_COMPANY + " ADD COLUMN " + COLUMN_ISNEWFEED + " integer default 0 ");
		}
	}
}
