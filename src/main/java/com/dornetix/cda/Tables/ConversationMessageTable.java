/*
 * Maps the ConversationMessage table to ConversationMessage objects and defines its schema.
 * cursorToConversationMessage reads one row by column name, using the same constants as the create
 * statement. onCreate makes the table, and onUpgrade brings an older table to the same columns: it
 * rebuilds the table below version 45 and adds columns after that.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Models.ConversationMessage;

import java.text.SimpleDateFormat;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class ConversationMessageTable {
    public static final String TABLE_CONVERSATIONMESSAGE = "ConversationMessage";

	public static final String COLUMN_MESSAGEID = "messageID";
	public static final String COLUMN_CONVERSATIONID = "conversationID";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_CREATEDON = "createdOn";
	public static final String COLUMN_CREATEDBY = "createdBy";
	public static final String COLUMN_CREATOR_FIRSTNAME = "creatorFirstName";
	public static final String COLUMN_CREATOR_LASTNAME = "creatorLastName";
	public static final String COLUMN_CREATOR_PPID = "creatorPpid";
	public static final String COLUMN_REPLY_TO = "replyTo";
	public static final String COLUMN_VIEW_ORDER = "viewOrder";
	public static final String COLUMN_ACCEPTED = "accepted";
	public static final String COLUMN_ISSYNC = "isSync";

    /**
     * Projection that supplies every column cursorToConversationMessage reads. Lookup is by name,
     * so the order is free.
     */
    public static final String[] ALL_COLUMNS = new String[] {
    		COLUMN_MESSAGEID, 
    		COLUMN_CONVERSATIONID, 
    		COLUMN_MESSAGE, 
    		COLUMN_CREATEDON, 
    		COLUMN_CREATEDBY,
    		COLUMN_CREATOR_FIRSTNAME,
    		COLUMN_CREATOR_LASTNAME,
    		COLUMN_CREATOR_PPID,
    		COLUMN_REPLY_TO,
    		COLUMN_VIEW_ORDER,
    		COLUMN_ACCEPTED,
    		COLUMN_ISSYNC
	};
	
	/**
	 * Reads the cursor's current row without moving or closing it. The formatter's locale is fixed
	 * to Locale.ITALY here rather than taken from LocaleManager.
	 */
	public static ConversationMessage cursorToConversationMessage(Cursor cursor) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);
		ConversationMessage message = new ConversationMessage();
		message.messageID = cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGEID));
		message.conversationID = cursor.getString(cursor.getColumnIndex(COLUMN_CONVERSATIONID));
		message.message = cursor.getString(cursor.getColumnIndex(COLUMN_MESSAGE));
		// A null or unparseable createdOn is caught and stored as null, and the remaining fields
		// are still read.
		try {
			message.createdOn = dateFormat.parse(cursor.getString(cursor.getColumnIndex(COLUMN_CREATEDON)));
		} catch (Exception e) {
			message.createdOn = null;
		}
		message.createdBy = cursor.getString(cursor.getColumnIndex(COLUMN_CREATEDBY));
		message.creatorFirstName = cursor.getString(cursor.getColumnIndex(COLUMN_CREATOR_FIRSTNAME));
		message.creatorLastName = cursor.getString(cursor.getColumnIndex(COLUMN_CREATOR_LASTNAME));
		message.creatorPpid = cursor.getString(cursor.getColumnIndex(COLUMN_CREATOR_PPID));
		message.replyTo = cursor.getString(cursor.getColumnIndex(COLUMN_REPLY_TO));
		// Rows inserted without a viewOrder, or carried over by the version 62 upgrade, hold the
		// column default -1.
		message.viewOrder = cursor.getInt(cursor.getColumnIndex(COLUMN_VIEW_ORDER));
		// A nonzero integer reads true and 0 reads false. Both flags default to 0 in the schema.
		message.accepted = cursor.getInt(cursor.getColumnIndex(COLUMN_ACCEPTED)) != 0;
		message.isSync = cursor.getInt(cursor.getColumnIndex(COLUMN_ISSYNC)) != 0;
		return message;
	}

	// Database creation sql statement
	private static final String DATABASE_CREATE = "create table "
			+ TABLE_CONVERSATIONMESSAGE + "("
			+ COLUMN_MESSAGEID + " text primary key, "
			+ COLUMN_CONVERSATIONID + " text, "
			+ COLUMN_MESSAGE + " text, "
			+ COLUMN_CREATEDON + " text, "
			+ COLUMN_CREATEDBY + " text, "
			+ COLUMN_CREATOR_FIRSTNAME + " text, "
			+ COLUMN_CREATOR_LASTNAME + " text, "
			+ COLUMN_CREATOR_PPID + " text, "
			+ COLUMN_REPLY_TO + " text, "
			+ COLUMN_VIEW_ORDER + " integer default -1, "
			+ COLUMN_ACCEPTED + " integer default 0, "
			+ COLUMN_ISSYNC + " integer default 0 "
		+ ");";

	public static void onCreate(SQLiteDatabase database) {
		database.execSQL(DATABASE_CREATE);
	}

	/**
	 * The steps stack in ascending order. oldVersion 50 adds the three creator columns and then
	 * replyTo and viewOrder, oldVersion 60 adds only the last two, and 62 or above changes
	 * nothing.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		if (oldVersion < 45) {
			Log.w(ConversationMessageTable.class.getSimpleName(), "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");
			database.execSQL("DROP TABLE IF EXISTS " + TABLE_CONVERSATIONMESSAGE);
			onCreate(database);
			// the recreated table already has every column
			return;
		}
		
		// The three creator columns get no default, so existing messages read them as null.
		if (oldVersion < 58) {
			database.execSQL("ALTER TABLE " + TABLE_CONVERSATIONMESSAGE + " ADD COLUMN " + COLUMN_CREATOR_FIRSTNAME + " text ");
			database.execSQL("ALTER TABLE " + TABLE_CONVERSATIONMESSAGE + " ADD COLUMN " + COLUMN_CREATOR_LASTNAME + " text ");
			database.execSQL("ALTER TABLE " + TABLE_CONVERSATIONMESSAGE + " ADD COLUMN " + COLUMN_CREATOR_PPID + " text ");
		}
		
		if (oldVersion < 62) {
			database.execSQL("ALTER TABLE " + TABLE_CONVERSATIONMESSAGE + " ADD COLUMN " + COLUMN_REPLY_TO + " text ");
			// The -1 default matches onCreate, so an upgraded table and a fresh one give the same
			// viewOrder to rows that set none.
			database.execSQL("ALTER TABLE " + TABLE_CONVERSATIONMESSAGE + " ADD COLUMN " + COLUMN_VIEW_ORDER + " integer default -1 ");
		}
	}
}
