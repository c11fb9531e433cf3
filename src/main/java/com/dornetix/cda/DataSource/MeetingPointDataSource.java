/*
 * Stores and loads meeting points in the shared SQLCipher database held in CDADataSource.database,
 * and keeps each point's dependent records (attachment folder, attachments, notes, tags,
 * principals, speakers, votes) in step with it through the other data-source classes. Reads map
 * MeetingPoint rows to objects with MeetingPointTable.cursorToMeetingPoint, and FillMeetingPoint
 * then loads the dependent records onto an object by its mpid. Writes go through
 * insertMeetingPoint or updateMeetingPoint, which write the row first and touch dependent records
 * only when that row write succeeded; insertOrUpdateMeetingPoint picks between them by probing for
 * the mpid. The list methods run these single-point calls inside one database transaction. Every
 * method that touches the table itself first checks that the shared database reference is not null
 * and otherwise returns 0, false, null or an empty list.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;
import android.util.Log;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Models.MeetingPoint2Speaker;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.Tables.MeetingPointTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Classe per la gestione dei punti delle riunioni nel database
 */
public class MeetingPointDataSource {

    /**
     * Value that SQLiteDatabase.insert returns when the row could not be written;
     * insertMeetingPoint compares the returned row id against it to decide success.
     */
    private static final int DB_ERROR = -1;

    //region Public Methods
    /**
     * Metodo per riempire un oggetto MeetingPoint
     *
     * @param meetingPoint L'oggetto MeetingPoint
     * @return L'oggetto MeetingPoint con i dati caricati
     */
    public static MeetingPoint FillMeetingPoint(MeetingPoint meetingPoint)
    {
        // A null point is returned unchanged; otherwise the same object is filled in place and
        // returned, so callers may ignore the return value. Each child list is looked up by mpid
        // alone, except speakers, which are filtered by both mid and mpid.
        if (meetingPoint != null) {
            meetingPoint.attachmentFolder = AttachmentFolderDataSource.getMeetingPointAttachmentFolder(meetingPoint.mpid);
            meetingPoint.Attachments = AttachmentDataSource.getAttachmentsOfMeetingPoint(meetingPoint.mpid, "");
            meetingPoint.notes = NoteDataSource.getNotesOfMeetingPoint(meetingPoint.mpid, false);
            meetingPoint.meetingPointTags = MeetingPointTagDataSource.getAllMeetingPointTagByMeetingPointId(meetingPoint.mpid);

            // Lista dei partecipanti al punto
            List<MeetingPoint2Speaker> speakerList = MeetingPoint2SpeakerDataSource.getMeetingPoint2SpeakersByMeetingIdAndMeetingPointId(meetingPoint.mid, meetingPoint.mpid);
            meetingPoint.speakers = speakerList;
            if (speakerList != null) {
                // Si caricano i dettagli dei parcipanti
                for (int i = 0; i< speakerList.size(); i++) {
                    // Each speaker row carries only the principal id pid, so the principal record
                    // is attached with one lookup per speaker: a point with 10 speakers costs 10
                    // extra queries.
                    MeetingPoint2Speaker speaker = speakerList.get(i);
                    speaker.principal = PrincipalDataSource.getPrincipalById(speaker.pid);
                }
            }

            // Dettagli delle votazioni del punto
            meetingPoint.votazioni = VotazioneDataSource.getVotazioniMeetingPoint(meetingPoint.mpid);

            // The count is read with its own query instead of being taken from the Attachments
            // list loaded above.
            meetingPoint.attachmentNumber = AttachmentDataSource.getMeetingPointAttachmentCount(meetingPoint.mpid);
        }
        return meetingPoint;
    }

    /**
     * Lighter variant of FillMeetingPoint that refreshes only the votes list, leaving attachments,
     * notes, tags and speakers on the object as they are; a null point passes through unchanged.
     */
    public static MeetingPoint FillMeetingPointVotazioni(MeetingPoint meetingPoint)
    {
        if (meetingPoint != null) {
            // Votazioni del punto
            meetingPoint.votazioni = VotazioneDataSource.getVotazioniMeetingPoint(meetingPoint.mpid);
        }
        return meetingPoint;
    }

    /**
     * Metodo per eliminare tutti i punti di tutte le riunioni
     *
     * @return Esito dell'eliminazione
     */
    public static boolean deleteAllMeetingPoint() {
        if (CDADataSource.database == null) {
            return false; //database null
        }

        // A null where clause removes every MeetingPoint row; only this table is cleared, not the
        // dependent records that deleteMeetingPoint removes, and the result is true even when
        // nothing was deleted because the delete count is not checked.
        CDADataSource.database.delete("MeetingPoint", null, new String[]{});
        return true;
    }

    /**
     * Metodo per cancellare il punto con il mpid passato come parametro
     *
     * @param meetingPointId mpid del punto
     * @return Esito dell'eliminazione
     */
    public static boolean deleteMeetingPoint(String meetingPointId) {
        // Dependent records are removed first and the point row last; they are removed even when
        // no MeetingPoint row has this mpid, in which case the method still returns false because
        // the final delete count is 0.
        if (CDADataSource.database == null) {
            return false; // database null
        }

        // Eliminazione allegati
        List<Attachment> attachments = AttachmentDataSource.getAttachmentsOfMeetingPoint(meetingPointId, "");
        AttachmentDataSource.deleteAttachmentList(attachments);

        // Eliminazione note
        List<Note> notes = NoteDataSource.getNotesOfMeetingPoint(meetingPointId, true);
        NoteDataSource.deleteNoteList(notes);

        // Eliminazione dei tag
        MeetingPointTagDataSource.deleteMeetingPointTagByMpid(meetingPointId);

        // Eliminazione partecipanti
        List<MeetingPoint2Speaker> speakers = MeetingPoint2SpeakerDataSource.getMeetingPoint2SpeakersByMeetingPointId(meetingPointId);
        // Speakers are found by mpid alone here, so speaker rows of this point are removed
        // whatever their meeting id, whereas FillMeetingPoint and the save methods filter by mid
        // as well.
        MeetingPoint2SpeakerDataSource.deleteMeetingPoint2SpeakerList(speakers);

        // Eliminazione votazioni
        VotazioneDataSource.deleteVotazioniMeetingPoint(meetingPointId);

        // Eliminazione punto
        return CDADataSource.database.delete("MeetingPoint", "MPID = ?", new String[]{String.valueOf(meetingPointId)}) != 0;
    }

    /**
     * Metodo per l'eliminazione di una lista di punti
     *
     * @param meetingPointList Lista di punti da eliminare
     * @return Numero di punti eliminati
     */
    public static int deleteMeetingPointList(List<MeetingPoint> meetingPointList) {
        // A null or empty list returns 0 without starting a transaction.
        if ((meetingPointList == null) || (meetingPointList.size() == 0)) {
            return 0; // no meetingPoints to delete
        }

        /* database null
         */
        if(CDADataSource.database == null)
            return 0;

        // All deletions share one transaction: a point without a row is just not counted and does
        // not stop the batch, while an exception skips setTransactionSuccessful so endTransaction
        // in the finally block rolls the batch back. Example: three points, one with no stored
        // row, returns 2.
        CDADataSource.database.beginTransaction();
        int itemDeleted = 0;
        try {
            for (int i = 0; i < meetingPointList.size(); i++) {
                if (deleteMeetingPoint(meetingPointList.get(i).mpid)) {
                    itemDeleted++;
                }
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return itemDeleted;
    }

    /**
     * Metodo per recuperare tutti i punti di tutte le riunioni
     *
     * @return Lista dei punti
     */
    public static List<MeetingPoint> getAllMeetingPoint() {
        List<MeetingPoint> MeetingPoints = new ArrayList<MeetingPoint>();
        if (CDADataSource.database == null) {
            return MeetingPoints; // databse null
        }

        // No selection or ordering is given, so rows come back in whatever order the database
        // yields them.
        try (Cursor cursor = CDADataSource.database.query("MeetingPoint", MeetingPointTable.ALL_COLUMNS, null, null, null, null, null)) {
            // On an empty result the cursor is already past the last row, so the loop is skipped
            // and an empty list is returned; try-with-resources closes the cursor even if mapping
            // a row throws.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MeetingPoint meetingPoint = MeetingPointTable.cursorToMeetingPoint(cursor);
                MeetingPoints.add(meetingPoint);
                cursor.moveToNext();
            }
        }
        return MeetingPoints;
    }

    /**
     * Metodo per ottenere il punto con l'id specificato
     *
     * @param meetingPointId ID univoco del punto da recuperare
     * @return punto recuperato
     */
    public static MeetingPoint getMeetingPointById(String meetingPointId) {
        MeetingPoint meetingPoint = null;
        if (CDADataSource.database == null) {
            return null; // database null
        }

        try (Cursor cursor = CDADataSource.database.query("MeetingPoint", MeetingPointTable.ALL_COLUMNS,
                "MPID=?", new String[]{String.valueOf(meetingPointId)}, null, null, null)) {

            // A missing mpid yields null, the same value returned for a null database, so callers
            // cannot tell the two apart; if several rows shared an mpid only the first would be
            // mapped.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                meetingPoint = MeetingPointTable.cursorToMeetingPoint(cursor);
            }
        }

        return meetingPoint;
    }

    /**
     * Metodo per recuperare tutti i punti di una determinata riunione
     *
     * @param meetingId ID univico della riunione a cui appartengono i punti
     * @return lista dei punti
     */
    public static List<MeetingPoint> getMeetingPointByMeetingId(String meetingId) {
        List<MeetingPoint> meetingPoints = new ArrayList<MeetingPoint>();

        // Unlike the other readers this one also checks isOpen and rejects a null or empty
        // meetingId, returning an empty list instead of querying.
        if (CDADataSource.database == null || !CDADataSource.database.isOpen() || meetingId == null || meetingId.isEmpty()) {
            return meetingPoints; // database null or closed, or meetingId missing
        }

        // Passing ABSOLUTEINDEX as orderBy returns the points of the meeting in ascending
        // ABSOLUTEINDEX order, not by POINTINDEX.
        try (Cursor cursor = CDADataSource.database.query("MeetingPoint", MeetingPointTable.ALL_COLUMNS,
                "MID =? ", new String[]{meetingId}, null, null, "ABSOLUTEINDEX")) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MeetingPoint meetingPoint = MeetingPointTable.cursorToMeetingPoint(cursor);
                meetingPoints.add(meetingPoint);
                cursor.moveToNext();
            }
        }
        return meetingPoints;
    }

    /**
     * Metodo per ottenere tutti i meeting point non sincronizzati dopo una determinata data
     *
     * @param syncId   SyncId delle riunioni
     * @param thisDate Data da comparare
     * @return Lista dei meeting point
     */
    public static List<MeetingPoint> getMeetingPointCleanupList(String syncId, Date thisDate)
    {
        List<MeetingPoint> MeetingPoints = new ArrayList<MeetingPoint>();
        if (CDADataSource.database == null || !CDADataSource.database.isOpen()) {
            return MeetingPoints; // database null or closed
        }
        // LASTSYNCDATE is written as text in this same pattern by insertMeetingPoint and
        // updateMeetingPoint, so the < test below is a string comparison; it matches time order
        // because every field is zero-padded and runs from largest unit to smallest, e.g. a value
        // ending in 09:30:00 sorts before one ending in 10:00:00 on the same day.
        SimpleDateFormat tmpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
        // Rows whose LASTSYNCDATE is NULL never match, since a comparison with NULL in SQL is not
        // true; SYNCID must match the given syncId exactly.
        try (Cursor cursor = CDADataSource.database.query("MeetingPoint", MeetingPointTable.ALL_COLUMNS,
                "SYNCID =? AND LASTSYNCDATE < ? ",
                new String[]{syncId, tmpFormat.format(thisDate)}, null, null, null)) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                MeetingPoint meetingPoint = MeetingPointTable.cursorToMeetingPoint(cursor);
                MeetingPoints.add(meetingPoint);
                cursor.moveToNext();
            }
        }
        return MeetingPoints;
    }

    /**
     * Metodo per inserire un punto
     *
     * @param meetingPoint Punto da inserire
     * @return Esito inserimento
     */
    public static boolean insertMeetingPoint(MeetingPoint meetingPoint) {
        boolean inserted = false;
        // A new formatter is made on each call, so no SimpleDateFormat instance is shared between
        // callers.
        SimpleDateFormat tmpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        if (meetingPoint == null || CDADataSource.database == null) {
            return false; // meetingPoint null or database null
        }

        // Astrazione inserimento valori di testo in database
        ContentValues values = new ContentValues();
        // This column mapping is the same as in updateMeetingPoint, which writes every column here
        // except MPID; since insertOrUpdateMeetingPoint may take either path, a column added to
        // only one of them would be lost on the other.
        values.put("MPID", meetingPoint.mpid);
        values.put("MID", meetingPoint.mid);
        values.put("PRIORITY", meetingPoint.priority);
        values.put("TITLE", meetingPoint.title);
        values.put("DESCRIPTION", meetingPoint.description);
        values.put("STATUS", meetingPoint.status);
        values.put("CREATORID", meetingPoint.creatorID);

        // Null dates are written as SQL NULL instead of being passed to the formatter.
        if (meetingPoint.startTime != null)
            values.put("STARTTIME", tmpFormat.format(meetingPoint.startTime));
        else
            values.putNull("STARTTIME");

        if (meetingPoint.creationDate != null)
            values.put("CREATIONDATE", tmpFormat.format(meetingPoint.creationDate));
        else
            values.putNull("CREATIONDATE");

        if (meetingPoint.modifiedDate != null)
            values.put("MODIFIEDDATE", tmpFormat.format(meetingPoint.modifiedDate));
        else
            values.putNull("MODIFIEDDATE");

        values.put("POINTINDEX", meetingPoint.pointIndex);
        values.put("ABSOLUTEINDEX", meetingPoint.absoluteIndex);
        values.put("MEETINGPOINTLEVEL", meetingPoint.meetingPointLevel);
        values.put("REFATID", meetingPoint.refATID);
        values.put("REFPAGENUM", meetingPoint.refPageNum);
        values.put("MEETINGPOINTTYPE", meetingPoint.meetingPointType);
        values.put("ISNEWFEED", meetingPoint.isNewFeed);
        values.put("SHOWDETAILBUTTON", meetingPoint.showDetailButton);
        // The structured proposal, follow-up and advanced data are stored in the raw form returned
        // by the model's getters; this class does not parse them.
        values.put("PROPOSALDATA", meetingPoint.getProposalDataRaw());
        values.put("FOLLOWUPDATA", meetingPoint.getFollowUpDataRaw());
        values.put("ADVANCEDDATA", meetingPoint.getAdvancedDataRaw());

        values.put("CREATEDFOLLOWUPDATA", meetingPoint.getCreatedFollowUpDataRaw());
        // SYNCID and LASTSYNCDATE are the columns getMeetingPointCleanupList filters on; a NULL
        // LASTSYNCDATE keeps the row out of that list.
        if (meetingPoint.syncId != null) {
            values.put("SYNCID", meetingPoint.syncId);
        } else {
            values.putNull("SYNCID");
        }
        if (meetingPoint.lastSyncDate != null) {
            values.put("LASTSYNCDATE", tmpFormat.format(meetingPoint.lastSyncDate));
        } else {
            values.putNull("LASTSYNCDATE");
        }

        // Inserimento valori di testo in database
        long mpid;
        // Only the comparison with DB_ERROR is used; the returned row id is not kept.
        mpid = CDADataSource.database.insert("MeetingPoint", null, values);

        inserted = (mpid != DB_ERROR);

        // Dependent records are written only after the row itself was stored, so a failed insert
        // leaves them untouched.
        if (inserted) {
            // Notes, the attachment folder, attachments and principals are upserted and never
            // pruned: a null or empty list keeps whatever is already stored for the point.
            if ((meetingPoint.notes != null) && (meetingPoint.notes.size() > 0)) {
                NoteDataSource.insertOrUpdateNoteList(meetingPoint.notes);
            }

            // INSERIMENTO DELLA CARTELLA CON GLI ALLEGATI
            if (meetingPoint.attachmentFolder != null) {
                AttachmentFolderDataSource.insertOrUpdateAttachmentFolder(meetingPoint.attachmentFolder);
            }

            if ((meetingPoint.Attachments != null) && (meetingPoint.Attachments.size() > 0)) {
                AttachmentDataSource.insertOrUpdateAttachmentList(meetingPoint.Attachments, true);
            }

            // Tags are replaced, not merged: every stored tag of this mpid is deleted first, so a
            // null or empty list leaves the point with no tags.
            MeetingPointTagDataSource.deleteMeetingPointTagByMpid(meetingPoint.mpid);
            if ((meetingPoint.meetingPointTags != null) && (meetingPoint.meetingPointTags.size() > 0)) {
                MeetingPointTagDataSource.insertMeetingPointTagList(meetingPoint.meetingPointTags);
            }

            if ((meetingPoint.principals != null) && (meetingPoint.principals.size() > 0)) {
                PrincipalDataSource.insertOrUpdatePrincipalList(meetingPoint.principals);
            }

            // Stored speakers for this mid and mpid are cleared before the new list is written;
            // any exception while clearing is logged and swallowed so the rest of the save still
            // runs.
            try {
                // Eliminazione dei partecipanti al punto
                List<MeetingPoint2Speaker> speakers = MeetingPoint2SpeakerDataSource.getMeetingPoint2SpeakersByMeetingIdAndMeetingPointId(meetingPoint.mid, meetingPoint.mpid);
                MeetingPoint2SpeakerDataSource.deleteMeetingPoint2SpeakerList(speakers);
            } catch (Exception ex) {
                Log.e("CDALOG", "error cleaning meeting partecipants");
            }

            // With a null or empty speakers list the point ends up with no speakers, because the
            // old ones were just deleted.
            if ((meetingPoint.speakers != null) && (meetingPoint.speakers.size() > 0)) {
                MeetingPoint2SpeakerDataSource.insertOrUpdateMeetingPoint2SpeakerList(meetingPoint.speakers);
            }

            // Lista dei parametri delle votazioni
            if ((meetingPoint.votazioni != null) && (meetingPoint.votazioni.size() > 0)) {
                // Votes are synced as a set: the given ones are upserted, then any stored vote of
                // this mpid that is not in the list is deleted; a null or empty list deletes every
                // vote of the point.
                VotazioneDataSource.insertOrUpdateVotazioneList(meetingPoint.votazioni);
                VotazioneDataSource.deleteVotazioniMeetingPointNotInList(meetingPoint.mpid, meetingPoint.votazioni);
            } else {
                VotazioneDataSource.deleteVotazioniMeetingPoint(meetingPoint.mpid);
            }

        }
        return inserted;
    }

    /**
     * Metodo per inserire una lista di punti
     *
     * @param meetingPointList Lista di punti da inserire
     * @return Numero di punti inseriti
     */
    public static int insertMeetingPointList(List<MeetingPoint> meetingPointList) {
        if ((meetingPointList == null) || (meetingPointList.size() == 0)) {
            return 0; // no meetingPoints to insert
        }

        /* database null
         */
        if(CDADataSource.database == null)
            return 0;
        // Inserts share one transaction; a point whose insert returns false is just not counted,
        // while an exception skips setTransactionSuccessful so endTransaction rolls back the
        // writes made in this transaction.
        CDADataSource.database.beginTransaction();
        int itemInserted = 0;
        try {
            for (int i = 0; i < meetingPointList.size(); i++) {
                if (insertMeetingPoint(meetingPointList.get(i))) {
                    itemInserted++;
                }
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return itemInserted;
    }

    /**
     * Metodo per inserire o aggiornare un punto
     *
     * @param meetingPoint Punto da inserire o aggiornare
     * @return Esito delle operazioni
     */
    public static boolean insertOrUpdateMeetingPoint(MeetingPoint meetingPoint) {
        boolean purlExist = false;
        if (meetingPoint == null || CDADataSource.database == null) {
            return false; // meetingPoint null or database null
        }

        // The probe selects all columns only to read getCount(); the existing row's values are not
        // used.
        try (Cursor cursor = CDADataSource.database.query("MeetingPoint", MeetingPointTable.ALL_COLUMNS,
                "MPID=?", new String[]{String.valueOf(meetingPoint.mpid)}, null, null, null)) {
            purlExist = (cursor.getCount() > 0);
        }

        boolean isCompleted = false;
        // Se il punto esiste si fa l'update altrimenti l'insert
        if (purlExist) {
            // An existing mpid takes the update path, otherwise the insert path; both sync
            // dependent records the same way, so the result differs only in how the MeetingPoint
            // row is written.
            isCompleted = updateMeetingPoint(meetingPoint);
        } else {
            isCompleted = insertMeetingPoint(meetingPoint);
        }
        return isCompleted;
    }

    /**
     * Metodo per inserire o aggiornare una lista di punti
     *
     * @param meetingPointList Lista di punti da inserire o aggiornare
     * @return Numero di punti inseriti o aggiornati
     */
    public static int insertOrUpdateMeetingPointList(List<MeetingPoint> meetingPointList) {
        if ((meetingPointList == null) || (meetingPointList.size() == 0)) {
            return 0; // no meetingPoints to insert
        }
        /* database null
         */
        if(CDADataSource.database == null) {
            return 0;
        }

        // Same transaction pattern as insertMeetingPointList: the count includes both inserted and
        // updated points, and an exception rolls the whole batch back.
        CDADataSource.database.beginTransaction();
        int itemInserted = 0;
        try {
            for (int i = 0; i < meetingPointList.size(); i++) {
                if (insertOrUpdateMeetingPoint(meetingPointList.get(i))) {
                    itemInserted++;
                }
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return itemInserted;
    }

    /**
     * Metodo per aggiornare un punto
     *
     * @param meetingPoint Punto da aggiornare
     * @return Esito dell'aggiornamento
     */
    public static boolean updateMeetingPoint(MeetingPoint meetingPoint) {
        boolean isUpdated = false;

        SimpleDateFormat tmpFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        if (meetingPoint == null || CDADataSource.database == null) {
            return false; // meetingPoint null or database null
        }

        // MPID is left out of the values because it is the key in the where clause; MID and every
        // other column are overwritten with the object's values.
        ContentValues values = new ContentValues();
        values.put("MID", meetingPoint.mid);
        values.put("PRIORITY", meetingPoint.priority);
        values.put("TITLE", meetingPoint.title);
        values.put("DESCRIPTION", meetingPoint.description);
        values.put("STATUS", meetingPoint.status);
        values.put("CREATORID", meetingPoint.creatorID);

        if (meetingPoint.startTime != null)
            values.put("STARTTIME", tmpFormat.format(meetingPoint.startTime));
        else
            values.putNull("STARTTIME");

        if (meetingPoint.creationDate != null)
            values.put("CREATIONDATE", tmpFormat.format(meetingPoint.creationDate));
        else
            values.putNull("CREATIONDATE");

        if (meetingPoint.modifiedDate != null)
            values.put("MODIFIEDDATE", tmpFormat.format(meetingPoint.modifiedDate));
        else
            values.putNull("MODIFIEDDATE");

        values.put("POINTINDEX", meetingPoint.pointIndex);
        values.put("ABSOLUTEINDEX", meetingPoint.absoluteIndex);
        values.put("MEETINGPOINTLEVEL", meetingPoint.meetingPointLevel);
        values.put("REFATID", meetingPoint.refATID);
        values.put("REFPAGENUM", meetingPoint.refPageNum);
        values.put("MEETINGPOINTTYPE", meetingPoint.meetingPointType);
        values.put("ISNEWFEED", meetingPoint.isNewFeed);
        values.put("SHOWDETAILBUTTON", meetingPoint.showDetailButton);
        values.put("PROPOSALDATA", meetingPoint.getProposalDataRaw());
        values.put("FOLLOWUPDATA", meetingPoint.getFollowUpDataRaw());
        values.put("ADVANCEDDATA", meetingPoint.getAdvancedDataRaw());

        values.put("CREATEDFOLLOWUPDATA", meetingPoint.getCreatedFollowUpDataRaw());
        if (meetingPoint.syncId != null) {
            values.put("SYNCID", meetingPoint.syncId);
        } else {
            values.putNull("SYNCID");
        }
        if (meetingPoint.lastSyncDate != null) {
            values.put("LASTSYNCDATE", tmpFormat.format(meetingPoint.lastSyncDate));
        } else {
            values.putNull("LASTSYNCDATE");
        }
        // Update Database
        int rowsAffected = CDADataSource.database.update("MeetingPoint", values, "MPID=?", new String[]{String.valueOf(meetingPoint.mpid)});
        // When no row has this mpid, rowsAffected is 0, the method returns false and no dependent
        // record is touched; insertOrUpdateMeetingPoint avoids this case by probing first.
        isUpdated = (rowsAffected != 0);
        if (isUpdated) {
            // The dependent-record sync below is identical to the one in insertMeetingPoint:
            // notes, folder, attachments and principals are upserted, while tags, speakers and
            // votes are replaced by the lists on the object.
            if ((meetingPoint.notes != null) && (meetingPoint.notes.size() > 0)) {
                NoteDataSource.insertOrUpdateNoteList(meetingPoint.notes);
            }

            // INSERIMENTO DELLA CARTELLA CON GLI ALLEGATI
            if (meetingPoint.attachmentFolder != null) {
                AttachmentFolderDataSource.insertOrUpdateAttachmentFolder(meetingPoint.attachmentFolder);
            }

            if ((meetingPoint.Attachments != null) && (meetingPoint.Attachments.size() > 0)) {
                AttachmentDataSource.insertOrUpdateAttachmentList(meetingPoint.Attachments, true);
            }

            // Clearing the tags first means a null or empty tag list removes all tags of the
            // point.
            MeetingPointTagDataSource.deleteMeetingPointTagByMpid(meetingPoint.mpid);
            if ((meetingPoint.meetingPointTags != null) && (meetingPoint.meetingPointTags.size() > 0)) {
                MeetingPointTagDataSource.insertMeetingPointTagList(meetingPoint.meetingPointTags);
            }

            if ((meetingPoint.principals != null) && (meetingPoint.principals.size() > 0)) {
                PrincipalDataSource.insertOrUpdatePrincipalList(meetingPoint.principals);
            }

            // Clearing errors are logged and swallowed so the speaker insert and the vote sync
            // below still run.
            try {
                // Eliminazione dei partecipanti al punto
                List<MeetingPoint2Speaker> speakers = MeetingPoint2SpeakerDataSource.getMeetingPoint2SpeakersByMeetingIdAndMeetingPointId(meetingPoint.mid, meetingPoint.mpid);
                MeetingPoint2SpeakerDataSource.deleteMeetingPoint2SpeakerList(speakers);
            } catch (Exception ex) {
                Log.e("CDALOG", "error cleaning meeting partecipants");
            }

            if ((meetingPoint.speakers != null) && (meetingPoint.speakers.size() > 0)) {
                MeetingPoint2SpeakerDataSource.insertOrUpdateMeetingPoint2SpeakerList(meetingPoint.speakers);
            }

            // Lista dei parametri delle votazioni
            if ((meetingPoint.votazioni != null) && (meetingPoint.votazioni.size() > 0)) {
                // The given votes are upserted and stored votes of this mpid not in the list are
                // deleted; with no votes on the object all of them are deleted.
                VotazioneDataSource.insertOrUpdateVotazioneList(meetingPoint.votazioni);
                VotazioneDataSource.deleteVotazioniMeetingPointNotInList(meetingPoint.mpid, meetingPoint.votazioni);
            } else {
                VotazioneDataSource.deleteVotazioniMeetingPoint(meetingPoint.mpid);
            }

        }
        return isUpdated;
    }

    /**
     * Metodo per aggiornare una lista di punti
     *
     * @param meetingPointList Lista di punti da aggiornare
     * @return Numero di punti aggiornati
     */
    public static int updateMeetingPointList(List<MeetingPoint> meetingPointList) {
        int itemUpdated = 0;
        // Null and empty lists are checked separately but both return 0 without starting a
        // transaction.
        if (meetingPointList == null) {
            return itemUpdated; // no meetingPointList to update
        }

        if (meetingPointList.size() == 0) {
            return itemUpdated; //zero meetingPointList to update
        }

        /* database null
         */
        if(CDADataSource.database == null) {
            return itemUpdated;
        }

        // One transaction covers every update; points with no matching row are not counted, and an
        // exception skips setTransactionSuccessful so endTransaction rolls all of them back.
        CDADataSource.database.beginTransaction();
        try {
            for (int i = 0; i < meetingPointList.size(); i++) {
                if (updateMeetingPoint(meetingPointList.get(i))) {
                    itemUpdated++;
                }
            }
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }
        return itemUpdated;
    }
//endregion
}
