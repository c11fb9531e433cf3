/*
 * Describes the Meeting table of the SQLCipher database: its column names, its create statement,
 * how a row becomes a Meeting, and its schema migration. onCreate runs DATABASE_CREATE on a new
 * database. onUpgrade either rebuilds the table for very old versions or adds the columns that
 * each later version brought. cursorToMeeting reads one row by column name, so it works on any
 * cursor whose projection holds its columns, such as ALL_COLUMNS, whatever their order. Dates are
 * stored as text and parsed back, and flags are stored as integers and read as booleans.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Meeting;

import java.text.SimpleDateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Meeting table
 */
public class MeetingTable {

	// Database table
	public static final String TABLE_MEETING = "Meeting";
	/**
	 * MID is the table's primary key, so a second insert with the same MID conflicts with the
	 * existing row instead of adding a copy.
	 */
	public static final String COLUMN_MID = "MID";
	public static final String COLUMN_CPID = "CPID";
	public static final String COLUMN_CATID = "CATID";
	public static final String COLUMN_LOCATIONID = "LOCATIONID";
	public static final String COLUMN_COMPANYNAME = "COMPANYNAME";
	public static final String COLUMN_SUBJECT = "SUBJECT";
	public static final String COLUMN_DESCR = "DESCR";
	public static final String COLUMN_EFFECTIVEENDDATE = "EFFECTIVEENDDATE";
	public static final String COLUMN_EFFECTIVISTARTDATE = "EFFECTIVESTARTDATE";
	public static final String COLUMN_ENDDATE = "ENDDATE";
	public static final String COLUMN_OFFLINEUSE = "OFFLINEUSE";
	public static final String COLUMN_LASTSYNCDATE = "LASTSYNCDATE";
	public static final String COLUMN_LOCATIONADDRESS = "LOCATIONADDRESS";
	public static final String COLUMN_LOCATIONCITY = "LOCATIONCITY";
	public static final String COLUMN_LOCATIONCOUNTRY = "LOCATIONCOUNTRY";
	public static final String COLUMN_LOCATIONNAME = "LOCATIONNAME";
	public static final String COLUMN_LOCATIONNOMINALCAPACITY = "LOCATIONNOMINALCAPACITY";
	public static final String COLUMN_LOCATIONREGION = "LOCATIONREGION";
	public static final String COLUMN_LOCATIONZIPCODE = "LOCATIONZIPCODE";
	public static final String COLUMN_MODIFIEDBY = "MODIFIED_BY";
	public static final String COLUMN_STARTDATE = "STARTDATE";
	public static final String COLUMN_CREATIONDATE = "CREATIONDATE";
	public static final String COLUMN_MODIFIEDDATE = "MODIFIEDDATE";
	public static final String COLUMN_OPENINGDATE = "OPENINGDATE";
	public static final String COLUMN_STATUS = "STATUS";
	public static final String COLUMN_CREATORID = "CREATORID";
	public static final String COLUMN_SYNCID = "SYNCID";
	public static final String COLUMN_NEEDUPDATE = "NEEDUPDATE";
	public static final String COLUMN_PRESENCECOLLECT = "PRESENCECOLLECT";
	public static final String COLUMN_LANGNAME = "LANGNAME";
	public static final String COLUMN_CATEGORYNAME = "CATEGORYNAME";
	public static final String COLUMN_CANUPLOADPUBLICATTACHEMENT = "CANUPLOADPUBLICATTACHEMENT";
    public static final String COLUMN_SPEECHTOTEXTENABLED = "SPEECHTOTEXTENABLED";
	public static final String COLUMN_ISTENTATIVE = "IS_TENTATIVE";
    /**
     * Stored as text and read with getString, unlike the integer flag columns around it.
     */
    public static final String COLUMN_IDPRESENCEMODE = "ID_PRESENCE_MODE";
    /**
     * These eight new-feed flag columns are all added together, with CANADMIN, in the version 65
     * step of onUpgrade.
     */
    public static final String COLUMN_ISNEWFEED = "ISNEWFEED";
    public static final String COLUMN_SUBJECTISNEWFEED = "SUBJECTISNEWFEED";
    public static final String COLUMN_DESCRIPTIONISNEWFEED = "DESCRIPTIONISNEWFEED";
    public static final String COLUMN_LOCATIONISNEWFEED = "LOCATIONISNEWFEED";
    public static final String COLUMN_CATEGORYISNEWFEED = "CATEGORYISNEWFEED";
    public static final String COLUMN_COMPANYISNEWFEED = "COMPANYISNEWFEED";
    public static final String COLUMN_STARTTIMEISNEWFEED = "STARTTIMEISNEWFEED";
    public static final String COLUMN_ENDTIMEISNEWFEED = "ENDTIMEISNEWFEED";
    public static final String COLUMN_CANADMIN = "CANADMIN";
    public static final String COLUMN_XMEETENABLED = "XMEETENABLED";
    public static final String COLUMN_EXTVIDEOLINK = "EXTVIDEOLINK";

	/**
	 * Holds every column that DATABASE_CREATE defines, 46 in all, so a query that projects it
	 * gives cursorToMeeting each column it looks up. Its order differs from the table's, which
	 * does no harm because rows are read by name.
	 */
	public static final String[] ALL_COLUMNS = { COLUMN_MID, COLUMN_CPID,
			COLUMN_COMPANYNAME, COLUMN_SUBJECT, COLUMN_DESCR,
			COLUMN_EFFECTIVEENDDATE, COLUMN_EFFECTIVISTARTDATE, COLUMN_ENDDATE,
			COLUMN_OFFLINEUSE, COLUMN_LASTSYNCDATE, COLUMN_LOCATIONADDRESS,
			COLUMN_LOCATIONCITY, COLUMN_LOCATIONCOUNTRY, COLUMN_LOCATIONNAME,
			COLUMN_LOCATIONNOMINALCAPACITY, COLUMN_LOCATIONREGION,
			COLUMN_LOCATIONZIPCODE, COLUMN_CATID, COLUMN_CATEGORYNAME,
			COLUMN_LOCATIONID, COLUMN_MODIFIEDBY, COLUMN_STARTDATE,
			COLUMN_CREATIONDATE, COLUMN_MODIFIEDDATE, COLUMN_OPENINGDATE,
			COLUMN_STATUS, COLUMN_CREATORID, COLUMN_SYNCID, COLUMN_NEEDUPDATE,
			COLUMN_PRESENCECOLLECT, COLUMN_LANGNAME,
			COLUMN_CANUPLOADPUBLICATTACHEMENT,COLUMN_SPEECHTOTEXTENABLED,COLUMN_CANADMIN,
            COLUMN_ISTENTATIVE, COLUMN_IDPRESENCEMODE, COLUMN_ISNEWFEED,
            COLUMN_SUBJECTISNEWFEED, COLUMN_DESCRIPTIONISNEWFEED,
            COLUMN_LOCATIONISNEWFEED, COLUMN_CATEGORYISNEWFEED, COLUMN_COMPANYISNEWFEED,
            COLUMN_STARTTIMEISNEWFEED, COLUMN_ENDTIMEISNEWFEED,
            COLUMN_XMEETENABLED, COLUMN_EXTVIDEOLINK};

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_MEETING + "(" + COLUMN_MID
			+ " text primary key, " + COLUMN_CPID + " text, "
			+ COLUMN_COMPANYNAME + " text, " + COLUMN_SUBJECT + " text, "
			+ COLUMN_DESCR + " text, " + COLUMN_EFFECTIVEENDDATE + " text, "
			+ COLUMN_EFFECTIVISTARTDATE + " text, " + COLUMN_ENDDATE
			+ " text, " + COLUMN_OFFLINEUSE + " integer default 0, "
			+ COLUMN_LASTSYNCDATE + " text, " + COLUMN_LOCATIONADDRESS
			+ " text, " + COLUMN_LOCATIONCITY + " text, "
			+ COLUMN_LOCATIONCOUNTRY + " text, " + COLUMN_LOCATIONNAME
			+ " text, " + COLUMN_LOCATIONNOMINALCAPACITY + " integer, "
			+ COLUMN_LOCATIONREGION + " text, " + COLUMN_LOCATIONZIPCODE
			+ " text, " + COLUMN_CATID + " text, " + COLUMN_CATEGORYNAME
			+ " text, " + COLUMN_LOCATIONID + " text, " + COLUMN_MODIFIEDBY
			+ " text, " + COLUMN_STARTDATE + " text, " + COLUMN_CREATIONDATE
			+ " text, " + COLUMN_MODIFIEDDATE + " text, " + COLUMN_OPENINGDATE
			+ " text, " + COLUMN_STATUS + " integer, " + COLUMN_CREATORID
			+ " text, " + COLUMN_SYNCID + " text, " + COLUMN_NEEDUPDATE
			+ " integer default 0, " + COLUMN_PRESENCECOLLECT
			+ " integer default 0, " + COLUMN_LANGNAME + " text, "
			+ COLUMN_CANUPLOADPUBLICATTACHEMENT + " integer default 0, "
			+ COLUMN_SPEECHTOTEXTENABLED + " integer default 0, "
            + COLUMN_CANADMIN + " integer default 0, "
            + COLUMN_ISTENTATIVE + " integer default 0, "
            + COLUMN_IDPRESENCEMODE + " text, "
            + COLUMN_ISNEWFEED + " integer default 0, "
            + COLUMN_SUBJECTISNEWFEED + " integer default 0, "
            + COLUMN_DESCRIPTIONISNEWFEED + " integer default 0, "
            + COLUMN_LOCATIONISNEWFEED + " integer default 0, "
            + COLUMN_CATEGORYISNEWFEED + " integer default 0, "
            + COLUMN_COMPANYISNEWFEED + " integer default 0, "
            + COLUMN_STARTTIMEISNEWFEED + " integer default 0, "
            + COLUMN_ENDTIMEISNEWFEED + " integer default 0, "
            + COLUMN_XMEETENABLED + " integer default 0, "
            + COLUMN_EXTVIDEOLINK + " text );";


    /**
	 * Return a Meeting from Cursor
	 */
	public static Meeting cursorToMeeting(Cursor cursor) {
		// A new formatter per call means no SimpleDateFormat instance is shared between threads.
		// It expects year-month-day followed by 24-hour hours, minutes and seconds, as in the
		// pattern, and uses the locale held in LocaleManager.locale.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                LocaleManager.locale);
		Meeting meeting = new Meeting();
		meeting.mid = cursor.getString(cursor.getColumnIndex(COLUMN_MID));
		meeting.cpid = cursor.getString(cursor.getColumnIndex(COLUMN_CPID));
		meeting.companyName = cursor.getString(cursor
				.getColumnIndex(COLUMN_COMPANYNAME));
		meeting.subject = cursor.getString(cursor
				.getColumnIndex(COLUMN_SUBJECT));
		meeting.descr = cursor.getString(cursor.getColumnIndex(COLUMN_DESCR));
		// Each date column is parsed in its own try block, so one NULL or badly formatted value
		// only nulls that field. parse throws on null text or on a pattern mismatch, the catch
		// sets null, and the other columns still load.
		try {
			meeting.effectiveEndDate = formatter.parse(cursor.getString(cursor
					.getColumnIndex(COLUMN_EFFECTIVEENDDATE)));
		} catch (Exception e) {
			meeting.effectiveEndDate = null;
		}
		try {
			meeting.effectiveStartDate = formatter.parse(cursor.getString(cursor
					.getColumnIndex(COLUMN_EFFECTIVISTARTDATE)));
		} catch (Exception e) {
			meeting.effectiveStartDate = null;
		}
		try {
			meeting.endDate = formatter.parse(cursor.getString(cursor
					.getColumnIndex(COLUMN_ENDDATE)));
		} catch (Exception e) {
			meeting.endDate = null;
		}
		// Flags are stored as integers; any nonzero value, not just 1, reads as true, and 0 reads
		// as false.
		meeting.isMarkedForUseOffline = (cursor.getInt(cursor
				.getColumnIndex(COLUMN_OFFLINEUSE)) != 0) ? true : false;
		try {
			meeting.lastSyncDate = formatter.parse(cursor.getString(cursor
					.getColumnIndex(COLUMN_LASTSYNCDATE)));
		} catch (Exception e) {
			meeting.lastSyncDate = null;
		}
		meeting.locationAddress = cursor.getString(cursor
				.getColumnIndex(COLUMN_LOCATIONADDRESS));
		meeting.locationCity = cursor.getString(cursor
				.getColumnIndex(COLUMN_LOCATIONCITY));
		meeting.locationCountry = cursor.getString(cursor
				.getColumnIndex(COLUMN_LOCATIONCOUNTRY));
		meeting.locationName = cursor.getString(cursor
				.getColumnIndex(COLUMN_LOCATIONNAME));
		// Read with getInt and kept as a number, unlike the text location columns around it; the
		// column is declared integer with no default.
		meeting.locationNominalCapacity = cursor.getInt(cursor
				.getColumnIndex(COLUMN_LOCATIONNOMINALCAPACITY));
		meeting.locationRegion = cursor.getString(cursor
				.getColumnIndex(COLUMN_LOCATIONREGION));
		meeting.locationZipCode = cursor.getString(cursor
				.getColumnIndex(COLUMN_LOCATIONZIPCODE));
		meeting.catid = cursor.getString(cursor.getColumnIndex(COLUMN_CATID));
		meeting.categoryName = cursor.getString(cursor
				.getColumnIndex(COLUMN_CATEGORYNAME));
		meeting.locationid = cursor.getString(cursor
				.getColumnIndex(COLUMN_LOCATIONID));
		meeting.modifiedBy = cursor.getString(cursor
				.getColumnIndex(COLUMN_MODIFIEDBY));
		try {
			meeting.startDate = formatter.parse(cursor.getString(cursor
					.getColumnIndex(COLUMN_STARTDATE)));
		} catch (Exception e) {
			meeting.startDate = null;
		}
		try {
			meeting.creationDate = formatter.parse(cursor.getString(cursor
					.getColumnIndex(COLUMN_CREATIONDATE)));
		} catch (Exception e) {
			meeting.creationDate = null;
		}
		try {
			meeting.modifiedDate = formatter.parse(cursor.getString(cursor
					.getColumnIndex(COLUMN_MODIFIEDDATE)));
		} catch (Exception e) {
			meeting.modifiedDate = null;
		}
		try {
			meeting.openingDate = formatter.parse(cursor.getString(cursor
					.getColumnIndex(COLUMN_OPENINGDATE)));
		} catch (Exception e) {
			meeting.openingDate = null;
		}
		// status is copied as the raw integer, with no mapping applied here.
		meeting.status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
		meeting.creatorID = cursor.getString(cursor
				.getColumnIndex(COLUMN_CREATORID));
		meeting.syncID = cursor.getString(cursor.getColumnIndex(COLUMN_SYNCID));
		// Flag columns that upgrades add carry default 0, so rows written before such a column
		// existed read back as false here.
		meeting.needUpdate = (cursor.getInt(cursor
				.getColumnIndex(COLUMN_NEEDUPDATE)) != 0) ? true : false;
		meeting.presenceCollect = (cursor.getInt(cursor
				.getColumnIndex(COLUMN_PRESENCECOLLECT)) != 0) ? true : false;
		meeting.langName = cursor.getString(cursor
				.getColumnIndex(COLUMN_LANGNAME));
		meeting.clientCanUploadAttachment = (cursor.getInt(cursor
				.getColumnIndex(COLUMN_CANUPLOADPUBLICATTACHEMENT)) != 0) ? true : false;
        meeting.speechToTextEnabled = (cursor.getInt(cursor
                .getColumnIndex(COLUMN_SPEECHTOTEXTENABLED)) != 0) ? true : false;
        meeting.canAdmin= (cursor.getInt(cursor
                .getColumnIndex(COLUMN_CANADMIN)) != 0) ? true : false;
        meeting.isTentative= (cursor.getInt(cursor
                .getColumnIndex(COLUMN_ISTENTATIVE)) != 0) ? true : false;
        meeting.isNewFeed= (cursor.getInt(cursor
                .getColumnIndex(COLUMN_ISNEWFEED)) != 0) ? true : false;
        meeting.subjectIsNewFeed= (cursor.getInt(cursor
                .getColumnIndex(COLUMN_SUBJECTISNEWFEED)) != 0) ? true : false;
        meeting.descriptionIsNewFeed= (cursor.getInt(cursor
                .getColumnIndex(COLUMN_DESCRIPTIONISNEWFEED)) != 0) ? true : false;
        meeting.locationIsNewFeed= (cursor.getInt(cursor
                .getColumnIndex(COLUMN_LOCATIONISNEWFEED)) != 0) ? true : false;
        meeting.categoryIsNewFeed= (cursor.getInt(cursor
                .getColumnIndex(COLUMN_CATEGORYISNEWFEED)) != 0) ? true : false;
        meeting.companyIsNewFeed= (cursor.getInt(cursor
                .getColumnIndex(COLUMN_COMPANYISNEWFEED)) != 0) ? true : false;
        meeting.startTimeIsNewFeed= (cursor.getInt(cursor
                .getColumnIndex(COLUMN_STARTTIMEISNEWFEED)) != 0) ? true : false;
        // The ENDTIMEISNEWFEED column fills the endDateIsNewFeed field.
        meeting.endDateIsNewFeed= (cursor.getInt(cursor
                .getColumnIndex(COLUMN_ENDTIMEISNEWFEED)) != 0) ? true : false;
        meeting.xMeetEnabled= (cursor.getInt(cursor
                .getColumnIndex(COLUMN_XMEETENABLED)) != 0) ? true : false;
        // EXTVIDEOLINK and ID_PRESENCE_MODE are text columns that upgrades add without a default,
        // so rows that existed before the upgrade hold NULL in them.
        meeting.extVideoLink= cursor.getString(cursor
                .getColumnIndex(COLUMN_EXTVIDEOLINK));
        meeting.idPresenceMode= cursor.getString(cursor
                .getColumnIndex(COLUMN_IDPRESENCEMODE));
		return meeting;
	}

	/**
	 * On create database
	 */
	public static void onCreate(SQLiteDatabase database) {
		// The statement already holds every column that onUpgrade would add, so it serves both new
		// databases and the rebuild step inside onUpgrade.
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * On upgrade database
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
		// Below version 4 the table is dropped with all its rows and rebuilt by onCreate. The
		// return is needed because the rebuilt table already has every later column, and the ALTER
		// TABLE steps below would fail when adding columns that already exist.
		if (oldVersion < 4) {
			Log.w(MeetingTable.class.getSimpleName(),
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_MEETING);
			onCreate(database);
			return;
		}
		// The checks below are cumulative rather than else-if, so a database runs every step newer
		// than its version, in ascending order. For example, oldVersion 30 runs the blocks for 33,
		// 35, 60, 65, 67 and 68 and adds fourteen columns, while oldVersion 68 or above runs none.
		if (oldVersion < 9) {
			// ALTER TABLE appends the column at the end of the table, which does no harm because
			// every read goes by column name. The default 0 fills existing rows, so the presence
			// flag reads false for them.
			database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
					+ COLUMN_PRESENCECOLLECT + " integer default 0 ");
			database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
					+ COLUMN_LANGNAME + " text ");
		}
		// Because the test is strict less-than, a database already at version 18 skips this step
		// and is taken to have CATEGORYNAME.
		if (oldVersion < 18) {
			database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
					+ COLUMN_CATEGORYNAME + " text ");
		}
		if (oldVersion < 25) {
			database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
					+ COLUMN_CANUPLOADPUBLICATTACHEMENT + " integer default 0 ");
		}
		if (oldVersion < 33) {
			database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
					+ COLUMN_ISTENTATIVE + " integer default 0 ");
		}
		if (oldVersion < 35) {
			database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
					+ COLUMN_IDPRESENCEMODE + " text ");
		}
		if (oldVersion < 60) {
			database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
					+ COLUMN_SPEECHTOTEXTENABLED + " integer default 0 ");
		}
		// This step adds nine columns, the eight new-feed flags and CANADMIN. Each uses its own
		// ALTER TABLE statement because SQLite adds one column per statement.
		if (oldVersion < 65) {
            database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
                    + COLUMN_ISNEWFEED + " integer default 0 ");
            database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
                    + COLUMN_SUBJECTISNEWFEED + " integer default 0 ");
            database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
                    + COLUMN_DESCRIPTIONISNEWFEED + " integer default 0 ");
            database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
                    + COLUMN_LOCATIONISNEWFEED + " integer default 0 ");
            database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
                    + COLUMN_CATEGORYISNEWFEED + " integer default 0 ");
            database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
                    + COLUMN_COMPANYISNEWFEED + " integer default 0 ");
            database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
                    + COLUMN_STARTTIMEISNEWFEED + " integer default 0 ");
            database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
                    + COLUMN_ENDTIMEISNEWFEED + " integer default 0 ");
			database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
					+ COLUMN_CANADMIN + " integer default 0 ");
		}
		if (oldVersion < 67) {
 			database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
					+ COLUMN_XMEETENABLED + " integer default 0 ");
		}
		// Each column added here must also appear in DATABASE_CREATE, ALL_COLUMNS and
		// cursorToMeeting, so that new and upgraded databases end up with the same layout and
		// every column is read back.
		if (oldVersion < 68) {
			database.execSQL("ALTER TABLE " + TABLE_MEETING + " ADD COLUMN "
					+ COLUMN_EXTVIDEOLINK + " text ");
		}

	}

}
