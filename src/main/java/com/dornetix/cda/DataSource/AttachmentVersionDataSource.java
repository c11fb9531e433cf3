/*
 * Stores and queries attachment version records in the AttachmentVersion table of the SQLCipher
 * database held in the static `database` field imported from CDADataSource. Every method first
 * checks that this shared handle is set and returns false, 0, null or an empty list when it is
 * not. Rows are turned into AttachmentVersion objects by
 * AttachmentVersionTable.cursorToAttachmentVersion, while version content lives in files handled
 * by LocalFileManager under the version's avid, so deletes and renames touch both the files and
 * the rows. The list methods run the single-item methods inside one transaction, and dates are
 * stored as "yyyy-MM-dd HH:mm:ss" text.
 */
package com.dornetix.cda.DataSource;

import static com.dornetix.cda.DataSource.CDADataSource.database;

import android.content.ContentValues;
import net.sqlcipher.Cursor;
import android.util.Log;

import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.AttachmentVersion;
import com.dornetix.cda.Tables.AttachmentVersionTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

public class AttachmentVersionDataSource {
	/**
	 * Value returned by SQLiteDatabase.insert when the row could not be written.
	 */
	private final static int DB_ERROR = -1;

	/**
	 * Picks one of three queries: by CPID, optionally narrowed by filter; by filter alone; or,
	 * when both are null or empty, any row at all with no STATUS condition. Returns true as soon
	 * as the chosen query yields at least one row.
	 */
	public static boolean areAttachmentVersionPresent(String sourceIdOfAttachment, String filter) {
		boolean result = false;
		if ( database == null){
			return result;
		}
		Cursor cursor;

		if(sourceIdOfAttachment != null && sourceIdOfAttachment.isEmpty() == false ){
			String query;
			String[] args;
			if (filter != null && filter.isEmpty() == false){
				// The filter is wrapped in % wildcards, so "plan" matches a NAME or DESCR such as
				// "Site plan v2". The source id gets no wildcards, so LIKE compares it as a whole
				// pattern.
				query = "SELECT ATV.AVID FROM AttachmentVersion ATV  "
						+"JOIN Attachment ATT ON ATV.TOATID = ATT.ATID "
						+"WHERE ATT.CPID LIKE ?"
						+" AND ATV.STATUS =" + 1 + " "
						+" AND ( ATT.NAME LIKE ?"
						+ " OR ATT.DESCR LIKE ? ) ";
				args = new String[]{sourceIdOfAttachment, "%" + filter + "%", "%" + filter + "%"};
			}else{
				query = "SELECT ATV.AVID FROM AttachmentVersion ATV  "
						+"JOIN Attachment ATT ON ATV.TOATID = ATT.ATID "
						+"WHERE ATT.CPID LIKE ?"
						+" AND ATV.STATUS =" + 1 + " ";
				args = new String[]{sourceIdOfAttachment};
			}
			cursor = database.rawQuery(query, args);

		}else if (filter != null && filter.isEmpty() == false){
			String query = "SELECT ATV.AVID FROM AttachmentVersion ATV  "
						+"JOIN Attachment ATT ON ATV.TOATID = ATT.ATID "
						+"WHERE ( ATT.NAME LIKE ?"
						+" OR ATT.DESCR LIKE ? ) "
						+" AND ATV.STATUS =" + 1 + " ";
			cursor = database.rawQuery(query, new String[]{"%" + filter + "%", "%" + filter + "%"});

		}else{
			// Unlike both branches above, this fallback does not restrict STATUS.
			cursor = database.query("AttachmentVersion",	new String[] { "AVID" }, 
					null, null, null, null, null);
		}

		try {
			if (cursor.getCount() > 0)
				result = true;
		} finally {
			// make sure to close the cursor
			cursor.close();
		}	
		return result;
	}

	/**
	 * Counts versions of one attachment whose STATUS equals 1, using the cursor's row count rather
	 * than SQL COUNT.
	 */
	public static int countAttachmentVersionOfAttachment(String atid){
		int result = 0;
		if ( database == null){
			return result;
		}

		try (Cursor cursor = database.query("AttachmentVersion",	AttachmentVersionTable.ALL_COLUMNS,
				"TOATID =? AND " 
						+ "STATUS =? ",
				new String[]{atid, String.valueOf(1)}, null, null, null)) {

			result = cursor.getCount();
		} catch (Exception ex) {
			// on error the count stays 0
		}
		return result;
	}

	/**
	 * Clears the version file directory before deleting every row. Returns true whatever the
	 * delete affected.
	 */
	public static boolean deleteAllAttachmentVersion(){
		boolean result = false;
		if ( database == null){
			return result;
		}
		LocalFileManager.clearVersionsDir();
		database.delete("AttachmentVersion", null, new String[]{});		
		return true;
	}

	/**
	 * The stored file for avid is removed before the row, and the result reports only whether a
	 * row was deleted.
	 */
	public static boolean deleteAttachmentVersion(String avid) {
		boolean result = false;
		if ( database == null){
			return result;
		}
		LocalFileManager.deleteVersion(avid);
		int rows = database.delete("AttachmentVersion", "AVID = ?", 
				new String[]{String.valueOf(avid)});		
		if (rows != 0){
			result = true;
		}	
		return result;
	}

	/**
	 * All deletes share one transaction that is marked successful even when some items delete
	 * nothing. The return value counts only the rows actually removed.
	 */
	public static int deleteAttachmentVersionList(List<AttachmentVersion> list){
		int avCount = 0;
		if ( list == null || list.size() == 0
				|| database == null ) {
			return avCount;
		}
		database.beginTransaction();
		try {
			for (int i = 0; i < list.size(); i++) {
				if(deleteAttachmentVersion(list.get(i).avid) == true){
					avCount++;
				}	
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return avCount;
	}

	public static List<AttachmentVersion> getAllAttachmentVersion(){
		List<AttachmentVersion> atvList = new ArrayList<AttachmentVersion>();
		if ( database == null){
			return atvList;
		}
		try (Cursor cursor = database.query("AttachmentVersion",	AttachmentVersionTable.ALL_COLUMNS,
				null, null, null, null, null)) {

			// On an empty cursor moveToFirst leaves it after the last row, so the loop is skipped
			// and the list stays empty.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				AttachmentVersion av = AttachmentVersionTable.cursorToAttachmentVersion(cursor);
				atvList.add(av);
				cursor.moveToNext();
			}
		}
		return atvList;
	}

	/**
	 * Selects rows whose ISSYNC column equals 0, in no particular order.
	 */
	public static List<AttachmentVersion> getAllVersionsNotSynched(){
		List<AttachmentVersion> atvList = new ArrayList<AttachmentVersion>();
		if ( database == null){
			return atvList;
		}

		try (Cursor cursor = database.query("AttachmentVersion",	AttachmentVersionTable.ALL_COLUMNS,
				"ISSYNC =? ",
				new String[]{String.valueOf(0)}, null, null, null)) {

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				AttachmentVersion av = AttachmentVersionTable.cursorToAttachmentVersion(cursor);
				atvList.add(av);
				cursor.moveToNext();
			}
		}
		return atvList;
	}

	/**
	 * Returns versions of the attachment whose STATUS is 1 or 2. Other STATUS values are left out.
	 */
	public static List<AttachmentVersion> getAllVersionsOfAttachmentId(String atidString){
		List<AttachmentVersion> atvList = new ArrayList<AttachmentVersion>();
		if ( database == null){
			return atvList;
		}

		try (Cursor cursor = database.query("AttachmentVersion",	AttachmentVersionTable.ALL_COLUMNS,
				"TOATID =? AND ( "
						+ "STATUS =? "
						+ "OR " + "STATUS =? )",
				new String[]{atidString, String.valueOf(1), String.valueOf(2)}, null, null, null)) {

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				AttachmentVersion av = AttachmentVersionTable.cursorToAttachmentVersion(cursor);
				atvList.add(av);
				cursor.moveToNext();
			}
		}
		return atvList;
	}

	/**
	 * Reads the metadata row first, and loads the file content into dataContent only when a row
	 * was found and getContent is true. Otherwise dataContent is whatever the row mapping left in
	 * it.
	 */
	public static AttachmentVersion getAttachmentVersionById(String avid, boolean getContent) {
		AttachmentVersion ver = null;
		if ( database == null){
			return ver;
		}

		try (Cursor cursor = database.query("AttachmentVersion",	AttachmentVersionTable.ALL_COLUMNS,
				"AVID=?",new String[]{avid}, null, null, null)) {

			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				ver=AttachmentVersionTable.cursorToAttachmentVersion(cursor);
			}
		}
		if(ver != null && getContent == true ){
			ver.dataContent = LocalFileManager.readVersion(ver.avid);
		}
		return ver;
	}

	/**
	 * Finds rows matching syncId with ISSYNC and STATUS both 1 and a LASTSYNCDATE earlier than
	 * date.
	 */
	public static List<AttachmentVersion> getAttachmentVersionCleanupList(String syncId, Date date){
		List<AttachmentVersion> atvList = new ArrayList<AttachmentVersion>();
		if ( database == null){
			return atvList;
		}
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",LocaleManager.locale);

		// LASTSYNCDATE is compared as text. This orders by time because the fixed, zero-padded
		// format puts the largest unit first, so "09:05:00" sorts before "10:00:00" within the
		// same day. Rows with a NULL LASTSYNCDATE never satisfy the < test.
		try (Cursor cursor = database.query("AttachmentVersion",	AttachmentVersionTable.ALL_COLUMNS,
				"SYNCID =? AND "
						+ "ISSYNC =? AND "
						+ "STATUS =? AND "
						+ "LASTSYNCDATE < ? ",
						new String[]{String.format(syncId), "1", "1", sdf.format(date)}, null, null, null)) {

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				AttachmentVersion av = AttachmentVersionTable.cursorToAttachmentVersion(cursor);
				atvList.add(av);
				cursor.moveToNext();
			}
		}
		return atvList;
	}

	/**
	 * Writes every column, including the identity fields AVID, HATID, HPERSONALVERSION and
	 * HCREATIONDATE that updateAttachmentVersion leaves untouched.
	 */
	public static boolean insertAttachmentVersion(AttachmentVersion atv ){
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",LocaleManager.locale);
		if (atv == null || database == null){
			return false;
		}
		ContentValues values = new ContentValues();	
		values.put("AVID", atv.avid);
		values.put("HATID", atv.hatid);
		// The boolean is stored as 1 or 0.
		values.put("HPERSONALVERSION", (atv.hPersonalVersion == true) ? 1 : 0);
		values.put("TOATID", atv.toAtid);
		values.put("ISSYNC", atv.isSync);
		values.put("SYNCID", atv.syncId);
		// HCREATIONDATE is left out of the values when null, while the other dates are written as
		// explicit NULLs.
		if (atv.hCreationDate != null ){
			values.put( "HCREATIONDATE", sdf.format(atv.hCreationDate));
		}
		if (atv.lastSyncDate != null ){
			values.put( "LASTSYNCDATE", sdf.format(atv.lastSyncDate));
		}else{
			values.putNull("LASTSYNCDATE");
		}
		if(atv.creationDate != null){
			values.put( "CREATIONDATE", sdf.format(atv.creationDate));
		}else{
			values.putNull("CREATIONDATE");
		}

		if(atv.modifiedDate != null){
			values.put( "MODIFIEDDATE", sdf.format(atv.modifiedDate));
		}else{
			values.putNull("MODIFIEDDATE");
		}

		values.put( "AUTHOR", atv.author);		
		values.put( "NOTE", atv.note);
		values.put( "STATUS", atv.status);
		values.put( "ONLYLOCAL", atv.onlyLocal);
		values.put( "NAME", atv.name);
		values.put( "ORIGINALFILENAME", atv.originalFileName);
		values.put( "ISNEWFEED", atv.isNewFeed);
		
		long result = database.insert("AttachmentVersion", null, values);
		if (result != DB_ERROR){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Inserts every item in one transaction and commits even if some inserts fail. The returned
	 * count shows how many succeeded.
	 */
	public static int insertAttachmentVersionList(List<AttachmentVersion> list){
		int avCount = 0;
		if ( list == null || list.size() == 0
				|| database == null ) {
			return avCount;
		}
		database.beginTransaction();
		try {
			for (int i = 0; i < list.size(); i++) {
				if(insertAttachmentVersion(list.get(i)) == true){
					avCount++;
				}	
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return avCount;
	}

	/**
	 * Looks up AVID first and then sends the object to update when a row exists, or to insert
	 * otherwise. The result is whatever that call returns.
	 */
	public static boolean insertOrUpdateAttachmentVersion(AttachmentVersion atv){
		int avCount=0;
		if ( atv == null || database == null){
			return false;
		}
		try (Cursor cursor = database.query("AttachmentVersion",	AttachmentVersionTable.ALL_COLUMNS,
				"AVID=?",new String[]{ String.valueOf(atv.avid)}, null, null, null)) {

			avCount=cursor.getCount();			
		}
		if(avCount > 0)	{
			return AttachmentVersionDataSource.updateAttachmentVersion(atv);
		}else{
			return AttachmentVersionDataSource.insertAttachmentVersion(atv);
		}		
	}

	/**
	 * Each item goes through the lookup-then-write step inside one shared transaction, and the
	 * count reflects successful writes.
	 */
	public static int insertOrUpdateAttachmentVersionList(List<AttachmentVersion> list){
		int avCount = 0;

		if ( list == null || list.size() == 0
				|| database == null ) {
			return avCount;
		}
		database.beginTransaction();
		try {
			for (int i = 0; i < list.size(); i++) {
				if(insertOrUpdateAttachmentVersion(list.get(i)) == true){
					avCount++;
				}
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return avCount;
	}

	/**
	 * Rewrites the mutable columns of the row matching AVID. It returns false when no row matched,
	 * for example when the version was never inserted.
	 */
	public static boolean updateAttachmentVersion(AttachmentVersion atv) {
		SimpleDateFormat sdf;
		sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",LocaleManager.locale);

		if (atv == null || database == null){
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("TOATID", atv.toAtid);
		values.put("ISSYNC", atv.isSync);
		values.put("SYNCID", atv.syncId);
		if (atv.lastSyncDate != null ){
			values.put( "LASTSYNCDATE", sdf.format(atv.lastSyncDate));
		}else{
			values.putNull("LASTSYNCDATE");
		}
		if(atv.creationDate != null){
			values.put( "CREATIONDATE", sdf.format(atv.creationDate));
		}else{
			values.putNull("CREATIONDATE");
		}

		if(atv.modifiedDate != null){
			values.put( "MODIFIEDDATE", sdf.format(atv.modifiedDate));
		}else{
			values.putNull("MODIFIEDDATE");
		}
		values.put( "AUTHOR", atv.author);		
		values.put( "NOTE", atv.note);
		values.put( "STATUS", atv.status);
		values.put( "ONLYLOCAL", atv.onlyLocal);
		values.put( "NAME", atv.name);
		values.put( "ORIGINALFILENAME", atv.originalFileName);
		values.put( "ISNEWFEED", atv.isNewFeed);

		// updating row
		int res = database.update("AttachmentVersion", values, 
				"AVID=?", 
				new String[] { String.valueOf(atv.avid) });

		if (res > 0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Updates every item in one transaction, and items with no matching row add nothing to the
	 * count.
	 */
	public static int updateAttachmentVersionList(List<AttachmentVersion> list){
		int avCount = 0;
		if ( list == null || list.size() == 0
				|| database == null ) {
			return avCount;
		}
		database.beginTransaction();
		try {
			for (int i = 0; i < list.size(); i++) {
				if(updateAttachmentVersion(list.get(i)) == true){
					avCount++;
				}	
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return avCount;
	}

	/**
	 * Renames the stored file from the old avid to the new one before changing the row's AVID and
	 * setting ONLYLOCAL to 0.
	 */
	public static boolean updateLocalVersionToGeneral(AttachmentVersion oldVersion, AttachmentVersion newVersion){
		if ( database == null){
			return false;
		}
		LocalFileManager.renameVersion(oldVersion.avid,newVersion.avid);
		String query ="";
		try {
			query = "UPDATE AttachmentVersion SET "
					+ "AVID = ?"
					+ ", ONLYLOCAL = 0 "
					+ " WHERE AVID = ? ";
			// Both ids are upper-cased here, so the row is found only if its stored AVID is upper
			// case, while the file rename above uses the ids unchanged. execSQL reports no row
			// count, so true means only that no exception was thrown.
			database.execSQL(query, new Object[]{newVersion.avid.toUpperCase(), oldVersion.avid.toUpperCase()});
			return true;
		} catch (Exception e) {
			Log.e("CDALOG", "Error updating local version data" + e.getMessage());
			return false;
		}	
	}

}
