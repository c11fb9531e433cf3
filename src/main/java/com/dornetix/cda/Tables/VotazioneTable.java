/*
 * Defines the poll table keyed by POLLID and builds a full Votazione from a row, including the
 * answer lists held elsewhere. cursorToVotazione reads the row's own columns and parses its two
 * date columns. It then asks VotazioneRispostaDataSource for the possible answers and for the
 * users' answers to the same poll, so each converted row makes two further calls. onUpgrade
 * rebuilds the table for databases older than version 63 and otherwise adds the later columns.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.DataSource.VotazioneRispostaDataSource;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Votazione;
import com.dornetix.cda.Utils.StringUtils;

import java.text.SimpleDateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public class VotazioneTable {
    public static final String COLUMN_POLLID = "POLLID";
    public static final String COLUMN_MID = "MID";
    public static final String COLUMN_MPID = "MPID";
    public static final String COLUMN_TITOLO = "TITOLO";
    public static final String COLUMN_DESCRIZIONE = "DESCRIZIONE";
    public static final String COLUMN_TIPOLOGIA = "TIPOLOGIA";
    public static final String COLUMN_CHECKBOX = "CHECKBOX";
    public static final String COLUMN_MULTIPLEITEMMINNUM = "MULTIPLEITEMMINNUM";
    public static final String COLUMN_MULTIPLEITEMMAXNUM = "MULTIPLEITEMMAXNUM";
    public static final String COLUMN_STATUS = "STATUS";
    public static final String COLUMN_SORTNUM = "SORTNUM";
    public static final String COLUMN_CREATEDON = "CREATEDON";
    public static final String COLUMN_OPENEDON = "OPENEDON";
    public static final String COLUMN_RISPOSTEUTENTE = "RISPOSTEUTENTE";
    public static final String COLUMN_ISNEWFEED = "ISNEWFEED";

    public static final String TABLE_VOTAZIONE = "Votazione";

    public static final String[] ALL_COLUMNS =
            {
                    COLUMN_POLLID, COLUMN_MID, COLUMN_MPID, COLUMN_TITOLO,
                    COLUMN_DESCRIZIONE, COLUMN_TIPOLOGIA, COLUMN_CHECKBOX,
                    COLUMN_MULTIPLEITEMMINNUM, COLUMN_MULTIPLEITEMMAXNUM,
                    COLUMN_STATUS, COLUMN_SORTNUM, COLUMN_CREATEDON,
                    COLUMN_OPENEDON, COLUMN_RISPOSTEUTENTE, COLUMN_ISNEWFEED
            };

    /**
     * CHECKBOX and ISNEWFEED default to 0, so rows inserted without them read back as false;
     * cursorToVotazione parses CREATEDON and OPENEDON with the pattern yyyy-MM-dd HH:mm:ss.
     */
    private static final String DATABASE_CREATE =
            "create table " + TABLE_VOTAZIONE + "("
                    + COLUMN_POLLID + " text primary key, "
                    + COLUMN_MID + " text, "
                    + COLUMN_MPID + " text, "
                    + COLUMN_TITOLO + " text, "
                    + COLUMN_DESCRIZIONE + " text, "
                    + COLUMN_TIPOLOGIA + " integer, "
                    + COLUMN_CHECKBOX + " integer default 0, "
                    + COLUMN_MULTIPLEITEMMINNUM + " integer, "
                    + COLUMN_MULTIPLEITEMMAXNUM + " integer, "
                    + COLUMN_STATUS + " integer, "
                    + COLUMN_SORTNUM + " integer, "
                    + COLUMN_CREATEDON + " text, "
                    + COLUMN_OPENEDON + " text, "
                    + COLUMN_RISPOSTEUTENTE + " text, "
                    + COLUMN_ISNEWFEED + " integer default 0 "
                    + ");";

    /**
     * Values are found by name, so the cursor must be on a row and include ALL_COLUMNS; any
     * non-zero integer flag becomes true.
     */
    public static Votazione cursorToVotazione(Cursor cursor) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        Votazione votazione = new Votazione();

        votazione.pollId = cursor.getString(cursor.getColumnIndex(COLUMN_POLLID));
        votazione.mid = cursor.getString(cursor.getColumnIndex(COLUMN_MID));
        votazione.mpid = cursor.getString(cursor.getColumnIndex(COLUMN_MPID));
        votazione.titolo = cursor.getString(cursor.getColumnIndex(COLUMN_TITOLO));
        votazione.descrizione = cursor.getString(cursor.getColumnIndex(COLUMN_DESCRIZIONE));
        votazione.tipologia = cursor.getInt(cursor.getColumnIndex(COLUMN_TIPOLOGIA));
        votazione.checkbox = cursor.getInt(cursor.getColumnIndex(COLUMN_CHECKBOX)) != 0;
        votazione.multipleItemMinNum = cursor.getInt(cursor.getColumnIndex(COLUMN_MULTIPLEITEMMINNUM));
        votazione.multipleItemMaxNum = cursor.getInt(cursor.getColumnIndex(COLUMN_MULTIPLEITEMMAXNUM));
        votazione.status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
        votazione.sortNum = cursor.getInt(cursor.getColumnIndex(COLUMN_SORTNUM));
        // The RISPOSTEUTENTE text is split on ';' by StringUtils.split.
        votazione.risposteUtente = StringUtils.split(cursor.getString(cursor.getColumnIndex(COLUMN_RISPOSTEUTENTE)), ";");
        votazione.isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED)) != 0;

        // A null or unparseable date makes parse throw and leaves the field null; this covers
        // OPENEDON on rows that existed before that column was added.
        try {
            votazione.createdOn = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_CREATEDON)));
        } catch (Exception ignored) {
            votazione.createdOn = null;
        }

        try {
            votazione.openedOn = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_OPENEDON)));
        } catch (Exception ignored) {
            votazione.openedOn = null;
        }

        // These lookups need pollId, which is why it is read first. They run once per converted
        // row, so converting many polls makes two extra calls for each one.
        votazione.rispostePossibili = VotazioneRispostaDataSource.getVotazioneRisposte(votazione.pollId);

        votazione.voteList = VotazioneRispostaDataSource.getVotazioneRisposteUtenti(votazione.pollId);

        return votazione;
    }

    public static void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Below 63 the table is dropped and rebuilt, losing stored polls. The else keeps the ALTER
        // steps off the rebuilt table, which already has OPENEDON and ISNEWFEED.
        if(oldVersion < 63) {
            Log.w(VotazioneTable.class.getSimpleName(), "Upgrading database from version "
                    + oldVersion + " to " + newVersion
                    + ", which will destroy all old data");
            database.execSQL("DROP TABLE IF EXISTS " + TABLE_VOTAZIONE);
            onCreate(database);
        } else {
            // Separate ifs let a version 63 database gain both columns in turn, while version 64
            // only gets ISNEWFEED; 65 and later change nothing.
            if(oldVersion < 64) {
                database.execSQL("ALTER TABLE " + TABLE_VOTAZIONE + " ADD COLUMN "
                        + COLUMN_OPENEDON + " text ");
            }
            if(oldVersion < 65) {
                database.execSQL("ALTER TABLE " + TABLE_VOTAZIONE + " ADD COLUMN "
                        + COLUMN_ISNEWFEED + " integer default 0 ");
            }
        }
    }
}
