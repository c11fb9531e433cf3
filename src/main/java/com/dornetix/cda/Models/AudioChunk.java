/*
 * Holds one numbered piece of Base64 audio with its MID, MPID and SRID, and writes it as a JSON
 * object. id and retry are not put in the JSON; if a put fails, the error is logged and the object
 * built so far is returned.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import org.json.JSONObject;

public class AudioChunk {
	public String	mid;
	public String	mpid;	
	public String	srid;
	public int	chunkNumber;
	public boolean	isDeleted;
	public boolean	isLast;
	public String audioBase64;
	public String id;
	public int retry;
	
	public JSONObject getJSON() {
	   	JSONObject json = new JSONObject();
	   	try {
			json.put("MID", mid);			
			json.put("MPID", mpid);
			json.put("SRID", srid);
			json.put("ChunkNumber", chunkNumber);
			json.put("DeleteAudio", isDeleted);
			json.put("IsLast", isLast);
			json.put("AudioBase64", audioBase64);
	   	} catch (Exception e) {
	   		Log.e("CDALOG", "error preparing audioChunk JSON object");
	   	}
		return json; 		
	}
	
}
