/*
 * Defines the table of poll answers and maps a row into a VotazioneRisposta. Each row is tied to a
 * poll by POLLID and carries a title, a type, a sort position and a percentage kept as text.
 * onUpgrade drops and recreates the table for databases older than version 64.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.Models.VotazioneRisposta;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class VotazioneRispostaTable {
    public static final String COLUMN_ID = "ID";
    public static final String COLUMN_PDID = "PDID";
    public static final String COLUMN_POLLID = "POLLID";
    public static final String COLUMN_PID = "PID";
    public static final String COLUMN_TITOLO = "TITOLO";
    public static final String COLUMN_TIPOLOGIA = "TIPOLOGIA";
    public static final String COLUMN_SORTNUM = "SORTNUM";
    public static final String COLUMN_PERCENTAGE = "PERCENTAGE";

    public static final String TABLE_VOTAZIONE_RISPOSTA = "VotazioneRisposta";

    public static final String[] ALL_COLUMNS =
            {
                    COLUMN_ID, COLUMN_PDID, COLUMN_POLLID, COLUMN_PID,
                    COLUMN_TITOLO, COLUMN_TIPOLOGIA, COLUMN_SORTNUM, COLUMN_PERCENTAGE
            };

    /**
     * There is no primary key. Instead, the UNIQUE constraint allows each PDID and PID pair only
     * once, so a second insert with the same pair conflicts even when ID differs, while ID itself
     * may repeat.
     */
    private static final String DATABASE_CREATE =
            "create table " + TABLE_VOTAZIONE_RISPOSTA + "("
                    + COLUMN_ID + " text, "
                    + COLUMN_PDID + " text, "
                    + COLUMN_POLLID + " text, "
                    + COLUMN_PID + " text, "
                    + COLUMN_TITOLO + " text, "
                    + COLUMN_TIPOLOGIA + " integer, "
                    + COLUMN_SORTNUM + " integer, "
                    + COLUMN_PERCENTAGE + " text, "
                    + "UNIQUE (" + COLUMN_PDID + ", "
                                + COLUMN_PID + ") "
                    + ");";

    /**
     * Reads the current row by column name; TIPOLOGIA and SORTNUM come back as ints, and
     * PERCENTAGE stays a string.
     */
    public static VotazioneRisposta cursorToVotazione(Cursor cursor) {
        VotazioneRisposta votazioneRisposta = new VotazioneRisposta();

        votazioneRisposta.id = cursor.getString(cursor.getColumnIndex(COLUMN_ID));
        votazioneRisposta.pdid = cursor.getString(cursor.getColumnIndex(COLUMN_PDID));
        votazioneRisposta.pollId = cursor.getString(cursor.getColumnIndex(COLUMN_POLLID));
        votazioneRisposta.pid = cursor.getString(cursor.getColumnIndex(COLUMN_PID));
        votazioneRisposta.titolo = cursor.getString(cursor.getColumnIndex(COLUMN_TITOLO));
        votazioneRisposta.tipologia = cursor.getInt(cursor.getColumnIndex(COLUMN_TIPOLOGIA));
        votazioneRisposta.sortNum = cursor.getInt(cursor.getColumnIndex(COLUMN_SORTNUM));
        votazioneRisposta.percentage = cursor.getString(cursor.getColumnIndex(COLUMN_PERCENTAGE));

        return votazioneRisposta;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Older versions lose every stored answer. This threshold differs from VotazioneTable,
        // which rebuilds only below 63, so a version 63 database keeps its polls but loses their
        // answers.
        if(oldVersion < 64) {
            Log.w(VotazioneRispostaTable.class.getSimpleName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_VOTAZIONE_RISPOSTA);
            onCreate(database);
        }
    }
}
