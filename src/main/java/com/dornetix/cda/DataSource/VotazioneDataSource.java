package com.dornetix.cda.DataSource;

import android.content.ContentValues;
import android.text.TextUtils;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.Votazione;
import com.dornetix.cda.Tables.VotazioneTable;
import com.dornetix.cda.Utils.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.Cursor;

/**
 * Static access to the "Votazione" table through the shared CDADataSource.database. Every method
 * checks that handle for null first and then returns an empty list, null, false or 0 without
 * touching the database.
 */
public class VotazioneDataSource {
	
	private static final int DB_ERROR = -1;
	
	/**
	 * Return the list of all votazioni saved into db
	 * @return List<Votazione> list of Votazione Model data
	 */
	public static List<Votazione> getAllVotazioni() {
		List<Votazione> votazioniList = new ArrayList<>();
		if(CDADataSource.database == null) {
			return votazioniList;
		}
		Cursor cursor = CDADataSource.database.query("Votazione", VotazioneTable.ALL_COLUMNS, null, null, null, null, null);
		try{
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Votazione votazione = VotazioneTable.cursorToVotazione(cursor);
				votazioniList.add(votazione);
				cursor.moveToNext();
			}
		}
		finally{
			if(cursor != null) cursor.close();
		}
		
		return votazioniList;
	}
	
	/**
	 * Return votazione with corresponding poll id
	 * @return Votazione model data or null if not found
	 */
	public static Votazione getVotazione(String pollId) {
		Votazione votazione = null;
		if(CDADataSource.database == null) {
			return votazione;
		}
		// Only the first matching row is read; if several rows share a POLLID the others are
		// ignored.
		Cursor cursor = CDADataSource.database.query("Votazione", VotazioneTable.ALL_COLUMNS, "POLLID=?", new String[] {String.valueOf(pollId)}, null, null, null);
		try{
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				votazione = VotazioneTable.cursorToVotazione(cursor);
			}
		}
		finally{
			if(cursor != null) cursor.close();
		}
		
		return votazione;
	}
	
	/**
	 * Return the list of all votazioni of a meeting point, ordered by sort number
	 * @param mpid meeting point ID
	 * @return List<Votazione> list of Votazione Model data
	 */
	public static List<Votazione> getVotazioniMeetingPoint(String mpid) {
		List<Votazione> votazioniList = new ArrayList<Votazione>();
		if(CDADataSource.database == null) {
			return votazioniList;
		}
		Cursor cursor = CDADataSource.database.query("Votazione", VotazioneTable.ALL_COLUMNS, "MPID=?", new String[]{mpid}, null, null, "SORTNUM ASC");
		try{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Votazione votazione = VotazioneTable.cursorToVotazione(cursor);
				votazioniList.add(votazione);
				cursor.moveToNext();
			}
		}
		finally{
			if(cursor != null) cursor.close();
		}
		
		return votazioniList;
	}	
	
	/**
	 * POLLID is the key here: its row count decides between update and insert. The cursor is
	 * closed before either write starts.
	 */
	public static boolean insertOrUpdateVotazione(Votazione votazione) {
		
		if(votazione == null || CDADataSource.database == null)
			return false;
		
		// Check if already exist in db
		Cursor cursor = CDADataSource.database.query("Votazione", VotazioneTable.ALL_COLUMNS, "POLLID=?", new String[] {String.valueOf(votazione.pollId)}, null, null, null);

		int count;
		try{
			count = cursor.getCount();
		}
		finally{
			if(cursor != null) cursor.close();
		}
		
		if(count > 0){
			return VotazioneDataSource.updateVotazione(votazione);
		}
		else{
			return VotazioneDataSource.insertVotazione(votazione);
		}
	}
	
	public static int insertOrUpdateVotazioneList(List<Votazione> votazioneList) {
		
		if(votazioneList == null || votazioneList.size() == 0 || CDADataSource.database == null)
			return 0;
		
		int insertedCount = 0;
		
		// One transaction covers the whole list. An exception from any item skips
		// setTransactionSuccessful, so endTransaction rolls back every write made in this call.
		// Items that only return false do not stop the rest.
		CDADataSource.database.beginTransaction();

		try {
			for(int i = 0; i < votazioneList.size(); i++){
				if(VotazioneDataSource.insertOrUpdateVotazione(votazioneList.get(i))){
					insertedCount +=1;
				}
			}
			  
			CDADataSource.database.setTransactionSuccessful();
		}
		finally {
			CDADataSource.database.endTransaction();
		}
		
		// This counts items written successfully, whether they were inserted or updated.
		return insertedCount;
	}	
	
	/**
	 * Insert a new Votazione into DB
	 * @param votazione Votazione data model
	 * @return boolean true if inserted successfully else false
	 */
	public static boolean insertVotazione(Votazione votazione) {
		
		// The pattern matches updateVotazione, so both paths store dates in the same text form.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
			
		if(votazione == null || CDADataSource.database == null)
			return false;
		
	    ContentValues values = new ContentValues();
	    values.put("POLLID", votazione.pollId);  
	    values.put("MID", votazione.mid);  
	    values.put("MPID", votazione.mpid); 
	    values.put("TITOLO", votazione.titolo);
	    values.put("DESCRIZIONE", votazione.descrizione);
	    values.put("TIPOLOGIA", votazione.tipologia);
	    values.put("CHECKBOX", votazione.checkbox);
        values.put("MULTIPLEITEMMINNUM", votazione.multipleItemMinNum);
        values.put("MULTIPLEITEMMAXNUM", votazione.multipleItemMaxNum);
	    values.put("STATUS", votazione.status);
	    values.put("SORTNUM", votazione.sortNum);
	    String risposteUtente = StringUtils.join(votazione.risposteUtente, ";");
	    values.put("RISPOSTEUTENTE", risposteUtente);
	    values.put("ISNEWFEED", votazione.isNewFeed);
        
        if(votazione.createdOn != null) {
            String dataString = sdf.format(votazione.createdOn);
            values.put("CREATEDON", dataString);
        }
        else{
            values.putNull("CREATEDON");
        }
        
        if(votazione.openedOn != null) {
            String dataString = sdf.format(votazione.openedOn);
            values.put("OPENEDON", dataString);
        }
        else{
            values.putNull("OPENEDON");
        }
	    
        // insert returns the new row id, or -1 (DB_ERROR) on failure.
        long insertId = CDADataSource.database.insert("Votazione", null, values);
        if(insertId != DB_ERROR){
        	// Replace all the risposte for this poll
    		VotazioneRispostaDataSource.deleteRisposteByVotazione(votazione.pollId);
        	
			// Answers are written only after the poll row is. The delete above has no PID filter,
			// so it also removes users' votes, and they come back only from voteList. Each list
			// runs in its own transaction, nested inside the caller's when one is open. A null or
			// empty list writes nothing, which leaves the poll with no rows of that kind.
			VotazioneRispostaDataSource.insertOrUpdateVotazioneRispostaList(votazione.rispostePossibili);
			VotazioneRispostaDataSource.insertOrUpdateVotazioneRispostaList(votazione.voteList);
        	return true;
        }

		return false;
	}
	

	public static int insertVotazioneList(List<Votazione> votazioneList) {
	    
		if(votazioneList == null || votazioneList.size() == 0 || CDADataSource.database == null)
			return 0;
		
		int insertedCount = 0;
		
		// This has the same rollback-on-exception transaction as insertOrUpdateVotazioneList, but
		// every item goes through insert.
		CDADataSource.database.beginTransaction();

	    try {
	    	for(int i = 0; i < votazioneList.size(); i++){
	    		if(VotazioneDataSource.insertVotazione(votazioneList.get(i))){
	    			insertedCount +=1;
	    		}
	    	}
	      
	        CDADataSource.database.setTransactionSuccessful();
	    }
	    finally {
	    	CDADataSource.database.endTransaction();
	    }
		
		return insertedCount;
	}
	
	public static boolean updateVotazione(Votazione votazione) {
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", LocaleManager.locale);
			
		if(votazione == null || CDADataSource.database == null)
			return false;
		
		// POLLID is not among the values because it is the WHERE key, so an update never changes
		// it.
		ContentValues values = new ContentValues();
	    values.put("MID", votazione.mid);  
	    values.put("MPID", votazione.mpid); 
	    values.put("TITOLO", votazione.titolo);
	    values.put("DESCRIZIONE", votazione.descrizione);
	    values.put("TIPOLOGIA", votazione.tipologia);
	    values.put("CHECKBOX", votazione.checkbox);
        values.put("MULTIPLEITEMMINNUM", votazione.multipleItemMinNum);
        values.put("MULTIPLEITEMMAXNUM", votazione.multipleItemMaxNum);
	    values.put("STATUS", votazione.status);
	    values.put("SORTNUM", votazione.sortNum);
	    String risposteUtente = StringUtils.join(votazione.risposteUtente, ";");
	    values.put("RISPOSTEUTENTE", risposteUtente);
        values.put("ISNEWFEED", votazione.isNewFeed);

		if(votazione.createdOn != null) {
            String dataString = sdf.format(votazione.createdOn);
            values.put("CREATEDON", dataString);
        }
        else{
            // putNull clears a date stored earlier when the model has none, instead of keeping the
            // old value.
            values.putNull("CREATEDON");
        }
        
        if(votazione.openedOn != null) {
            String dataString = sdf.format(votazione.openedOn);
            values.put("OPENEDON", dataString);
        }
        else{
            values.putNull("OPENEDON");
        }

		// update returns the number of rows changed. A result of 0 means no row has this POLLID,
		// and then the stored answers are left as they were.
		int updatedId = CDADataSource.database.update("Votazione", values, "POLLID=?", new String[]{String.valueOf(votazione.pollId)});
		if(updatedId != 0){
			// Replace all the risposte for this poll
    		VotazioneRispostaDataSource.deleteRisposteByVotazione(votazione.pollId);	
    		
			VotazioneRispostaDataSource.insertOrUpdateVotazioneRispostaList(votazione.rispostePossibili);
			VotazioneRispostaDataSource.insertOrUpdateVotazioneRispostaList(votazione.voteList);
			return true;
		}
    	
		return false;
	}
	
	public static int updateVotazioneList(List<Votazione> votazioneList) {
	    
		if(votazioneList == null || votazioneList.size() == 0 || CDADataSource.database == null)
			return 0;
		
		int updatedCount = 0;
    	// There is no transaction here, so each update commits on its own and a failure midway
    	// keeps the earlier ones.
    	for(int i = 0; i < votazioneList.size(); i++){
    		if(VotazioneDataSource.updateVotazione(votazioneList.get(i))){
    			updatedCount +=1;
    		}
    	}
      
        return updatedCount;
	}

	
	/**
	 * Delete all Votazioni saved into local DB, including risposte
	 * @return boolean true if removed successfully else false
	 */
	public static boolean deleteAllVotazioni() {
		if(CDADataSource.database == null) {
			return false;
		}
		
		// First delete all risposte
		VotazioneRispostaDataSource.deleteAllVotazioneRisposte();
		
		// Then delete all votazioni
		CDADataSource.database.delete("Votazione", null, new String[]{});
		
		// Returns true whenever the database is open, whatever number of rows was deleted.
		return true;
	}
	
	/**
	 * Delete all Votazioni saved into local DB with the specific meeting point id
	 * @param mpid meeting point ID
	 * @return boolean true if removed successfully else false
	 */
	public static boolean deleteVotazioniMeetingPoint(String mpid) {
		if(CDADataSource.database == null) {
			return false;
		}
		// Delete all votazioni for this mp
		CDADataSource.database.delete("Votazione", "MPID=?", new String[]{mpid});
		
		return true;
	}
	
	/**
	 * Delete all Votazioni saved into local DB with the specific meeting point id not in this votazioni list
	 * @param mpid meeting point ID
	 * @return boolean true if removed successfully else false
	 */
	public static boolean deleteVotazioniMeetingPointNotInList(String mpid, List<Votazione> votazioneList) {
		if(CDADataSource.database == null) {
			return false;
		}
		
		// whereArgs[0] is mpid and the poll ids follow at 1..n, so the clause needs n+1
		// placeholders. Example: polls "a" and "b" give "MPID=? AND POLLID NOT IN (?,?)" with args
		// {mpid, "a", "b"}.
		String[] whereArgs = new String[votazioneList.size() + 1];
		whereArgs[0] = mpid;
		for(int i = 0; i < votazioneList.size(); i++){
			whereArgs[i+1] = votazioneList.get(i).pollId;
		}
		
		// Create placeholders for the IN-operator
		String placeholders = TextUtils.join(",", Collections.nCopies(votazioneList.size(), "?"));
		
		// Delete all votazioni for this mp not in this active votazione list
		CDADataSource.database.delete("Votazione", "MPID=? AND POLLID NOT IN (" + placeholders + ")", whereArgs);
		
		return true;
	}
}
