/*
 * Turns JSON folder trees into linked AttachmentFolder objects and decides whether an attachment
 * upload is allowed in a given folder. While parsing, a folder without its own "Capabilities"
 * array takes the list handed down from its parent, or else the stored list for its company. The
 * upload check walks outward until something decides: first the folder's own capabilities, then
 * its meeting's company, then its parent folders, and finally its company. Equality and hashing
 * use the uppercased fid alone.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.DataSource.AttachmentFolderDataSource;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Utils.CapabilityChecks;
import com.dornetix.cda.Utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentFolder {
	public String	cpid;
	public String	fid;
	public String	parentId;
	public AttachmentFolder parent;
			
	public int		folderType;
	public Date	lastSyncDate;
	public String	syncID;
	public String	name;
	public String   descr;
	
	public String	MID;
	public String	MPID;	
	public boolean	isMediaDir;
	public boolean  isNewFeed;
	public boolean  isFavouritesRoot;
	public boolean  isDownloadsRoot;
	
	public List<Capability> capabilities;

	public List<Attachment> attachments	= new ArrayList<Attachment>();
	public List<AttachmentFolder> attachmentFolders = new ArrayList<AttachmentFolder>();
	
	public static List<AttachmentFolder> fromJSON(JSONArray jsonArray, List<Capability> inheritCapabilities) {
		// A null array gives null and an empty array gives an empty list.
		if (jsonArray == null) return null;
		
		List<AttachmentFolder> folders = new ArrayList<AttachmentFolder>();
		try {
			if (jsonArray.length() > 0) {
				for (int i=0; i < jsonArray.length(); i++) {
					// Every element gets the same inherited capabilities; entries that parse to
					// null, such as those without a FID, are dropped.
					AttachmentFolder folder = AttachmentFolder.fromJSON(jsonArray.getJSONObject(i), inheritCapabilities);
					if (folder != null)
					  folders.add(folder);
				}
			}
			return folders;
		} catch (Exception e) {
			Log.e("CDALOG","Error deserializing attchment folder list");
		}
		return null;		
	}
	
	/**
	 * Each element has its own try, unlike fromJSON(JSONArray), so a bad entry only skips itself
	 * and the result is never null.
	 */
	public static List<AttachmentFolder> getDeleted(JSONArray jsonArray) {
		List<AttachmentFolder> deleted = new ArrayList<AttachmentFolder>();
		if (jsonArray != null) {
			for (int i=0; i < jsonArray.length(); i++) {
				try {

					AttachmentFolder attf = AttachmentFolder.fromJSON(jsonArray.getJSONObject(i), null);
					if (attf != null)
						deleted.add(attf);
				} catch (Exception e) {
					Log.e("CDALOG","Error parsing deleted AttachmentFolder");
				}				
			}
		}
		return deleted;
	}

	public static AttachmentFolder fromJSON(JSONObject jsonObject, List<Capability> inheritCapabilities) {
		if (jsonObject == null) return null;
		
		AttachmentFolder folder = new AttachmentFolder();
		try {
			// LastSyncDate must match this pattern exactly; any other form leaves lastSyncDate
			// null.
			SimpleDateFormat sdf	= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ITALY);

			try { folder.cpid		= jsonObject.getString("CPID").toUpperCase(); }         catch (Exception e) { folder.cpid=null; }
			// FID is the only required field: if it is missing, the outer catch returns null for
			// the whole folder.
			folder.fid						= jsonObject.getString("FID").toUpperCase();

			try { folder.parentId		= jsonObject.getString("ParentFID").toUpperCase(); } catch (Exception e) { folder.parentId=null; }
			// folderType defaults to 1 when absent or not an int.
			try {  folder.folderType	= jsonObject.getInt("FolderType"); }                  catch (Exception e) { folder.folderType=1; }

			try { folder.lastSyncDate	= sdf.parse(jsonObject.getString("LastSyncDate")); }  catch (Exception e) { folder.lastSyncDate=null; }
			try {  folder.name			= jsonObject.getString("Name"); }                     catch (Exception e) { folder.name=""; }
			try { folder.descr			= jsonObject.getString("Description"); }              catch (Exception e) { folder.descr=""; }

		} catch (Exception e) {
			Log.e("CDALOG","Error deserializing attachment folder");
			return null;
		}	
			// Reads after the outer try can no longer reject the folder; syncID stays null if
			// absent.
			try { folder.syncID			= jsonObject.getString("SyncID"); } catch (Exception e) { }

			try {  folder.MID			= jsonObject.getString("MID").toUpperCase(); }        catch (Exception e) { folder.MID=null; }
			try {  folder.MPID			= jsonObject.getString("MPID").toUpperCase(); }       catch (Exception e) { folder.MPID=null; }

			try { folder.isMediaDir		= jsonObject.getBoolean("MediaDir"); }                catch (Exception e)     { folder.isMediaDir=false; }
			try { folder.isNewFeed  	= jsonObject.getBoolean("IsNewFeed"); }               catch (Exception e)    { folder.isNewFeed=false; }

			// Capability precedence is this folder's own "Capabilities" array (tagged with its
			// cpid), then the inherited list, then the company's stored list, then null.
			try {
				if (jsonObject.has("Capabilities"))
					folder.capabilities = Capability.fromJSON(jsonObject.getJSONArray("Capabilities"),null, folder.cpid);
                else folder.capabilities = inheritCapabilities != null ? inheritCapabilities :
                        (folder.cpid != null ? CapabilityDataSource.getCapabilityByCpid(folder.cpid) : null);
			} catch (Exception e) { Log.e("CDALOG","Error deserializing capabilities of attachment folder " + e.getMessage()); }
		try {
			// Children under "AttachmentFolders" inherit this folder's capabilities when it has
			// any, while children under the singular "AttachmentFolder" key get only the list this
			// folder was given.
			if (jsonObject.has("AttachmentFolders")) {
				folder.attachmentFolders = fromJSON(jsonObject.getJSONArray("AttachmentFolders"),
						folder.capabilities != null ? folder.capabilities : inheritCapabilities);
			}
			else {
				if (jsonObject.has("AttachmentFolder")) {
					folder.attachmentFolders = fromJSON(jsonObject.getJSONArray("AttachmentFolder"),inheritCapabilities);
				} else {
					// This replaces the empty list set at construction, so callers must expect
					// null for a folder sent without subfolders.
					folder.attachmentFolders = null;
				}
			}
		} catch (Exception e) { 
			Log.e("CDALOG","Error deserializing attachment subfolder on AttachmentFolders " + e.getMessage());
		}
		
		try {
			// Like attachmentFolders, this is null rather than empty when the key is absent.
			if (jsonObject.has("Attachments"))
				folder.attachments = Attachment.fromJSON(jsonObject.getJSONArray("Attachments"));
			else folder.attachments = null;
		} catch (Exception e) {
			Log.e("CDALOG","Error deserializing attachments of folder"); }
			
		return folder;
	}
	
	public boolean checkCapabilityCanUploadAttachement(boolean simpleAttachement) {

		// A non-empty own list decides at once, so this branch ends the recursion for folders
		// parsed with inherited capabilities.
		if (capabilities != null && capabilities.size() > 0)
       		return CapabilityChecks.isAttachmentUploadAllowed(capabilities, simpleAttachement);

    	// location is by MID
    	if (StringUtils.isValid(this.MID)) {
			// A folder placed by meeting may have no cpid; the meeting supplies it, and an unknown
			// meeting denies the upload.
			if (!StringUtils.isValid(this.cpid)) {
				// getting by meeting
				Meeting meeting = MeetingDataSource.getMeetingById(this.MID);
				if (meeting == null)
					return false;
				// Stores the resolved cpid on this object, so later calls skip the meeting lookup.
				this.cpid = meeting.cpid;
			}

			Company company = CompanyDataSource.getCompanyById(this.cpid);
			return CapabilityChecks.isAttachmentUploadAllowed(company.Capabilities, simpleAttachement);
		}

    	if (StringUtils.isValid(this.parentId)) {
    		AttachmentFolder folderParent = AttachmentFolderDataSource.getAttachmentFolderById(parentId);
    		if (folderParent != null) {
    			// Each ancestor repeats the same checks, so the nearest ancestor with capabilities
    			// or a MID decides.
    			return folderParent.checkCapabilityCanUploadAttachement(simpleAttachement);
    		}else
    		{
    			// parent not found, try with company
    			Company company = CompanyDataSource.getCompanyById(this.cpid);
    			return CapabilityChecks.isAttachmentUploadAllowed(company.Capabilities, simpleAttachement);
    		}
    	}else
		{
			Company company = CompanyDataSource.getCompanyById(this.cpid);
			return CapabilityChecks.isAttachmentUploadAllowed(company.Capabilities, simpleAttachement);
		}
    	
	}
	
	@Override
    public boolean equals(Object o) {
		// A folder also equals a Company whose rootFolderId matches its fid.
		if (o instanceof Company)
           return this.fid.equals(((Company)o).rootFolderId);
		if (o instanceof AttachmentFolder)
	           return this.fid.equals(((AttachmentFolder)o).fid);
	           
	   return super.equals(o);
	}
	
	@Override
	public int hashCode() {
	   // Uses the fid hash to match equals; a folder with no fid falls back to identity hashing.
	   if (this.fid != null)
		   return this.fid.hashCode();
		return super.hashCode();
	}

}
