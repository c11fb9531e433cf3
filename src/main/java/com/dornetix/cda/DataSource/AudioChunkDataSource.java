/*
 * Static helpers that read and write rows of the AudioChunk table through the shared
 * CDADataSource.database handle, which must have been opened beforehand. Every method first checks
 * that handle and, when it is null, returns false, 0, null or an empty list without touching the
 * database. Reads turn each cursor row into an AudioChunk through
 * AudioChunkTable.cursorToAudioChunk, and writes build ContentValues from the AudioChunk fields.
 * The list variants run the matching single-row method for each element inside one transaction and
 * return how many of those calls reported success.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Models.AudioChunk;
import com.dornetix.cda.Tables.AudioChunkTable;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

public class AudioChunkDataSource {

    /**
     * Value that SQLiteDatabase.insert returns when the row could not be inserted;
     * insertAudioChunk compares its result against it.
     */
    private static final int DB_ERROR = -1;

    /**
     * Moves every chunk of one srid to meeting point mpid by rewriting only the mpid column. Both
     * ids must be non-null and non-empty, otherwise nothing is written and false is returned; true
     * means at least one row matched the srid.
     */
    public static boolean assignToMeetingPoint(String srid, String mpid) {
        boolean result = false;

        if (srid != null && !srid.isEmpty() && mpid != null && !mpid.isEmpty()) {

            if (CDADataSource.database != null) {

                ContentValues values = new ContentValues();
                values.put("mpid", mpid);

                int updatedRows = CDADataSource.database.update("AudioChunk",
                        values,
                        "srid=?",
                        new String[]{String.valueOf(srid)});
                if (updatedRows != 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * A null where clause matches all rows, so the table is emptied; true only says the handle was
     * open, not that any row was removed.
     */
    public static boolean deleteAllAudioChunk() {
        if (CDADataSource.database == null) {
            return false;
        }

        CDADataSource.database.delete("AudioChunk", null, new String[]{});

        return true;
    }

    /**
     * Returns true only when a row with that id existed and was removed, so an unknown id yields
     * false.
     */
    public static boolean deleteAudioChunk(String id) {

        if (CDADataSource.database == null) {
            return false;
        }

        int deletedRows = CDADataSource.database.delete("AudioChunk",
                "id =?",
                new String[]{String.valueOf(id)});

        return deletedRows != 0;
    }

    /**
     * Removes the chunks of a srid except those flagged isLast = 1, which stay in the table; for
     * example a srid stored as three rows with isLast 0 and one with isLast 1 keeps only that one
     * row. Returns false when no non-last chunk existed.
     */
    public static boolean deleteAudioChunkBySrid(String srid) {

        if (CDADataSource.database == null) {
            return false;
        }

        int deletedRows = CDADataSource.database.delete("AudioChunk",
                "srid =? AND isLast = 0",
                new String[]{String.valueOf(srid)});

        return deletedRows != 0;
    }

    /**
     * Deletes each listed chunk by id and returns the number of rows actually removed; ids that
     * match nothing only lower the count. A null or empty list returns 0 before any transaction is
     * started.
     */
    public static int deleteAudioChunkList(List<AudioChunk> audioChunkList) {
        int deleted = 0;

        if (audioChunkList == null || audioChunkList.size() == 0) {
            return deleted;
        }

        if (CDADataSource.database == null) {
            return deleted;
        }

        CDADataSource.database.beginTransaction();

        try {
            for (int i = 0; i < audioChunkList.size(); i++) {
                if (deleteAudioChunk(audioChunkList.get(i).id)) {
                    deleted++;
                }
            }

            // Marking success lets endTransaction commit; if a deletion throws, this line is
            // skipped and endTransaction rolls the whole batch back while the exception
            // propagates.
            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return deleted;
    }


    /**
     * No ORDER BY is given, so chunks come back in whatever order the database yields.
     */
    public static List<AudioChunk> getAllAudioChunk() {
        List<AudioChunk> audioChunkList = new ArrayList<>();

        if (CDADataSource.database == null) {
            return audioChunkList;
        }

        // try-with-resources closes the cursor even when mapping a row throws.
        try (Cursor cursor = CDADataSource.database.query("AudioChunk",
                AudioChunkTable.ALL_COLUMNS,
                null,
                null,
                null,
                null,
                null)) {

            // On an empty result the cursor is already after the last row, so the loop body never
            // runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AudioChunk audioChunk = AudioChunkTable.cursorToAudioChunk(cursor);
                audioChunkList.add(audioChunk);
                cursor.moveToNext();
            }
        }

        return audioChunkList;
    }

    /**
     * Returns the chunk whose id matches, or null when the handle is null or no row matches; if
     * several rows shared the id only the first would be read.
     */
    public static AudioChunk getAudioChunkById(String id) {
        AudioChunk audioChunk = null;

        if (CDADataSource.database == null) {
            return audioChunk;
        }

        try (Cursor cursor = CDADataSource.database.query("AudioChunk",
                AudioChunkTable.ALL_COLUMNS,
                "id=?",
                new String[]{id},
                null,
                null,
                null)) {

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                audioChunk = AudioChunkTable.cursorToAudioChunk(cursor);
            }
        }

        return audioChunk;
    }

    /**
     * Sorting by chunkNumber ascending puts chunk 1 before chunk 2 and so on.
     */
    public static List<AudioChunk> getAudioChunksBySrid(String srid) {
        List<AudioChunk> audioChunkList = new ArrayList<>();

        if (CDADataSource.database == null) {
            return audioChunkList;
        }

        try (Cursor cursor = CDADataSource.database.query("AudioChunk",
                AudioChunkTable.ALL_COLUMNS,
                "srid=?",
                new String[]{String.valueOf(srid)},
                null,
                null,
                "chunkNumber ASC ")) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AudioChunk audioChunk = AudioChunkTable.cursorToAudioChunk(cursor);
                audioChunkList.add(audioChunk);
                cursor.moveToNext();
            }
        }

        return audioChunkList;
    }

    /**
     * Collects every chunk flagged isLast = 1 across all srids, the same rows
     * deleteAudioChunkBySrid leaves in place.
     */
    public static List<AudioChunk> getListLastAudioChunk() {

        List<AudioChunk> audioChunkList = new ArrayList<>();

        if (CDADataSource.database == null) {
            return audioChunkList;
        }

        try (Cursor cursor = CDADataSource.database.query("AudioChunk",
                AudioChunkTable.ALL_COLUMNS,
                "isLast = 1",
                null,
                null,
                null,
                null)) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AudioChunk audioChunk = AudioChunkTable.cursorToAudioChunk(cursor);
                audioChunkList.add(audioChunk);
                cursor.moveToNext();
            }
        }

        return audioChunkList;
    }

    /**
     * Returns the chunks of meeting mid with the highest chunkNumber first; since every returned
     * row has the same mid, the mid ASC key does not change the order.
     */
    public static  List<AudioChunk> getMeetingAudioChunks(String mid) {
        List<AudioChunk> audioChunkList = new ArrayList<>();

        if (CDADataSource.database == null) {
            return audioChunkList;
        }

        try (Cursor cursor = CDADataSource.database.query("AudioChunk",
                AudioChunkTable.ALL_COLUMNS,
                "mid=?",
                new String[]{String.valueOf(mid)},
                null,
                null,
                "mid ASC, chunkNumber DESC")) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AudioChunk audioChunk = AudioChunkTable.cursorToAudioChunk(cursor);
                audioChunkList.add(audioChunk);
                cursor.moveToNext();
            }
        }

        return audioChunkList;
    }

    /**
     * Writes all eight fields, id included, as a new row; returns false for a null chunk, a null
     * handle, or when insert reports DB_ERROR.
     */
    public static boolean insertAudioChunk(AudioChunk audioChunk) {

        boolean result = false;

        if (audioChunk != null && CDADataSource.database != null) {

            ContentValues values = new ContentValues();
            values.put("id", audioChunk.id);
            values.put("mid", audioChunk.mid);
            values.put("mpid", audioChunk.mpid);
            values.put("srid", audioChunk.srid);
            values.put("chunkNumber", audioChunk.chunkNumber);
            values.put("retry", audioChunk.retry);
            values.put("isLast", audioChunk.isLast);
            values.put("audioBase64", audioChunk.audioBase64);


            long res = CDADataSource.database.insert("AudioChunk", null, values);

            if (res != DB_ERROR) {
                result = true;
            }
        }

        return result;
    }

    /**
     * A null element or a failed insert only lowers the returned count; it does not stop the
     * remaining inserts, and the batch still commits.
     */
    public static int insertAudioChunkList(List<AudioChunk> audioChunkList) {
        int inserted = 0;

        if (audioChunkList == null || audioChunkList.size() == 0) {
            return inserted;
        }

        if (CDADataSource.database == null) {
            return inserted;
        }

        CDADataSource.database.beginTransaction();

        try {
            for (int i = 0; i < audioChunkList.size(); i++) {
                if (insertAudioChunk(audioChunkList.get(i))) {
                    inserted++;
                }
            }

            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return inserted;
    }

    /**
     * Upserts by id: counts rows with the chunk's id, then calls updateAudioChunk when one exists
     * and insertAudioChunk otherwise, returning that call's result.
     */
    public static boolean insertOrUpdateAudioChunk(AudioChunk audioChunk) {

        if (audioChunk != null) {
            if (CDADataSource.database != null) {
                boolean alreadyExists = false;

                int cursorCount = 0;
                try (Cursor cursor = CDADataSource.database.query("AudioChunk",
                        AudioChunkTable.ALL_COLUMNS,
                        "id=?",
                        new String[]{String.valueOf(audioChunk.id)},
                        null,
                        null,
                        null)) {

                    cursorCount = cursor.getCount();
                }

                // the object is already present: update it instead of inserting it
                if (cursorCount > 0) {
                    alreadyExists = true;
                }


                if (alreadyExists) {
                    return updateAudioChunk(audioChunk);
                } else {
                    return insertAudioChunk(audioChunk);
                }

            }

        }

        return false;
    }

    /**
     * The existence checks and writes for the whole list run inside one transaction; the count
     * includes both updated and newly inserted chunks.
     */
    public static int insertOrUpdateAudioChunkList(List<AudioChunk> audioChunkList) {
        int inserted = 0;

        if (audioChunkList == null || audioChunkList.size() == 0) {
            return inserted;
        }

        if (CDADataSource.database == null) {
            return inserted;
        }

        CDADataSource.database.beginTransaction();

        try {
            for (int i = 0; i < audioChunkList.size(); i++) {
                if (insertOrUpdateAudioChunk(audioChunkList.get(i))) {
                    inserted++;
                }
            }

            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return inserted;
    }

    /**
     * Overwrites every column except id on the row matching the chunk's id; returns false when no
     * row has that id, so it never creates a row.
     */
    public static boolean updateAudioChunk(AudioChunk audioChunk) {
        boolean result = false;

        if (audioChunk != null) {
            if (CDADataSource.database != null) {
                ContentValues values = new ContentValues();
                values.put("mid", audioChunk.mid);
                values.put("mpid", audioChunk.mpid);
                values.put("srid", audioChunk.srid);
                values.put("chunkNumber", audioChunk.chunkNumber);
                values.put("retry", audioChunk.retry);
                values.put("isLast", audioChunk.isLast);
                values.put("audioBase64", audioChunk.audioBase64);


                int updatedRows = CDADataSource.database.update("AudioChunk",
                        values,
                        "id=?",
                        new String[]{String.valueOf(audioChunk.id)});
                if (updatedRows != 0) {
                    result = true;
                }

            }
        }

        return result;
    }

    /**
     * Returns how many elements matched a stored id; those that match nothing are counted as
     * failures but do not stop the batch.
     */
    public static int updateAudioChunkList(List<AudioChunk> audioChunkList) {
        int updated = 0;

        if (audioChunkList == null || audioChunkList.size() == 0) {
            return updated;
        }

        if (CDADataSource.database == null) {
            return updated;
        }

        CDADataSource.database.beginTransaction();

        try {
            for (int i = 0; i < audioChunkList.size(); i++) {
                if (updateAudioChunk(audioChunkList.get(i))) {
                    updated++;
                }
            }

            CDADataSource.database.setTransactionSuccessful();
        } finally {
            CDADataSource.database.endTransaction();
        }

        return updated;
    }


}
