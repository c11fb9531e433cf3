/*
 * Reads and writes the "Company" table through the shared CDADataSource.database handle, an
 * SQLCipher database, and keeps the company-owned rows kept by other data sources in step with it.
 * Writes build one ContentValues row with dates as "yyyy-MM-dd HH:mm:ss", and only when that row
 * is written do they go on to attachment folders, attachments and capabilities. Deleting one
 * company runs the other way: meetings, folders, attachments, capabilities and last-user-meeting
 * rows go first, then the company row. Each list variant wraps its per-item call in one
 * transaction and returns how many items reported success. Each method returns false, 0, null or
 * an empty list when the database handle is null.
 */
package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Models.Capability;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Models.LastUserMeeting;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Tables.CompanyTable;
import com.dornetix.cda.Utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

public class CompanyDataSource {

	/**
	 * Row id that insert returns when the row could not be written; insertCompany treats any other
	 * id as success.
	 */
	private static final int DB_ERROR = -1;
	
	/**
	 * Removes every Company row with no where clause and touches none of the dependent tables;
	 * returns true whenever the database is open, however many rows were removed.
	 */
	public static boolean deleteAllCompany() {
		if (CDADataSource.database == null)
			return false;

		CDADataSource.database.delete("Company", null, new String[] {});

		return true;
	}

	/**
	 * Dependent rows are removed even when no Company row has this CPID, so the method can return
	 * false after deleting meetings, folders, attachments and capabilities.
	 */
	public static boolean deleteCompany(String cpid) {
		if (CDADataSource.database == null)
			return false;

		// delete all meetings of this company
		{
			List<Meeting> meetings = MeetingDataSource.getAllMeetingByCompanyId(cpid);

			if (meetings != null) {
				MeetingDataSource.deleteMeetingList(meetings);
			}
		}

		// delete all attachment folders of this company
		{
			List<AttachmentFolder> attachmentFolders = AttachmentFolderDataSource.getAllAttachmentFolderByCompanyId(cpid);

			if (attachmentFolders != null) {
				AttachmentFolderDataSource.deleteAttachmentFolderList(attachmentFolders);
			}
		}

		// delete all attachments of this company
		{
			List<Attachment> attachments = AttachmentDataSource.getAllAttachmentByCompanyId(cpid);

			if (attachments != null) {
				AttachmentDataSource.deleteAttachmentList(attachments);
			}
		}


		// delete capabilities of this company
		{
			CapabilityDataSource.deleteCapabilityByCpid(cpid);
		}

		// delete LastUserMeeting data of this company
		{
			// getCompanyById reads the company row, so this block must run before the final delete
			// below; after that delete the lookup would find nothing.
			List<LastUserMeeting> lastUserMeetings = LastUserMeetingDataSource.getAllLastUserMeeting(CompanyDataSource.getCompanyById(cpid));

			if (lastUserMeetings != null) {
				LastUserMeetingDataSource.deleteLastUserMeetingList(lastUserMeetings);
			}
		}

		// String.valueOf turns a null cpid into the text "null"; the result is true when at least
		// one row matched.
		return (CDADataSource.database.delete("Company", "CPID = ?",
				new String[] { String.valueOf(cpid) }) != 0);
	}

	/**
	 * Counts the companies whose own row was deleted; with three companies of which one CPID is
	 * unknown the result is 2. An exception inside the loop skips setTransactionSuccessful, so
	 * endTransaction rolls the batch back instead of committing.
	 */
	public static int deleteCompanyList(List<Company> companyList) {
		if (companyList == null || companyList.size() == 0 || CDADataSource.database == null) return 0;
		int deletedCount = 0;
		CDADataSource.database.beginTransaction();
		try {
			for (int i = 0; i < companyList.size(); i++) {
				if (deleteCompany(companyList.get(i).CPID))
					deletedCount++;
			}
			CDADataSource.database.setTransactionSuccessful();
		} finally {
			CDADataSource.database.endTransaction();
		}
		return deletedCount;
	}

	public static List<Company> getAllCompany() {
		List<Company> companies = new ArrayList<>();
		
		if (CDADataSource.database == null)
			return companies;

		try(Cursor cursor = CDADataSource.database.query("Company",
				CompanyTable.ALL_COLUMNS, null, null, null, null, null)) {

			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// never runs and the list stays empty.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Company company = CompanyTable.cursorToCompany(cursor);
				companies.add(company);
				cursor.moveToNext();
			}
		}
		return companies;
	}

	public static List<Company> getAllCompanyWithFaqEnabled() {
		List<Company> companies = new ArrayList<>();

		if (CDADataSource.database == null)
			return companies;

		// Same row-by-row read as getAllCompany, but limited to rows whose enableFaq column equals
		// 1.
		try(Cursor cursor = CDADataSource.database.query("Company",
				CompanyTable.ALL_COLUMNS, "enableFaq=1" , null, null, null, null)) {

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Company company = CompanyTable.cursorToCompany(cursor);
				companies.add(company);
				cursor.moveToNext();
			}
		}
		return companies;
	}

	public static Company getCompanyById(String cpid) {
		if (CDADataSource.database == null)
			return null;

		Company company = null;

		try( Cursor cursor = CDADataSource.database.query("Company",
				CompanyTable.ALL_COLUMNS, "CPID=?",
				new String[] { cpid }, null, null, null)) {

			// If several rows share the CPID only the first one is mapped; with no row the method
			// returns null.
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				company = CompanyTable.cursorToCompany(cursor);
			}
		}
		return company;
	}

	public static boolean insertCompany(Company newCompany) {
		if (newCompany == null || CDADataSource.database == null)
			return false;

		boolean isInserted = false;
		// The pattern and LocaleManager.locale set how dates are stored as text; updateCompany
		// uses the same pattern, so both paths write dates in one form.
		SimpleDateFormat dateDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

		ContentValues cv = new ContentValues();

		// Create data row
		cv.put("CPID", newCompany.CPID);
		cv.put("companyName", newCompany.companyName);
		cv.put("status", newCompany.status);
		cv.put("syncID", newCompany.syncID);
		cv.put("rootFID", newCompany.rootFolderId);
		cv.put("enableFaq", newCompany.enableFAQ);
		cv.put("enableDiscussionMessagesMod", newCompany.enableDiscussionMessagesMod);
		cv.put("isNewFeed", newCompany.isNewFeed);

		// Null dates are stored as SQL NULL rather than being left out of the row.
		if(newCompany.lastSyncDate != null)
			cv.put("lastSyncDate", dateDateFormat.format(newCompany.lastSyncDate));
		else
			cv.putNull("lastSyncDate");
		if(newCompany.creationDate != null)
			cv.put("creationDate", dateDateFormat.format(newCompany.creationDate));
		else
			cv.putNull("creationDate");
		if(newCompany.modifiedDate != null)
			cv.put("modifiedDate", dateDateFormat.format(newCompany.modifiedDate));
		else
			cv.putNull("modifiedDate");

		if(newCompany.RootCapabilities != null) {
			// Root capabilities go into a single text column, while the Capabilities list below is
			// stored as separate rows by CapabilityDataSource.
			cv.put("capabilities", Capability.convertToString(newCompany.RootCapabilities));
		}
		else
			cv.putNull("capabilities");

		if(newCompany.Categories != null) {
			// Categories are kept as one text column with ";" between the entries.
			cv.put("categories", StringUtils.join(newCompany.Categories, ";"));
		}
		else
			cv.putNull("categories");

		// A failed insert, such as a constraint violation, returns DB_ERROR and leaves isInserted
		// false.
		long insertID = CDADataSource.database.insert("Company", null, cv);
		if (insertID != DB_ERROR) {
			isInserted = true;
		}

		// Dependent rows are written only after the company row exists; a failed insert writes
		// none of them.
		if (isInserted) {
			// insert dependent Attachment Folders
			if (newCompany.AttachmentFolders != null && newCompany.AttachmentFolders.size() > 0) {
				AttachmentFolderDataSource.insertOrUpdateAttachmentFolderList(newCompany.AttachmentFolders);
			}
			// insert dependent Attachments
			if (newCompany.Attachments != null && newCompany.Attachments.size() > 0) {
				AttachmentDataSource.insertOrUpdateAttachmentList(newCompany.Attachments, true);
			}
			// insert dependent Capabilities
			{
				// Existing capability rows for this CPID are cleared even when the new list is
				// null or empty, so an insert always leaves exactly the company's current
				// capabilities.
				CapabilityDataSource.deleteCapabilityByCpid(newCompany.CPID);
				if (newCompany.Capabilities != null && newCompany.Capabilities.size() > 0) {
					CapabilityDataSource.insertCapabilityList(newCompany.Capabilities);
				}
			}
		}

		return isInserted;
	}

	/**
	 * Counts the companies whose row was inserted; all inserts share one transaction and are
	 * rolled back together if an exception escapes the loop.
	 */
	public static int insertCompanyList(List<Company> companyList) {
		if (companyList == null || companyList.size() == 0 || CDADataSource.database == null) return 0;
		int insertedCount = 0;
		CDADataSource.database.beginTransaction();
		try {
			for (int i = 0; i < companyList.size(); i++) {
				if (insertCompany(companyList.get(i)))
					insertedCount++;
			}
			CDADataSource.database.setTransactionSuccessful();
		} finally {
			CDADataSource.database.endTransaction();
		}
		return insertedCount;
	}
    
    /**
     * Chooses update or insert by whether a row with this CPID already exists, so a repeated sync
     * of the same company does not try to insert its CPID twice.
     */
    public static boolean insertOrUpdateCompany(Company company) {
        if (company == null || CDADataSource.database == null) return false;
        
        int rowCount;
		try(Cursor dataCursor = CDADataSource.database.query("Company",
				CompanyTable.ALL_COLUMNS,
				"CPID=?", new String[] { String.valueOf(company.CPID) }, null, null, null)) {
			// Only the row count is used; the cursor is closed by try-with-resources before either
			// write starts.
			rowCount = dataCursor.getCount();
		}

        if (rowCount > 0) {
            return updateCompany(company);
        } else {
            return insertCompany(company);
        }
    }

	/**
	 * The returned count includes both updated and newly inserted companies.
	 */
	public static int insertOrUpdateCompanyList(List<Company> companyList) {
		if (companyList == null || companyList.size() == 0 || CDADataSource.database == null) return 0;
		int insertedCount = 0;
		CDADataSource.database.beginTransaction();
		try {
			for (int i = 0; i < companyList.size(); i++) {
				if (insertOrUpdateCompany(companyList.get(i)))
					insertedCount++;
			}
			CDADataSource.database.setTransactionSuccessful();
		} finally {
			CDADataSource.database.endTransaction();
		}
		return insertedCount;
	}


	public static boolean updateCompany(Company company) {
		// The formatter is built before the null checks, but it is used only once they pass.
		SimpleDateFormat dateDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);

		if (company == null || CDADataSource.database == null)
			return false;

		boolean isUpdated = false;

		// CPID is left out of the row because it is the key in the WHERE clause and stays
		// unchanged.
		ContentValues cv = new ContentValues();

		// Create data row
		cv.put("companyName", company.companyName);
		cv.put("status", company.status);
		cv.put("syncID", company.syncID);
		cv.put("rootFID", company.rootFolderId);
		cv.put("enableFaq", company.enableFAQ);
		cv.put("enableDiscussionMessagesMod", company.enableDiscussionMessagesMod);
		cv.put("isNewFeed", company.isNewFeed);

		if(company.lastSyncDate != null)
			cv.put("lastSyncDate", dateDateFormat.format(company.lastSyncDate));
		else
			cv.putNull("lastSyncDate");
		if(company.creationDate != null)
			cv.put("creationDate", dateDateFormat.format(company.creationDate));
		else
			cv.putNull("creationDate");
		if(company.modifiedDate != null)
			cv.put("modifiedDate", dateDateFormat.format(company.modifiedDate));
		else
			cv.putNull("modifiedDate");

		if(company.RootCapabilities != null) {
			cv.put("capabilities", Capability.convertToString(company.RootCapabilities));
		}
		else
			cv.putNull("capabilities");

		if(company.Categories != null) {
			cv.put("categories", StringUtils.join(company.Categories, ";"));
		}
		else
            cv.putNull("categories");

		// update returns the number of matched rows; 0 means no company has this CPID, so nothing
		// dependent is written.
		int updatedRow = CDADataSource.database.update("Company", cv,
				"CPID=?",
				new String[] { String.valueOf(company.CPID) });
		if (updatedRow != 0) {
			isUpdated = true;
		}

		if (isUpdated) {
			// insert dependent Attachment Folders
			if (company.AttachmentFolders != null && company.AttachmentFolders.size() > 0) {
				AttachmentFolderDataSource.insertOrUpdateAttachmentFolderList(company.AttachmentFolders);
			}
			// insert dependent Attachments
			if (company.Attachments != null && company.Attachments.size() > 0) {
				AttachmentDataSource.insertOrUpdateAttachmentList(company.Attachments, true);
			}
			// insert dependent Capabilities
			if (company.Capabilities != null && company.Capabilities.size() > 0) {
				// Unlike insertCompany, a null or empty Capabilities list leaves the stored
				// capability rows in place; they are replaced only when a non-empty list arrives.
				CapabilityDataSource.deleteCapabilityByCpid(company.CPID);
				CapabilityDataSource.insertCapabilityList(company.Capabilities);
			}
		}

		return isUpdated;
	}

	/**
	 * Counts only companies whose row already existed; unknown CPIDs are skipped, not inserted.
	 */
	public static int updateCompanyList(List<Company> companyList) {
		if (companyList == null || companyList.size() == 0 || CDADataSource.database == null) return 0;
		int updatedCount = 0;
		CDADataSource.database.beginTransaction();
		try {
			for (int i = 0; i < companyList.size(); i++) {
				if (updateCompany(companyList.get(i)))
					updatedCount++;
			}
			CDADataSource.database.setTransactionSuccessful();
		} finally {
			CDADataSource.database.endTransaction();
		}
		return updatedCount;
	}


}
