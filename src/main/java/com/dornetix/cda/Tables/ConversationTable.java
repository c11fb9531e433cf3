/*
 * Maps the Conversation table to Conversation objects and defines its schema. The column constants
 * are shared by the create statement, ALL_COLUMNS and cursorToConversation, which reads each field
 * by name from the current row. onCreate builds the table with every column. onUpgrade rebuilds
 * the table for versions before 45; otherwise it adds path, cpid and the creator name columns as
 * each version threshold is passed.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Models.Conversation;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ConversationTable {
    public static final String TABLE_CONVERSATION = "Conversation";

	public static final String COLUMN_CONVERSATIONID = "conversationID";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_STATE = "state";
	public static final String COLUMN_TOPIC = "topic";
	public static final String COLUMN_PATH = "path";
	public static final String COLUMN_CPID = "cpid";
	public static final String COLUMN_TARGETTABLENAME = "targetTableName";
	public static final String COLUMN_TARGETTABLEKEYNAME = "targetTableKeyName";
	public static final String COLUMN_TARGETTABLEKEYVALUE = "targetTableKeyValue";
	public static final String COLUMN_CREATEDON = "createdOn";
	public static final String COLUMN_CREATEDBY = "createdBy";
	public static final String COLUMN_CREATOR_FIRSTNAME = "creatorFirstName";
	public static final String COLUMN_CREATOR_LASTNAME = "creatorLastName";
	public static final String COLUMN_UPDATEDON = "updatedOn";
	public static final String COLUMN_UPDATEDBY = "updatedBy";
	public static final String COLUMN_MESSAGESCOUNT = "messagesCount";
	public static final String COLUMN_LASTUPDATE = "lastUpdate";
	public static final String COLUMN_NOTIFICATIONSCOUNT = "notificationsCount";
	public static final String COLUMN_NOTIFY = "notify";


    /**
     * The creator name columns sit in a different place here than in the create statement. This
     * does no harm, since cursorToConversation looks columns up by name.
     */
    public static final String[] ALL_COLUMNS = new String[] {
    		COLUMN_CONVERSATIONID,
    		COLUMN_TYPE,
    		COLUMN_STATE,
    		COLUMN_TOPIC,
			COLUMN_PATH,
			COLUMN_CPID,
    		COLUMN_TARGETTABLENAME,
    		COLUMN_TARGETTABLEKEYNAME,
    		COLUMN_TARGETTABLEKEYVALUE,
    		COLUMN_CREATEDON,
    		COLUMN_CREATEDBY,
    		COLUMN_UPDATEDON,
    		COLUMN_UPDATEDBY,
			COLUMN_CREATOR_FIRSTNAME,
			COLUMN_CREATOR_LASTNAME,
    		COLUMN_MESSAGESCOUNT,
    		COLUMN_LASTUPDATE,
    		COLUMN_NOTIFICATIONSCOUNT,
    		COLUMN_NOTIFY
	};
	
	/**
	 * Fills a Conversation from the cursor's current row, which the caller must have positioned.
	 * The cursor has to include every column listed in ALL_COLUMNS.
	 */
	public static Conversation cursorToConversation(Cursor cursor) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
		Conversation conversation = new Conversation();
		conversation.conversationID = cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATIONID));
		conversation.state = cursor.getInt(cursor.getColumnIndex(COLUMN_STATE));
		conversation.type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
		conversation.topic = cursor.getString(cursor.getColumnIndex(COLUMN_TOPIC));
		conversation.path = cursor.getString(cursor.getColumnIndex(COLUMN_PATH));
		conversation.cpid= cursor.getString(cursor.getColumnIndex(COLUMN_CPID));
		conversation.targetTableName = cursor.getString(cursor.getColumnIndex(COLUMN_TARGETTABLENAME));
		conversation.targetTableKeyName = cursor.getString(cursor.getColumnIndex(COLUMN_TARGETTABLEKEYNAME));
		conversation.targetTableKeyValue = cursor.getString(cursor.getColumnIndex(COLUMN_TARGETTABLEKEYVALUE));
		// Each of the three dates is parsed in its own try, so a null or malformed value leaves
		// only that field null. The pattern expects year-month-day and hour:minute:second with a
		// 24-hour clock.
		try {
			conversation.createdOn = dateFormat.parse(cursor.getString(cursor.getColumnIndex(COLUMN_CREATEDON)));
		} catch (Exception e) {
			conversation.createdOn = null;
		}
		conversation.createdBy = cursor.getString(cursor.getColumnIndex(COLUMN_CREATEDBY));
		try {
			conversation.updatedOn = dateFormat.parse(cursor.getString(cursor.getColumnIndex(COLUMN_UPDATEDON)));
		} catch (Exception e) {
			conversation.updatedOn = null;
		}
		conversation.updatedBy = cursor.getString(cursor.getColumnIndex(COLUMN_UPDATEDBY));
		conversation.creatorFirstName = cursor.getString(cursor.getColumnIndex(COLUMN_CREATOR_FIRSTNAME));
		conversation.creatorLastName = cursor.getString(cursor.getColumnIndex(COLUMN_CREATOR_LASTNAME));
		conversation.messagesCount = cursor.getInt(cursor.getColumnIndex(COLUMN_MESSAGESCOUNT));
		try {
			conversation.lastUpdate = dateFormat.parse(cursor.getString(cursor.getColumnIndex(COLUMN_LASTUPDATE)));
		} catch (Exception e) {
			conversation.lastUpdate = null;
		}
		conversation.notificationsCount = cursor.getInt(cursor.getColumnIndex(COLUMN_NOTIFICATIONSCOUNT));
		// 0 gives false and any other integer gives true. New rows default to 0, so notify starts
		// false.
		conversation.notify = cursor.getInt(cursor.getColumnIndex(COLUMN_NOTIFY)) != 0;
		return conversation;
	}

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_CONVERSATION + "("
			+ COLUMN_CONVERSATIONID + " text primary key, "
			+ COLUMN_TYPE + " integer, "
			+ COLUMN_STATE + " integer, "
			+ COLUMN_TOPIC + " text, "
			+ COLUMN_PATH + " text, "
			+ COLUMN_CPID + " text, "
			+ COLUMN_TARGETTABLENAME + " text, "
			+ COLUMN_TARGETTABLEKEYNAME + " text, "
			+ COLUMN_TARGETTABLEKEYVALUE + " text, "
			+ COLUMN_CREATEDON + " text, "
			+ COLUMN_CREATEDBY + " text, "
			+ COLUMN_UPDATEDON + " text, "
			+ COLUMN_UPDATEDBY + " text, "
			+ COLUMN_CREATOR_FIRSTNAME + " text, "
			+ COLUMN_CREATOR_LASTNAME + " text, "
			+ COLUMN_MESSAGESCOUNT + " integer, "
			+ COLUMN_LASTUPDATE + " integer, "
			+ COLUMN_NOTIFICATIONSCOUNT + " text, "
			+ COLUMN_NOTIFY + " integer default 0 "
		+ ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * The steps stack in ascending order. oldVersion 49 adds path, cpid and both creator name
	 * columns, oldVersion 57 adds only the creator names, and from 58 on nothing changes.
	 * newVersion appears only in the log.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (oldVersion < 45) {
			Log.w(ConversationTable.class.getSimpleName(), "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			// Below version 45 the old conversations are discarded, not migrated.
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSATION);
			onCreate(database);
			// the recreated table already has every column
			return;
		}

		if (oldVersion < 50) {
			// Added without a default, so conversations kept through the upgrade read path as
			// null. The same holds for cpid and the creator names below.
			database.execSQL("ALTER TABLE " + TABLE_CONVERSATION + " ADD COLUMN " + COLUMN_PATH + " text ");
		}

		if (oldVersion < 57) {
			database.execSQL("ALTER TABLE " + TABLE_CONVERSATION + " ADD COLUMN " + COLUMN_CPID + " text ");
		}
		
		if (oldVersion < 58) {
			database.execSQL("ALTER TABLE " + TABLE_CONVERSATION + " ADD COLUMN " + COLUMN_CREATOR_FIRSTNAME + " text ");
			database.execSQL("ALTER TABLE " + TABLE_CONVERSATION + " ADD COLUMN " + COLUMN_CREATOR_LASTNAME + " text ");
		}
	}
}
