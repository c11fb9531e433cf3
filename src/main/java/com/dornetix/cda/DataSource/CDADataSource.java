/*
 * Owns the encrypted application database: the constructor builds an AppDatabaseHelper for the
 * given principal, open() derives a passphrase from the key KeystoreHelper returns and stores the
 * opened handle in the static database field, and close() releases it. Every table data source
 * reads that static field, so they work only between a successful open() and close().
 * CleanDatabaseOnUpdate removes stale meetings, meeting points, attachment folders, attachments,
 * attachment versions and notes for a cpid after a sync, each table in its own try block so one
 * failure is only logged and the rest still run.
 */
package com.dornetix.cda.DataSource;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.dornetix.cda.Helpers.AppDatabaseHelper;
import com.dornetix.cda.Helpers.KeystoreHelper;
import com.dornetix.cda.Models.PrincipalLocalData;

import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class CDADataSource {

    /**
     * Static, so each newly constructed CDADataSource replaces the helper that open() and close()
     * of any earlier instance use.
     */
    private static AppDatabaseHelper dbHelper;
    private Context _context;
    private PrincipalLocalData _principalLocalData;

    /**
     * Shared handle read by every table data source; it starts as null and is assigned by open().
     */
    public static SQLiteDatabase database;

    public CDADataSource(Context context, PrincipalLocalData principalLocalData) {
        _context = context;
        _principalLocalData = principalLocalData;
        dbHelper = new AppDatabaseHelper(context, _principalLocalData);


    }

    /*
    * CleanDatabase onUpdate
    * */
    public void CleanDatabaseOnUpdate(String cpid, Date syncDate, Date startSyncTmDate, Date endSyncTmDate) {
//  Delete from meeting table
        try { Log.d("CDALOG", String.format("Deleted %d meetings", MeetingDataSource.deleteMeetingList(MeetingDataSource.getMeetingCleanupList(cpid, syncDate,startSyncTmDate,endSyncTmDate)))); }
        catch (Exception err) { Log.e("CDALOG", "Error deleting meetings"); }

//  Delete from MeetingPoint table
        try { Log.d("CDALOG", String.format("Deleted %d meeting points", MeetingPointDataSource.deleteMeetingPointList(MeetingPointDataSource.getMeetingPointCleanupList(cpid, syncDate)))); }
        catch (Exception err) { Log.e("CDALOG", "Error deleting meeting points"); }

//  Delete from AttachmentFolder table
        try { Log.d("CDALOG", String.format("Deleted %d attachment folders", AttachmentFolderDataSource.deleteAttachmentFolderList(AttachmentFolderDataSource.getAttachmentFolderCleanupList(cpid, syncDate)))); }
        catch (Exception err) { Log.e("CDALOG", "Error deleting attachment folders"); }

//  Delete from Attachment table
        try { Log.d("CDALOG", String.format("Deleted %d attachments", AttachmentDataSource.deleteAttachmentList(AttachmentDataSource.getAttachmentCleanupList(cpid, syncDate)))); }
        catch (Exception err) { Log.e("CDALOG", "Error deleting attachment"); }

//      Delete from AttachmentVersion table
        try { Log.d("CDALOG", String.format("Deleted %d attachment versions", AttachmentVersionDataSource.deleteAttachmentVersionList(AttachmentVersionDataSource.getAttachmentVersionCleanupList(cpid, syncDate)))); }
        catch (Exception err) { Log.e("CDALOG", "Error deleting attachment versions"); }

//      Delete from Note table
        try { Log.d("CDALOG", String.format("Deleted %d notes", NoteDataSource.deleteNoteList(NoteDataSource.getNoteCleanupList(cpid, syncDate)))); }
        catch (Exception err) { Log.e("CDALOG", "Error deleting notes"); }
    }

    /**
     * Closes the handle and then the helper, each in its own try so a failure closing one still
     * lets the other close. The static reference is kept after closing, which is why isOpen() also
     * asks the handle whether it is still open.
     */
    public void close() {
        try {
            if (database != null)
                database.close();
        } catch (Exception err) {
            Log.e("CDALOG", "ERROR CLOSING DB");
        }

        try {
            if (dbHelper != null)
                dbHelper.close();
        } catch (Exception err) {
            Log.e("CDALOG", "ERROR DBHELPER CLOSING ERROR");
        }
    }

    /**
     * Empties each table through its data source; the results of the individual calls are ignored.
     */
    public void deleteAllTableContent() {
        PrincipalDataSource.deleteAllPrincipal();
        CompanyDataSource.deleteAllCompany();
        AttachmentDataSource.deleteAllAttachment();
        AttachmentFolderDataSource.deleteAllAttachmentFolder();
        MeetingDataSource.deleteAllMeeting();
        MeetingPointDataSource.deleteAllMeetingPoint();
        PrincipalPictureDataSource.deleteAllPrincipalPicture();
        Meeting2PrincipalDataSource.deleteAllMeeting2Principal();
        AttachmentVersionDataSource.deleteAllAttachmentVersion();
        CapabilityDataSource.deleteAllCapability();
        DocStatDataSource.deleteAllDocStat();
        CDAEventDataSource.deleteAllCDAEvent();
        NoteDataSource.deleteAllNote();
        LastUserMeetingDataSource.deleteAllLastUserMeeting();
        MeetingPointTagDataSource.deleteAllMeetingPointTag();
        ConversationMessageDataSource.deleteAllConversationMessages();
        ConversationDataSource.deleteAllConversation();
        AudioChunkDataSource.deleteAllAudioChunk();
        SysConfigDataSource.deleteAllSysConfig();
        PendingInviteDataSource.deleteAllPendingInvite();
        MeetingMinutesDataSource.deleteAllMeetingMinutes();
        VotazioneDataSource.deleteAllVotazioni();
    }

    public boolean isOpen () {
        return database != null && database.isOpen();
    }

    // ritorna 1 se la password per aprire il db e' errata
    // ritorna 2 se la password per aprire il db e' null, quindi e' un errore
    // ritorna 999 se avviene un'eccezione, quindi e' un errore
    public int open () {
        // Every outcome becomes a return code: a SQLiteException while opening means 1, and any
        // other exception, whether from fetching the key, encoding it, loading the libraries or
        // opening, means 999.
        try {
            byte[] bDbPassword = KeystoreHelper.getDbPassword(_context, _principalLocalData);
            // A null or zero-length key returns 2 without touching the database.
            if (bDbPassword != null && bDbPassword.length > 0) {

                // Base64.DEFAULT breaks long output into lines and ends with a newline, so
                // removing every newline gives a one-line passphrase; a 32-byte key, for example,
                // encodes to 44 characters plus a trailing newline, and 44 characters remain.
                String dbPassword = Base64.encodeToString(bDbPassword, Base64.DEFAULT);
                dbPassword = dbPassword.replace("\n", "");

                // SQLCipher's native libraries have to be loaded before getWritableDatabase can
                // use the passphrase.
                SQLiteDatabase.loadLibs(_context);
                try {
                    // On success the handle becomes visible to every data source through the
                    // static field.
                    database = dbHelper.getWritableDatabase(dbPassword);
                    return 0; // apertura database ok
                } catch (SQLiteException err) {
                    Log.e("CDALOG", "Error: wrong db password" + err.getMessage());
                    return 1; // la password e' errata
                }
            } else {
                Log.e("CDALOG", "Error: getting db password");
                return 2; // e' stato riscontrato un errore
            }
        } catch (Exception err) {
            Log.e("CDALOG", "Error: exception on getting db password" + err.getMessage());
            return 999; // e' stata riscontrato un altro errore
        }
    }
}
