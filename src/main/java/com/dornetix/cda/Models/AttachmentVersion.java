/*
 * Builds attachment-version records from sync JSON, decodes any Base64 content in it and writes
 * the bytes through LocalFileManager under the version id. Which JSON keys become avid and toAtid
 * depends on the server version check: HATID/ATID from 3.0.0 on, ATID/OriginalATID before. The
 * static b64Content is shared by every parse and holds the encoded text only until it is decoded
 * and written. Later, isUpdated compares sync and modification times, and resolveErrorStatus
 * deletes or marks versions according to their status and content.
 */
package com.dornetix.cda.Models;

import android.util.Base64;
import android.util.Log;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentVersionDataSource;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AttachmentVersion {
	public String	avid;
	public String  	toAtid;
	public String	author;
	
	public Date 	creationDate;
	public Date 	modifiedDate;
	public Date 	lastSyncDate;
	
	public String	name;
	public String	originalFileName;
	public String	note;
	public String	syncId;
	
	public byte[]	dataContent;
	public boolean  isNewFeed;
	public boolean	isSync;
    public boolean  onlyLocal;
	public int		status;

	public String hatid;
	public Date hCreationDate;
	public boolean hPersonalVersion;
	
	private static String b64Content;
	
	/**
	 * Always reads the older ATID/OriginalATID keys, whatever the server version; if either is
	 * missing the result is null.
	 */
	public static AttachmentVersion deletedFromJSON(JSONObject jsonObject) {
		try {
			if (jsonObject == null) return null;
			AttachmentVersion version = new AttachmentVersion();		
			version.toAtid = jsonObject.getString("OriginalATID").toUpperCase();
			version.avid = jsonObject.getString("ATID").toUpperCase();
				
			return version;
		} catch (Exception e) {
			return null;
		}
	}


	/**
	 * Same contract as the folder list parser: null for a null array or any element that is not an
	 * object, and entries parsing to null are skipped.
	 */
	public static List<AttachmentVersion> fromJSON(JSONArray jsonArray) {
		if (jsonArray == null) return null;
		
		List<AttachmentVersion> versions = new ArrayList<AttachmentVersion>();
		try {
			if (jsonArray.length() > 0) {
				for (int i=0; i < jsonArray.length(); i++) {
					AttachmentVersion version = AttachmentVersion.fromJSON(jsonArray.getJSONObject(i));
					if (version != null)
					  versions.add(version);
				}
			}
			return versions;
		} catch (Exception e) {
			Log.e("CDALOG","Error deserializing attachment version list");
		}
		return null;		
	}
	
	public static List<AttachmentVersion> getDeleted(JSONArray jsonArray) {
		List<AttachmentVersion> deleted = new ArrayList<AttachmentVersion>();
		if (jsonArray != null) {
			for (int i=0; i < jsonArray.length(); i++) {
				try {
					AttachmentVersion version = AttachmentVersion.deletedFromJSON(jsonArray.getJSONObject(i));
					if (version != null)
						deleted.add(version);
				} catch (Exception e) {
					Log.e("CDALOG","Error parsing deleted attachmentVersions");
				}				
			}
		}
		return deleted;
	}

	/**
	 * Writes one version's content to local storage and returns whether the write succeeded. It is
	 * false for null input, missing or undecodable content, or running out of memory. If the app
	 * state holds a current version, that object is changed in place; otherwise a new object is
	 * filled and then discarded.
	 */
	public static boolean saveDataContent(JSONObject jsonObject)
	{
		boolean returnValue = false;
		if( jsonObject == null )
			return false;

		AttachmentVersion version = App.getInstance().state.currentVersion != null ?
				App.getInstance().state.currentVersion
				: new AttachmentVersion();
		try
		{
			version.avid = jsonObject.getString("HATID").toUpperCase();
		} catch (Exception e)
		{
			// With no HATID the content is still written, under an empty id.
			version.avid = "";
		}
		try
		{
			b64Content = jsonObject.getString("B64Content");

			version.dataContent = Base64.decode(b64Content, Base64.DEFAULT);
			boolean saved = LocalFileManager.writeVersion(version.avid, version.dataContent);
			version.lastSyncDate = new java.util.Date();
			// Only reached after decoding and the write call; on failure the encoded text stays in
			// the static field until the next parse replaces it.
			b64Content = null;
			returnValue = saved;
		}catch(Exception e ){
			version.dataContent = null;
		}catch(OutOfMemoryError er)
		{
			er.printStackTrace();
			Log.e("CDALOG", "OUT OF MEMORY ERROR!!!");
		}
		return returnValue;
	}
	
	
	
	public static AttachmentVersion fromJSON(JSONObject jsonObject) {
		if (jsonObject == null) return null;
		
		AttachmentVersion version = new AttachmentVersion();
		
		try {
			// sync to true for feed already
			version.isSync			= true;	
			
			// modification for cda server 3.0.0
			if( ServerVersionChecker.isVersionSupported("3.0.0"))
			{
				try { version.avid		= jsonObject.getString("HATID").toUpperCase(); } catch (Exception e) { version.avid = ""; }
				try { version.toAtid	= jsonObject.getString("ATID").toUpperCase(); } catch (Exception e) { version.toAtid = ""; }
			}else
			{
				try { version.avid		= jsonObject.getString("ATID").toUpperCase(); }   catch (Exception e) { version.avid = ""; }
				try { version.toAtid	= jsonObject.getString("OriginalATID").toUpperCase(); } catch (Exception e) { version.toAtid = ""; }
			}
			try {
				version.hCreationDate = DateUtils.parseIsoDate(jsonObject.getString("HCreationDate"));
			} catch (Exception e) {
				version.hCreationDate = null;
			}

			try {
				version.hPersonalVersion = jsonObject.getBoolean("HPersonalVersion");
			} catch (Exception e) {
				// Unlike the other booleans, a missing HPersonalVersion defaults to true.
				version.hPersonalVersion = true;
			}

			try { version.note			= jsonObject.getString("Description"); } catch (Exception e) { version.note=""; }

			
			try { version.author	= jsonObject.getString("CreatorID").toUpperCase(); } catch (Exception e) { version.author=""; }
			try { version.status	= jsonObject.getInt("Status"); } catch (Exception e) { version.status=0; }
			
			try { version.creationDate	= DateUtils.parseIsoDate(jsonObject.getString("CreationDate")); } catch (Exception e)     { version.creationDate=null; }
			try { version.modifiedDate	= DateUtils.parseIsoDate(jsonObject.getString("ModifiedDate")); } catch (Exception e)     { version.modifiedDate=null; }
			
			try { version.name			= jsonObject.getString("Name"); } catch (Exception e) { version.name=""; }
			try { version.originalFileName= jsonObject.getString("OriginalFileName"); } catch (Exception e) { version.originalFileName=""; }

			try { version.isNewFeed		= jsonObject.getBoolean("IsNewFeed"); } catch (Exception e)    { version.isNewFeed=false; }

			// The write result is ignored here. lastSyncDate is set whenever decoding and the
			// write call finish without throwing, so a version without B64Content keeps a null
			// lastSyncDate.
			try {
				b64Content = jsonObject.getString("B64Content");
				version.dataContent = Base64.decode(b64Content, Base64.DEFAULT);

				LocalFileManager.writeVersion(version.avid, version.dataContent);
				version.lastSyncDate    = new java.util.Date();
				b64Content = null;
			}catch(Exception e ){ version.dataContent = null; }
			catch(OutOfMemoryError er)
			{
				er.printStackTrace();
				Log.e("CDALOG", "OUT OF MEMORY ERROR!!!");
			}

		} catch (Exception e) {
			Log.e("CDALOG","Error deserializing attachment version");
			return null;
		}	
		return version;
	}
	
	/**
	 * True when lastSyncDate plus one second is after modifiedDate, or when a synced version has
	 * no modifiedDate; never-synced versions give false. Example: synced 10:00:00 and modified
	 * 10:00:00.5 gives 10:00:01 after 10:00:00.5, so true; modified 10:00:02 gives false.
	 */
	public boolean isUpdated() {
		if (lastSyncDate != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(lastSyncDate); 
			cal.add(Calendar.SECOND, + 1); // Add a one second delay
			if (modifiedDate == null) return true;
			Calendar modified = Calendar.getInstance();
			modified.setTime(modifiedDate);
			return cal.after(modified);
		}
		return false;		
	}
	
	public void resolveErrorStatus() {
		
		// A version whose attachment is no longer stored is deleted, but the status checks below
		// still run.
		Attachment att = AttachmentDataSource.getAttachmentById(toAtid, false);
		if (att == null)
			AttachmentVersionDataSource.deleteAttachmentVersion(avid);
		
		// Status 1 with no content is marked synced and saved; status 0 with no content is deleted
		// only if already synced; any other status is deleted.
		if (status == 1) {
			if (dataContent == null || dataContent.length == 0) {
				isSync = true;
				AttachmentVersionDataSource.updateAttachmentVersion(this);
			}
		} else if (status == 0) {
			if ((dataContent == null || dataContent.length == 0) && isSync) {
				AttachmentVersionDataSource.deleteAttachmentVersion(avid);
			}
		} else {
			AttachmentVersionDataSource.deleteAttachmentVersion(avid);
		}
	}

}
