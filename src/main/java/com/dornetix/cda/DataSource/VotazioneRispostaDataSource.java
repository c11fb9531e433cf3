package com.dornetix.cda.DataSource;

import android.content.ContentValues;

import com.dornetix.cda.Models.VotazioneRisposta;
import com.dornetix.cda.Tables.VotazioneRispostaTable;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.Cursor;

/**
 * Static access to the "VotazioneRisposta" table. PID '' marks a poll's possible answers with no
 * user, and a non-empty PID marks one user's vote. When the shared database is null, methods
 * return an empty list, null, false or 0.
 */
public class VotazioneRispostaDataSource {
	
	private static final int DB_ERROR = -1;
	
	/**
	 * Return the list of all votazione risposte saved into db
	 * @return List<VotazioneRisposta> list of Votazione Risposta Model data
	 */
	public static List<VotazioneRisposta> getAllVotazioneRisposte() {
		List<VotazioneRisposta> votazioniList = new ArrayList<>();
		if(CDADataSource.database == null) {
			return votazioniList;
		}
		
		Cursor cursor = CDADataSource.database.query("VotazioneRisposta", VotazioneRispostaTable.ALL_COLUMNS, null, null, null, null, null);
		try{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				VotazioneRisposta risposta = VotazioneRispostaTable.cursorToVotazione(cursor);
				votazioniList.add(risposta);
				cursor.moveToNext();
			}
		}
		finally{
			if(cursor != null) cursor.close();
		}
		
		return votazioniList;
	}
	
	/**
	 * Return the votazione risposta with corresponding risposta id and no user
	 * @param pdid the id of risposta
	 * @return VotazioneRisposta model data or null if not found
	 */
	public static VotazioneRisposta getVotazioneRisposta(String pdid) {
		VotazioneRisposta risposta = null;
		if(CDADataSource.database == null) {
			return risposta;
		}
		
		// In SQL, PID = '' does not match a NULL PID. Rows stored with a null pid are therefore
		// returned neither here nor by the PID != '' query.
		Cursor cursor = CDADataSource.database.query("VotazioneRisposta", VotazioneRispostaTable.ALL_COLUMNS, "PDID=? AND PID= ''", new String[] {pdid}, null, null, null);
		try{
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				risposta = VotazioneRispostaTable.cursorToVotazione(cursor);
			}
		}
		finally{
			if(cursor != null) cursor.close();
		}
		
		return risposta;
	}
	
	/**
	 * Return the list of all votazione risposte with no user and corresponding votazione id (pollId)
	 * @param pollId the votazione id
	 * @return List<VotazioneRisposta> list of Votazione Risposta Model data
	 */
	public static List<VotazioneRisposta> getVotazioneRisposte(String pollId) {
		List<VotazioneRisposta> votazioniList = new ArrayList<>();
		if(CDADataSource.database == null) {
			return votazioniList;
		}
		
		Cursor cursor = CDADataSource.database.query("VotazioneRisposta", VotazioneRispostaTable.ALL_COLUMNS, "POLLID=? AND PID = ''", new String[] {pollId}, null, null, "SORTNUM ASC");
		try{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				VotazioneRisposta risposta = VotazioneRispostaTable.cursorToVotazione(cursor);
				votazioniList.add(risposta);
				cursor.moveToNext();
			}
		}
		finally{
			if(cursor != null) cursor.close();
		}
		
		return votazioniList;
	}
	
	/**
	 * Return the list of all votazione risposte of a user for the votazione
	 * @param pollId the votazione Id
	 * @param pid the user Id
	 * @return List<VotazioneRisposta> list of Votazione Risposta Model data
	 */
	public static List<VotazioneRisposta> getVotazioneRisposteByUtente(String pollId, String pid) {
		List<VotazioneRisposta> votazioniList = new ArrayList<>();
		if(CDADataSource.database == null) {
			return votazioniList;
		}
		
		Cursor cursor = CDADataSource.database.query("VotazioneRisposta", VotazioneRispostaTable.ALL_COLUMNS, "POLLID=? AND PID =?", new String[] {pollId, pid}, null, null, "SORTNUM ASC");
		try{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				VotazioneRisposta risposta = VotazioneRispostaTable.cursorToVotazione(cursor);
				votazioniList.add(risposta);
				cursor.moveToNext();
			}
		}
		finally{
			if(cursor != null) cursor.close();
		}
		
		return votazioniList;
	}
	
	/**
	 * Return the list of all votazione risposte sent by users with corresponding votazione id (pollId)
	 * @param pollId the votazione id
	 * @return List<VotazioneRisposta> list of Votazione Risposta Model data
	 */
	public static List<VotazioneRisposta> getVotazioneRisposteUtenti(String pollId) {
		List<VotazioneRisposta> votazioniList = new ArrayList<>();
		if(CDADataSource.database == null) {
			return votazioniList;
		}
		
		// != '' is not true for a NULL PID either, so only rows with a non-empty user id are
		// returned.
		Cursor cursor = CDADataSource.database.query("VotazioneRisposta", VotazioneRispostaTable.ALL_COLUMNS, "POLLID=? AND PID != ''", new String[] {pollId}, null, null, "SORTNUM ASC");
		try{
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				VotazioneRisposta risposta = VotazioneRispostaTable.cursorToVotazione(cursor);
				votazioniList.add(risposta);
				cursor.moveToNext();
			}
		}
		finally{
			if(cursor != null) cursor.close();
		}
		
		return votazioniList;
	}	
	
	public static boolean insertOrUpdateVotazioneRisposta(VotazioneRisposta risposta) {
		
		if(risposta == null || CDADataSource.database == null)
			return false;
		
		// Check if already exist in db
		Cursor cursor = CDADataSource.database.query("VotazioneRisposta", VotazioneRispostaTable.ALL_COLUMNS, "PDID=? AND PID=?", new String[] {risposta.pdid, risposta.pid}, null, null, null);
		int count;
		try{
			count = cursor.getCount();
		}
		finally{
			if(cursor != null) cursor.close();
		}
		
		if(count > 0){
			return VotazioneRispostaDataSource.updateVotazioneRisposta(risposta);
		}
		else{
			return VotazioneRispostaDataSource.insertVotazioneRisposta(risposta);
		}
	}
	
	public static int insertOrUpdateVotazioneRispostaList(List<VotazioneRisposta> votazioneRispostaList) {
		
		if(votazioneRispostaList == null || votazioneRispostaList.size() == 0 || CDADataSource.database == null)
			return 0;
		
		int insertedCount = 0;
		
		// When a caller already holds a transaction, as insertVotazione and updateVotazione do
		// inside the list methods, this one is nested in it and commits only with the outer one.
		CDADataSource.database.beginTransaction();

		try {
			for(int i = 0; i < votazioneRispostaList.size(); i++){
				if(VotazioneRispostaDataSource.insertOrUpdateVotazioneRisposta(votazioneRispostaList.get(i))){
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
	
	/**
	 * Insert a new Votazione Risposta into DB
	 * @param votazioneRisposta Votazione Risposta data model
	 * @return boolean true if inserted successfully else false
	 */
	public static boolean insertVotazioneRisposta(VotazioneRisposta votazioneRisposta) {
			
		if(votazioneRisposta == null || CDADataSource.database == null)
			return false;
		
	    ContentValues values = new ContentValues();
	    // ID is written only on insert; updateVotazioneRisposta leaves the stored ID, PDID and PID
	    // unchanged.
	    values.put("ID", votazioneRisposta.id);
	    values.put("PDID", votazioneRisposta.pdid);  
	    values.put("POLLID", votazioneRisposta.pollId); 
	    values.put("PID", votazioneRisposta.pid);
	    values.put("TITOLO", votazioneRisposta.titolo);
	    values.put("TIPOLOGIA", votazioneRisposta.tipologia);
	    values.put("SORTNUM", votazioneRisposta.sortNum);
	    values.put("PERCENTAGE", votazioneRisposta.percentage);
	    
        // insert returns the new row id, or -1 (DB_ERROR) on failure.
        long insertId = CDADataSource.database.insert("VotazioneRisposta", null, values);
        if(insertId != DB_ERROR){
        	return true;
        }

		return false;
	}
	

	public static int insertVotazioneRispostaList(List<VotazioneRisposta> votazioneRispostaList) {
	    
		if(votazioneRispostaList == null || votazioneRispostaList.size() == 0 || CDADataSource.database == null)
			return 0;
		
		int insertedCount = 0;
		
		CDADataSource.database.beginTransaction();

	    try {
	    	for(int i = 0; i < votazioneRispostaList.size(); i++){
	    		if(VotazioneRispostaDataSource.insertVotazioneRisposta(votazioneRispostaList.get(i))){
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
	
	public static boolean updateVotazioneRisposta(VotazioneRisposta votazioneRisposta) {
			
		if(votazioneRisposta == null || CDADataSource.database == null)
			return false;
		
		ContentValues values = new ContentValues();
	    // POLLID is part of the update, so an existing (PDID, PID) row can be moved to another
	    // poll.
	    values.put("POLLID", votazioneRisposta.pollId);  
	    values.put("TITOLO", votazioneRisposta.titolo);
	    values.put("TIPOLOGIA", votazioneRisposta.tipologia);
	    values.put("SORTNUM", votazioneRisposta.sortNum);
	    values.put("PERCENTAGE", votazioneRisposta.percentage);

		// update returns the number of rows changed; 0 means no row has this PDID and PID pair,
		// and the call returns false.
		int updatedId = CDADataSource.database.update("VotazioneRisposta", values, "PDID=? AND PID=?", new String[]{votazioneRisposta.pdid, votazioneRisposta.pid});
		if(updatedId != 0){
			return true;
		}
    	
		return false;
	}
	
	public static int updateVotazioneRispostaList(List<VotazioneRisposta> votazioneRispostaList) {
	    
		if(votazioneRispostaList == null || votazioneRispostaList.size() == 0 || CDADataSource.database == null)
			return 0;
		
		int updatedCount = 0;
    	// There is no transaction here, so each update commits separately.
    	for(int i = 0; i < votazioneRispostaList.size(); i++){
    		if(VotazioneRispostaDataSource.updateVotazioneRisposta(votazioneRispostaList.get(i))){
    			updatedCount +=1;
    		}
    	}
      
        return updatedCount;
	}
	
	
	/**
	 * Delete all votazione risposte saved into local DB
	 * @return boolean true if removed successfully else false
	 */
	public static boolean deleteAllVotazioneRisposte() {
		if(CDADataSource.database == null) {
			return false;
		}
		
		// Delete all risposte
		CDADataSource.database.delete("VotazioneRisposta", null, new String[]{});
		
		// Returns true whenever the database is open, whatever number of rows was deleted.
		return true;
	}
	
	/**
	 * Delete all risposte saved into local DB with the specific votazione id
	 * @param pollId votazione ID
	 * @return boolean true if removed successfully else false
	 */
	public static boolean deleteRisposteByVotazione(String pollId) {
		if(CDADataSource.database == null) {
			return false;
		}

		// Delete all risposte of this votazione
		CDADataSource.database.delete("VotazioneRisposta", "POLLID=?", new String[]{pollId});
		
		return true;
	}
}
