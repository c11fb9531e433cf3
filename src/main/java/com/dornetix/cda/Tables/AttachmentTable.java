/*
 * Keeps the encrypted SQLite schema for attachment records and turns stored rows back into
 * Attachment objects. Column names are public constants so callers can build queries and
 * projections, while the private create statement is used only by onCreate. onUpgrade brings an
 * existing table to the current schema, either by dropping and rebuilding it for very old versions
 * or by adding columns one version step at a time. Callers query with ALL_COLUMNS or
 * ALL_COLUMNS_NOCONTENT and pass each cursor, already positioned on a row, to cursorToAttachment,
 * which also fetches that row's capabilities through CapabilityDataSource. The class holds no
 * state beyond its static constants.
 */
package com.dornetix.cda.Tables;

import android.util.Log;

import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Attachment;

import java.text.SimpleDateFormat;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;

/**
 * A column added to the table has to appear in four places to stay consistent: the create
 * statement, the projection arrays, cursorToAttachment, and a new version block in onUpgrade with
 * the same type and default. Without all four, fresh installs and upgraded installs end up with
 * different tables.
 */
public class AttachmentTable {

    public static final String TABLE_ATTACHMENT = "Attachment";
    /**
     * B64CONTENT holds text and DATACONTENT holds a blob; these two are the only columns left out
     * of ALL_COLUMNS_NOCONTENT, and cursorToAttachment reads neither of them.
     */
    public static final String COLUMN_B64CONTENT = "B64CONTENT";
    public static final String COLUMN_DATACONTENT = "DATACONTENT";
    public static final String COLUMN_B64FILESIZE = "B64FILESIZE";
    public static final String COLUMN_FILESIZE = "FILESIZE";
    public static final String COLUMN_CPID = "CPID";
    public static final String COLUMN_CREATIONDATE = "CREATIONDATE";
    public static final String COLUMN_EXPIRATIONDATE = "EXPIRATIONDATE";
    public static final String COLUMN_LASTSYNCDATE = "LASTSYNCDATE";
    public static final String COLUMN_LASTOPENDATE = "LASTOPENDATE";
    public static final String COLUMN_LOCALDOWNLOADDATE = "LOCALDOWNLOADDATE";
    public static final String COLUMN_MODIFIEDDATE = "MODIFIEDDATE";
    public static final String COLUMN_DESCR = "DESCR";
    public static final String COLUMN_EXTENSION = "EXTENSION";
    /**
     * ATID is the primary key in the create statement, so inserting a second row with the same
     * value fails unless the insert uses a conflict strategy.
     */
    public static final String COLUMN_ATID = "ATID";
    public static final String COLUMN_AVAILABILITY = "AVAILABILITY";
    public static final String COLUMN_CREATORID = "CREATORID";
    public static final String COLUMN_CREATORNAME = "CREATORNAME";
    public static final String COLUMN_MODIFIEDNAME = "MODIFIEDNAME";
    public static final String COLUMN_NAME = "NAME";
    public static final String COLUMN_STATUS = "STATUS";
    public static final String COLUMN_VALIDFROM = "VALIDFROM";
    public static final String COLUMN_VALIDITYHOURAFTERMEETING = "VALIDITYHOURAFTERMEETING";
    public static final String COLUMN_VALIDITYHOURBEFOREMEETING = "VALIDITYHOURBEFOREMEETING";
    public static final String COLUMN_VALIDITYTYPE = "VALIDITYTYPE";
    public static final String COLUMN_VALIDTO = "VALIDTO";
    public static final String COLUMN_SYNCID = "SYNCID";
    public static final String COLUMN_ISSTAR = "ISSTAR";
    public static final String COLUMN_ISSTARCHANGED = "ISSTARCHANGED";
    public static final String COLUMN_STARCHANGEDDATE = "STARCHANGEDDATE";
    public static final String COLUMN_FOLDERID = "FOLDERID";
    public static final String COLUMN_MEETINGID = "MEETINGID";
    public static final String COLUMN_MEETINGPOINTID = "MEETINGPOINTID";
    public static final String COLUMN_SERVEOFFLINE = "SERVEOFFLINE";
    public static final String COLUMN_PRINCIPALLASTDOCUMENT = "PRINCIPALLASTDOCUMENT";
    public static final String COLUMN_ATTACHMENTTYPE = "ATTACHMENTTYPE";
    public static final String COLUMN_PRIORITY = "PRIORITY";
    public static final String COLUMN_ISDRAFT = "ISDRAFT";
    public static final String COLUMN_ISFINAL = "ISFINAL";
    /**
     * The constant name ends in SYNCH but the stored column is ISSYNC; SQL built from the constant
     * stays correct, while hand-written SQL must use the stored spelling.
     */
    public static final String COLUMN_ISSYNCH = "ISSYNC";
    public static final String COLUMN_CHANGEMOTIVATION = "CHANGEMOTIVATION";
    public static final String COLUMN_VERSIONLABEL = "VERSIONLABEL";
    public static final String COLUMN_OVERVIEW = "OVERVIEW";
    public static final String COLUMN_NEEDSIGNATURE = "NEEDSIGNATURE";
    public static final String COLUMN_TYPESIGNATURE = "TYPESIGNATURE";
    public static final String COLUMN_HATID = "HATID";
    public static final String COLUMN_FORSTREAMING = "FORSTREAMING";
    public static final String COLUMN_DURATION = "DURATION";
    public static final String COLUMN_LAST_POSITION = "LAST_POSITION";
    public static final String COLUMN_LASTPAGESEEN = "LASTPAGESEEN";
    public static final String COLUMN_READY_FOR_STREAMING = "READY_FOR_STREAMING";
    public static final String COLUMN_TAGS = "TAGS";
    /**
     * The stored name uses underscores, HAS_PERSONAL_VERSIONS, unlike the constant's name.
     */
    public static final String COLUMN_HASPERSONALVERSIONS = "HAS_PERSONAL_VERSIONS";
    public static final String COLUMN_ISNEWFEED = "ISNEWFEED";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table " + TABLE_ATTACHMENT + "(" +
            COLUMN_ATID + " text primary key, " +
            COLUMN_HATID + " text, " +
            COLUMN_AVAILABILITY + " integer, " +
            COLUMN_B64CONTENT + " text, " +
            COLUMN_B64FILESIZE + " integer, " +
            COLUMN_CPID + " text, " +
            COLUMN_CREATIONDATE + " text, " +
            COLUMN_CREATORID + " text, " +
            COLUMN_CREATORNAME + " text, " +
            COLUMN_DATACONTENT + " blob, " +
            COLUMN_DESCR + " text, " +
            COLUMN_EXPIRATIONDATE + " text, " +
            COLUMN_EXTENSION + " text, " +
            COLUMN_FILESIZE + " integer, " +
            COLUMN_LASTSYNCDATE + " text, " +
            COLUMN_LASTOPENDATE + " text, " +
            COLUMN_LOCALDOWNLOADDATE + " text, " +
            COLUMN_MODIFIEDDATE + " text, " +
            COLUMN_MODIFIEDNAME + " text, " +
            COLUMN_NAME + " text, " +
            COLUMN_STATUS + " integer, " +
            COLUMN_VALIDFROM + " text, " +
            COLUMN_VALIDITYHOURAFTERMEETING + " text, " +
            COLUMN_VALIDITYHOURBEFOREMEETING + " text, " +
            COLUMN_VALIDITYTYPE + " integer, " +
            COLUMN_VALIDTO + " text, " +
            COLUMN_SYNCID + " text, " +
            COLUMN_ISSTAR + " numeric, " +
            COLUMN_ISSTARCHANGED + " integer default 0, " +
            COLUMN_STARCHANGEDDATE + " text, " +
            COLUMN_FOLDERID + " text, " +
            COLUMN_MEETINGID + " text, " +
            COLUMN_MEETINGPOINTID + " text, " +
            COLUMN_CHANGEMOTIVATION + " text, " +
            COLUMN_VERSIONLABEL + " text, " +
            COLUMN_OVERVIEW + " text, " +
            COLUMN_NEEDSIGNATURE + " integer default 0, " +
            COLUMN_TYPESIGNATURE + " integer default 0, " +
            COLUMN_SERVEOFFLINE + " integer default 0, " +
            COLUMN_ATTACHMENTTYPE + " integer default 0, " +
            COLUMN_PRINCIPALLASTDOCUMENT + " integer default 0, " +
            COLUMN_PRIORITY + " integer default 1, " +
            COLUMN_ISDRAFT + " integer default 0, " +
            COLUMN_ISFINAL + " integer default 0, " +
            COLUMN_ISSYNCH + " integer default 0, " +
            COLUMN_FORSTREAMING + " integer default 0, " +
            COLUMN_DURATION + " integer default 0, " +
            COLUMN_LAST_POSITION + " integer default 0, " +
            COLUMN_LASTPAGESEEN + " integer default 0, " +
            COLUMN_READY_FOR_STREAMING + " integer default 0, " +
            COLUMN_TAGS + " text, " +
            COLUMN_HASPERSONALVERSIONS + " integer default 0, " +
            COLUMN_ISNEWFEED + " integer default 0" +
            " );";

    /**
     * Projection with every column, including both content columns, so a cursor built from it
     * carries the full payload of each row. Its order differs from the create statement, for
     * example in where SERVEOFFLINE sits, which is harmless because cursorToAttachment looks each
     * column up by name rather than by position.
     */
    public static final String[] ALL_COLUMNS = new String[]{AttachmentTable.COLUMN_ATID,
            AttachmentTable.COLUMN_HATID,
            AttachmentTable.COLUMN_AVAILABILITY,
            AttachmentTable.COLUMN_B64CONTENT,
            AttachmentTable.COLUMN_B64FILESIZE,
            AttachmentTable.COLUMN_CPID,
            AttachmentTable.COLUMN_CREATIONDATE,
            AttachmentTable.COLUMN_CREATORID,
            AttachmentTable.COLUMN_CREATORNAME,
            AttachmentTable.COLUMN_DATACONTENT,
            AttachmentTable.COLUMN_DESCR,
            AttachmentTable.COLUMN_EXPIRATIONDATE,
            AttachmentTable.COLUMN_EXTENSION,
            AttachmentTable.COLUMN_FILESIZE,
            AttachmentTable.COLUMN_LASTSYNCDATE,
            AttachmentTable.COLUMN_LASTOPENDATE,
            AttachmentTable.COLUMN_LOCALDOWNLOADDATE,
            AttachmentTable.COLUMN_MODIFIEDDATE,
            AttachmentTable.COLUMN_MODIFIEDNAME,
            AttachmentTable.COLUMN_NAME,
            AttachmentTable.COLUMN_STATUS,
            AttachmentTable.COLUMN_VALIDFROM,
            AttachmentTable.COLUMN_VALIDITYHOURAFTERMEETING,
            AttachmentTable.COLUMN_VALIDITYHOURBEFOREMEETING,
            AttachmentTable.COLUMN_VALIDITYTYPE,
            AttachmentTable.COLUMN_VALIDTO,
            AttachmentTable.COLUMN_SYNCID,
            AttachmentTable.COLUMN_ISSTAR,
            AttachmentTable.COLUMN_ISSTARCHANGED,
            AttachmentTable.COLUMN_STARCHANGEDDATE,
            AttachmentTable.COLUMN_FOLDERID,
            AttachmentTable.COLUMN_MEETINGID,
            AttachmentTable.COLUMN_MEETINGPOINTID,
            AttachmentTable.COLUMN_SERVEOFFLINE,
            AttachmentTable.COLUMN_ATTACHMENTTYPE,
            AttachmentTable.COLUMN_PRINCIPALLASTDOCUMENT,
            AttachmentTable.COLUMN_PRIORITY,
            AttachmentTable.COLUMN_ISDRAFT,
            AttachmentTable.COLUMN_ISFINAL,
            AttachmentTable.COLUMN_ISSYNCH,
            AttachmentTable.COLUMN_CHANGEMOTIVATION,
            AttachmentTable.COLUMN_VERSIONLABEL,
            AttachmentTable.COLUMN_OVERVIEW,
            AttachmentTable.COLUMN_NEEDSIGNATURE,
            AttachmentTable.COLUMN_TYPESIGNATURE,
            AttachmentTable.COLUMN_FORSTREAMING,
            AttachmentTable.COLUMN_DURATION,
            AttachmentTable.COLUMN_LAST_POSITION,
            AttachmentTable.COLUMN_LASTPAGESEEN,
            AttachmentTable.COLUMN_READY_FOR_STREAMING,
            AttachmentTable.COLUMN_TAGS,
            AttachmentTable.COLUMN_HASPERSONALVERSIONS,
            AttachmentTable.COLUMN_ISNEWFEED
    };

    /**
     * Same projection minus B64CONTENT and DATACONTENT, for reading rows without loading their
     * content. Every column that cursorToAttachment reads is still listed here, so none of its
     * getColumnIndex lookups return -1 and the converter works unchanged with either projection.
     * B64FILESIZE stays in the projection although the converter does not read it.
     */
    public static final String[] ALL_COLUMNS_NOCONTENT = new String[]{AttachmentTable.COLUMN_ATID,
            AttachmentTable.COLUMN_HATID,
            AttachmentTable.COLUMN_AVAILABILITY,
            AttachmentTable.COLUMN_B64FILESIZE,
            AttachmentTable.COLUMN_CPID,
            AttachmentTable.COLUMN_CREATIONDATE,
            AttachmentTable.COLUMN_CREATORID,
            AttachmentTable.COLUMN_CREATORNAME,
            AttachmentTable.COLUMN_DESCR,
            AttachmentTable.COLUMN_EXPIRATIONDATE,
            AttachmentTable.COLUMN_EXTENSION,
            AttachmentTable.COLUMN_FILESIZE,
            AttachmentTable.COLUMN_LASTSYNCDATE,
            AttachmentTable.COLUMN_LASTOPENDATE,
            AttachmentTable.COLUMN_LOCALDOWNLOADDATE,
            AttachmentTable.COLUMN_MODIFIEDDATE,
            AttachmentTable.COLUMN_MODIFIEDNAME,
            AttachmentTable.COLUMN_NAME,
            AttachmentTable.COLUMN_STATUS,
            AttachmentTable.COLUMN_VALIDFROM,
            AttachmentTable.COLUMN_VALIDITYHOURAFTERMEETING,
            AttachmentTable.COLUMN_VALIDITYHOURBEFOREMEETING,
            AttachmentTable.COLUMN_VALIDITYTYPE,
            AttachmentTable.COLUMN_VALIDTO,
            AttachmentTable.COLUMN_SYNCID,
            AttachmentTable.COLUMN_ISSTAR,
            AttachmentTable.COLUMN_ISSTARCHANGED,
            AttachmentTable.COLUMN_STARCHANGEDDATE,
            AttachmentTable.COLUMN_FOLDERID,
            AttachmentTable.COLUMN_MEETINGID,
            AttachmentTable.COLUMN_MEETINGPOINTID,
            AttachmentTable.COLUMN_SERVEOFFLINE,
            AttachmentTable.COLUMN_ATTACHMENTTYPE,
            AttachmentTable.COLUMN_PRINCIPALLASTDOCUMENT,
            AttachmentTable.COLUMN_PRIORITY,
            AttachmentTable.COLUMN_ISDRAFT,
            AttachmentTable.COLUMN_ISFINAL,
            AttachmentTable.COLUMN_ISSYNCH,
            AttachmentTable.COLUMN_CHANGEMOTIVATION,
            AttachmentTable.COLUMN_VERSIONLABEL,
            AttachmentTable.COLUMN_OVERVIEW,
            AttachmentTable.COLUMN_NEEDSIGNATURE,
            AttachmentTable.COLUMN_TYPESIGNATURE,
            AttachmentTable.COLUMN_FORSTREAMING,
            AttachmentTable.COLUMN_DURATION,
            AttachmentTable.COLUMN_LAST_POSITION,
            AttachmentTable.COLUMN_LASTPAGESEEN,
            AttachmentTable.COLUMN_READY_FOR_STREAMING,
            AttachmentTable.COLUMN_TAGS,
            AttachmentTable.COLUMN_HASPERSONALVERSIONS,
            AttachmentTable.COLUMN_ISNEWFEED
    };

    /**
     * Builds an Attachment from the cursor's current row; the caller must position the cursor and
     * remains its owner, since the method neither moves nor closes it. Text dates are parsed,
     * integer flags become booleans, and the TAGS JSON is handed to Attachment.getTags. A failed
     * date or tag parse leaves only that field null instead of aborting the whole row. atid is
     * read first because the capability lookup near the end depends on it, which adds one
     * CapabilityDataSource call for every converted row.
     */
    public static Attachment cursorToAttachment(Cursor cursor) {

        // A fresh formatter per call means no SimpleDateFormat instance, which is not thread-safe,
        // is shared between callers. Stored text must match the full pattern: a value that stops
        // after the day, with no time part, fails to parse and the field becomes null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

        Attachment attachment = new Attachment();
        attachment.atid = cursor.getString(cursor.getColumnIndex(COLUMN_ATID));
        attachment.hatid = cursor.getString(cursor.getColumnIndex(COLUMN_HATID));
        attachment.availability = cursor.getInt(cursor.getColumnIndex(COLUMN_AVAILABILITY));
        attachment.cpid = cursor.getString(cursor.getColumnIndex(COLUMN_CPID));
        // A NULL column makes getString return null and parse throw, and text in another layout
        // throws ParseException; both land in the catch, so a missing or unreadable date yields
        // null rather than failing the conversion. Each date field below follows the same pattern.
        try {
            attachment.creationDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_CREATIONDATE)));
        } catch (Exception ex) {
            attachment.creationDate = null;
        }
        attachment.creatorID = cursor.getString(cursor.getColumnIndex(COLUMN_CREATORID));
        attachment.creatorName = cursor.getString(cursor.getColumnIndex(COLUMN_CREATORNAME));
        attachment.descr = cursor.getString(cursor.getColumnIndex(COLUMN_DESCR));
        try {
            attachment.expirationDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_EXPIRATIONDATE)));
        } catch (Exception ex) {
            attachment.expirationDate = null;
        }
        attachment.extension = cursor.getString(cursor.getColumnIndex(COLUMN_EXTENSION));
        attachment.fileSize = cursor.getInt(cursor.getColumnIndex(COLUMN_FILESIZE));
        try {
            attachment.lastSyncDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_LASTSYNCDATE)));
        } catch (Exception ex) {
            attachment.lastSyncDate = null;
        }
        try {
            attachment.lastOpenDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_LASTOPENDATE)));
        } catch (Exception ex) {
            attachment.lastOpenDate = null;
        }
        try {
            attachment.localDownloadDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_LOCALDOWNLOADDATE)));
        } catch (Exception ex) {
            attachment.localDownloadDate = null;
        }
        try {
            attachment.modifiedDate = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIEDDATE)));
        } catch (Exception ex) {
            attachment.modifiedDate = null;
        }
        attachment.modifiedName = cursor.getString(cursor.getColumnIndex(COLUMN_MODIFIEDNAME));
        attachment.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
        attachment.status = cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS));
        try {
            attachment.validFrom = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_VALIDFROM)));
        } catch (Exception ex) {
            attachment.validFrom = null;
        }
        attachment.validityHourAfterMeeting = cursor.getInt(cursor.getColumnIndex(COLUMN_VALIDITYHOURAFTERMEETING));
        attachment.validityHourBeforeMeeting = cursor.getInt(cursor.getColumnIndex(COLUMN_VALIDITYHOURBEFOREMEETING));
        attachment.validityType = cursor.getInt(cursor.getColumnIndex(COLUMN_VALIDITYTYPE));
        try {
            attachment.validTo = sdf.parse(cursor.getString(cursor.getColumnIndex(COLUMN_VALIDTO)));
        } catch (Exception ex) {
            attachment.validTo = null;
        }
        attachment.syncID = cursor.getString(cursor.getColumnIndex(COLUMN_SYNCID));

        // Flags read with != 0 treat any non-zero value as true, while needSignature,
        // forStreaming, readyForStreaming, hasPersonalVersions and isNewFeed compare with 1. So a
        // stored 2 reads as true here but as false for those fields.
        attachment.isStar = cursor.getInt(cursor.getColumnIndex(COLUMN_ISSTAR)) != 0;
        attachment.isStarChanged = cursor.getInt(cursor.getColumnIndex(COLUMN_ISSTARCHANGED)) != 0;
        attachment.starChangedDate = cursor.getString(cursor.getColumnIndex(COLUMN_STARCHANGEDDATE));
        // STARCHANGEDDATE has no default, and onUpgrade adds it as plain text, so older rows hold
        // NULL. It is turned into an empty string so the field is never null, and it is kept as
        // raw text rather than parsed like the other dates.
        if (attachment.starChangedDate == null)
        {
            attachment.starChangedDate = "";
        }

        attachment.folderId = cursor.getString(cursor.getColumnIndex(COLUMN_FOLDERID));

        attachment.meetingId = cursor.getString(cursor.getColumnIndex(COLUMN_MEETINGID));
        attachment.meetingPointId = cursor.getString(cursor.getColumnIndex(COLUMN_MEETINGPOINTID));

        attachment.serveOffline = cursor.getInt(cursor.getColumnIndex(COLUMN_SERVEOFFLINE)) != 0;
        attachment.principalLastDocument = cursor.getInt(cursor.getColumnIndex(COLUMN_PRINCIPALLASTDOCUMENT)) != 0;

        attachment.isDraft = cursor.getInt(cursor.getColumnIndex(COLUMN_ISDRAFT)) != 0;
        attachment.isFinal = cursor.getInt(cursor.getColumnIndex(COLUMN_ISFINAL)) != 0;

        // Dal DB v. 70
        attachment.attachmentType = cursor.getInt(cursor.getColumnIndex(COLUMN_ATTACHMENTTYPE));

        // Dal DB v. 6
        attachment.priority = cursor.getInt(cursor.getColumnIndex(COLUMN_PRIORITY));

        // Dal DB v. 21
        attachment.isSynch = cursor.getInt(cursor.getColumnIndex(COLUMN_ISSYNCH)) == 0;

        // Dal DB v. 23
        attachment.changeMotivation = cursor.getString(cursor.getColumnIndex(COLUMN_CHANGEMOTIVATION));

        // Dal DB v.51
        attachment.versionLabel = cursor.getString(cursor.getColumnIndex(COLUMN_VERSIONLABEL));

        // Dal DB v. 26
        attachment.overviewContent = cursor.getString(cursor.getColumnIndex(COLUMN_OVERVIEW));
        // hasOverview depends only on the value being non-null: an empty OVERVIEW string still
        // counts as having an overview, while NULL, which rows receive when onUpgrade adds the
        // column, gives false.
        attachment.hasOverview = (attachment.overviewContent != null);

        // Dal DB v. 27
        attachment.needSignature = cursor.getInt(cursor.getColumnIndex(COLUMN_NEEDSIGNATURE)) == 1;
        // typeSignature keeps the raw integer, whereas needSignature just above becomes true only
        // for exactly 1.
        attachment.typeSignature = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPESIGNATURE));

        // isPrivate is derived from status rather than stored: status 2 gives true, and any other
        // value, including the 0 that getInt returns for 0, gives false. It relies on status
        // having been read earlier in this method.
        attachment.isPrivate = attachment.status == 2;

        // Collega le "CAPABILITY"
        attachment.capabilities = CapabilityDataSource.getCapabilityByAtid(attachment.atid);

        // Dal DB v. 31
        attachment.forStreaming = cursor.getInt(cursor.getColumnIndex(COLUMN_FORSTREAMING)) == 1;
        // duration stays a raw integer; both it and forStreaming default to 0 in the schema, so a
        // row never given these values reads 0 and false.
        attachment.duration = cursor.getInt(cursor.getColumnIndex(COLUMN_DURATION));

        // Dal DB v. 32
        attachment.lastPosition = cursor.getInt(cursor.getColumnIndex(COLUMN_LAST_POSITION));

        // Dal DB v. 53
        attachment.lastPageSeen = cursor.getInt(cursor.getColumnIndex(COLUMN_LASTPAGESEEN));

        // Dal DB v. 34
        attachment.readyForStreaming = cursor.getInt(cursor.getColumnIndex(COLUMN_READY_FOR_STREAMING)) == 1;

        // Dal DB v. 43
        try {
            // TAGS holds JSON array text, which is parsed here and passed to Attachment.getTags.
            // Malformed JSON, or any exception thrown during the conversion, is caught and leaves
            // tags null; a valid but empty array goes to getTags like any other.
            attachment.tags = Attachment.getTags(new JSONArray(cursor.getString(cursor.getColumnIndex(COLUMN_TAGS))));
        }catch(Exception ex){
            attachment.tags = null;
        }

        // Dal DB v. 54
        attachment.hasPersonalVersions = cursor.getInt(cursor.getColumnIndex(COLUMN_HASPERSONALVERSIONS)) == 1;

        // Only exactly 1 marks the row as a new feed entry; the column defaults to 0 in both the
        // create and the upgrade path, so rows that predate it read false.
        attachment.isNewFeed = cursor.getInt(cursor.getColumnIndex(COLUMN_ISNEWFEED)) == 1;

        // The returned object keeps no reference to the cursor, only values copied out of the row,
        // so the caller can advance or close the cursor afterwards.
        return attachment;
    }

    /**
     * Creates the table with the full current schema in one statement, so a new install needs no
     * onUpgrade steps. The statement has no IF NOT EXISTS, which is why the drop path in onUpgrade
     * removes the table before calling this.
     */
    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    /**
     * Each block tests only oldVersion and never newVersion, so every block above the old version
     * runs, in ascending order. For example, oldVersion 30 runs the blocks for versions below 31,
     * 32, 34, 43, 51, 53, 54, 65 and 70, adding FORSTREAMING, DURATION, LAST_POSITION,
     * READY_FOR_STREAMING, TAGS, VERSIONLABEL, LASTPAGESEEN, HAS_PERSONAL_VERSIONS, ISNEWFEED and
     * ATTACHMENTTYPE. Each added column gets the same type and default it has in the create
     * statement.
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Tables older than version 4 are not migrated: they are dropped and rebuilt, losing every
        // stored attachment. The else branch is then skipped because the rebuilt table already has
        // every column.
        if(oldVersion < 4) {
            Log.w(AttachmentTable.class.getSimpleName(), "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
            // IF EXISTS keeps the drop from failing when the table is absent, and the drop must
            // come before onCreate because the create statement would fail on an existing table.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_ATTACHMENT);
            onCreate(db);
        } else {
            // The blocks are independent ifs rather than else-ifs, so an old version falls through
            // every later block. A new column belongs in a new block at the end, keyed to the
            // version that introduces it.
            if(oldVersion < 5) {
                // ADD COLUMN with a default makes SQLite report that default for every existing
                // row, so upgraded rows read 0 for these flags exactly as newly created rows do.
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_SERVEOFFLINE + " integer default 0 ");
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_PRINCIPALLASTDOCUMENT + " integer default 0 ");
            }
            if(oldVersion < 6) {
                // PRIORITY is the one integer column here that defaults to 1, both in this block
                // and in the create statement, so upgraded rows read priority 1.
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_PRIORITY + " integer default 1 ");
            }
            if(oldVersion < 12) {
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_ISSTARCHANGED + " integer default 0 ");
                // STARCHANGEDDATE is added without a default, so existing rows hold NULL, which
                // cursorToAttachment turns into an empty string.
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_STARCHANGEDDATE + " text ");
            }
            if(oldVersion < 21) {
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_ISSYNCH + " integer default 0 ");
            }
            if(oldVersion < 23) {
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_CHANGEMOTIVATION + " text ");
            }
            if(oldVersion < 26) {
                // OVERVIEW is added with no default; existing rows get NULL, which
                // cursorToAttachment reads as hasOverview false.
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_OVERVIEW + " text ");
            }
            if(oldVersion < 27) {
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_NEEDSIGNATURE + " integer default 0 ");
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_TYPESIGNATURE + " integer default 0 ");
            }
            // HATID is added here, well after the other original text columns, so rows from before
            // this step hold NULL for it and cursorToAttachment passes that null through to hatid
            // unchanged.
            if(oldVersion < 29) {
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_HATID + " text ");
            }
            if(oldVersion < 31) {
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_FORSTREAMING + " integer default 0 ");
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_DURATION + " integer default 0 ");
            }
            if(oldVersion < 32) {
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_LAST_POSITION + " integer default 0 ");
            }
            if(oldVersion < 34) {
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_READY_FOR_STREAMING + " integer default 0 ");
            }
            if(oldVersion < 43) {
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_TAGS + " text ");
            }
            if(oldVersion < 51) {
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_VERSIONLABEL + " text ");
            }
            if(oldVersion < 53) {
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_LASTPAGESEEN + " integer default 0 ");
            }
            if(oldVersion < 54) {
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_HASPERSONALVERSIONS + " integer default 0 ");
            }
            if(oldVersion < 65) {
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_ISNEWFEED + " integer default 0 ");
            }
            // This is the last step: an oldVersion of 69 runs only this block, and a table already
            // at version 70 or later runs none of the else branch.
            if(oldVersion < 70) {
                db.execSQL("ALTER TABLE " + TABLE_ATTACHMENT + " ADD COLUMN " + COLUMN_ATTACHMENTTYPE + " integer default 0 ");
            }
        }
    }
}
