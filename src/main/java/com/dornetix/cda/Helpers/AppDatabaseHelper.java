/*
 * Opens one SQLCipher database per user and server and hands schema creation and migration to the
 * table classes. SQLiteOpenHelper calls onCreate when the database file is new and onUpgrade when
 * its stored version is lower than DATABASE_VERSION. Both methods call every table class in the
 * same order, passing the database and, for upgrades, the old and new version numbers, so each
 * table owns its own DDL and migration steps.
 */
package com.dornetix.cda.Helpers;

import android.content.Context;

import com.dornetix.cda.Models.PrincipalLocalData;
import com.dornetix.cda.Tables.AttachmentFolderTable;
import com.dornetix.cda.Tables.AttachmentTable;
import com.dornetix.cda.Tables.AttachmentVersionTable;
import com.dornetix.cda.Tables.AudioChunkTable;
import com.dornetix.cda.Tables.CDAEventTable;
import com.dornetix.cda.Tables.CapabilityTable;
import com.dornetix.cda.Tables.CommunicationTable;
import com.dornetix.cda.Tables.CompanyTable;
import com.dornetix.cda.Tables.ConversationMessageTable;
import com.dornetix.cda.Tables.ConversationTable;
import com.dornetix.cda.Tables.DateFormatTable;
import com.dornetix.cda.Tables.DocStatTable;
import com.dornetix.cda.Tables.LastUserMeetingTable;
import com.dornetix.cda.Tables.Meeting2PrincipalTable;
import com.dornetix.cda.Tables.MeetingMinutesTable;
import com.dornetix.cda.Tables.MeetingPoint2SpeakerTable;
import com.dornetix.cda.Tables.MeetingPointTable;
import com.dornetix.cda.Tables.MeetingPointTagTable;
import com.dornetix.cda.Tables.MeetingTable;
import com.dornetix.cda.Tables.NewsTable;
import com.dornetix.cda.Tables.NoteTable;
import com.dornetix.cda.Tables.PendingInviteTable;
import com.dornetix.cda.Tables.PrincipalPictureTable;
import com.dornetix.cda.Tables.PrincipalTable;
import com.dornetix.cda.Tables.SysConfigTable;
import com.dornetix.cda.Tables.TimeZoneTable;
import com.dornetix.cda.Tables.UserProfileTable;
import com.dornetix.cda.Tables.VotazioneRispostaTable;
import com.dornetix.cda.Tables.VotazioneTable;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class AppDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Shared prefix of every per-user database file name.
     */
    private static final String DATABASE_NAME = "CDA_DB";
    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on each existing file with its old
     * stored number, and every table class then decides which of its changes fall in the
     * oldVersion to newVersion range.
     */
    private static final int DATABASE_VERSION = 70;

    public AppDatabaseHelper(Context context ,PrincipalLocalData user) {
        // The file name joins prefix, server GUID and pid with underscores: server "s1" and pid 7
        // give "CDA_DB_s1_7", keeping each user's data on each server in its own file. user must
        // not be null.
        super(context, String.format("%s_%s_%s", DATABASE_NAME, user.serverGuid, user.pid), null, DATABASE_VERSION);
    }

    /**
     * Returns only the prefix, which begins every file name built by the constructor, so callers
     * can match all per-user databases by it.
     */
    public static String getDatabasePrefix() {
        return DATABASE_NAME;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Runs only for a database file that doesn't exist yet; each table class creates its own
        // table and any indexes.
        CapabilityTable.onCreate(database);
        CompanyTable.onCreate(database);
        PrincipalTable.onCreate(database);
        AttachmentTable.onCreate(database);
        AttachmentFolderTable.onCreate(database);
        AttachmentVersionTable.onCreate(database);
        DocStatTable.onCreate(database);
        CDAEventTable.onCreate(database);
        NoteTable.onCreate(database);
        AudioChunkTable.onCreate(database);
        MeetingPointTable.onCreate(database);
        MeetingTable.onCreate(database);
        PrincipalPictureTable.onCreate(database);
        LastUserMeetingTable.onCreate(database);
        Meeting2PrincipalTable.onCreate(database);
        MeetingPointTagTable.onCreate(database);
        NewsTable.onCreate(database);
        MeetingPoint2SpeakerTable.onCreate(database);
        TimeZoneTable.onCreate(database);
        DateFormatTable.onCreate(database);
        UserProfileTable.onCreate(database);
        CommunicationTable.onCreate(database);
        ConversationTable.onCreate(database);
        ConversationMessageTable.onCreate(database);
        SysConfigTable.onCreate(database);
        PendingInviteTable.onCreate(database);
        MeetingMinutesTable.onCreate(database);
        VotazioneTable.onCreate(database);
        VotazioneRispostaTable.onCreate(database);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Every table class is called on each upgrade, changed or not, so a class with nothing to
        // migrate in the given range must leave its table alone. A table added in a later version
        // has to be created here for existing files, since onCreate never runs for them.
        CapabilityTable.onUpgrade(database, oldVersion, newVersion);
        CompanyTable.onUpgrade(database, oldVersion, newVersion);
        PrincipalTable.onUpgrade(database, oldVersion, newVersion);
        AttachmentTable.onUpgrade(database, oldVersion, newVersion);
        AttachmentFolderTable.onUpgrade(database, oldVersion, newVersion);
        AttachmentVersionTable.onUpgrade(database, oldVersion, newVersion);
        DocStatTable.onUpgrade(database, oldVersion, newVersion);
        CDAEventTable.onUpgrade(database, oldVersion, newVersion);
        NoteTable.onUpgrade(database, oldVersion, newVersion);
        AudioChunkTable.onUpgrade(database, oldVersion, newVersion);
        MeetingPointTable.onUpgrade(database, oldVersion, newVersion);
        MeetingTable.onUpgrade(database, oldVersion, newVersion);
        PrincipalPictureTable.onUpgrade(database, oldVersion, newVersion);
        LastUserMeetingTable.onUpgrade(database, oldVersion, newVersion);
        Meeting2PrincipalTable.onUpgrade(database, oldVersion, newVersion);
        MeetingPointTagTable.onUpgrade(database, oldVersion, newVersion);
        NewsTable.onUpgrade(database, oldVersion, newVersion);
        MeetingPoint2SpeakerTable.onUpgrade(database, oldVersion, newVersion);
        TimeZoneTable.onUpgrade(database, oldVersion, newVersion);
        DateFormatTable.onUpgrade(database, oldVersion, newVersion);
        UserProfileTable.onUpgrade(database, oldVersion, newVersion);
        CommunicationTable.onUpgrade(database, oldVersion, newVersion);
        ConversationTable.onUpgrade(database, oldVersion, newVersion);
        ConversationMessageTable.onUpgrade(database, oldVersion, newVersion);
        SysConfigTable.onUpgrade(database, oldVersion, newVersion);
        PendingInviteTable.onUpgrade(database, oldVersion, newVersion);
        MeetingMinutesTable.onUpgrade(database, oldVersion, newVersion);
        VotazioneTable.onUpgrade(database, oldVersion, newVersion);
        VotazioneRispostaTable.onUpgrade(database, oldVersion, newVersion);
    }
}
