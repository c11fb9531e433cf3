/*
 * Builds Capability objects from a JSON array of name strings, tagging each with an uppercased
 * attachment id and company id. convertToString writes back only the names, so fromString rebuilds
 * them with a null atid, which isCompany reads as a company-level capability.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Capability {

	public String name;
	public String atid;
	public String cpid;
	public long id;
	
	
	public static String convertToString(List<Capability> capabilities) {
		JSONArray jsonarray = new JSONArray();
		for (Capability capability : capabilities) {
			jsonarray.put(capability.name);
		}
		return jsonarray.toString();
	}	
	
	/**
	 * A null array, or an element that cannot be read as a string, gives null for the whole list.
	 */
	public static List<Capability> fromJSON(JSONArray jsonArray, String atid, String cpid)
	{
		if (jsonArray == null) return null;
		
		List<Capability> mattachments = new ArrayList<Capability>();
		try {
			if (jsonArray.length() > 0) {
				for (int i=0; i < jsonArray.length(); i++) {
					Capability attch = Capability.fromJSON(jsonArray.getString(i), atid, cpid);
					if (attch != null)
					  mattachments.add(attch);
				}
			}
			return mattachments;
		} catch (Exception e) {
			Log.e("CDALOG","Error deserializing capability list");
		}
		return null;
		
	}
	
	
	public static List<Capability> fromString(String jsonString, String cpid){
		try {
			JSONArray carray = new JSONArray(jsonString);
			return fromJSON(carray, null, cpid);
		} catch (JSONException e) {
			Log.e("CDALOG","Error deserializing capability string list");
			return null;
		}
	}
	
	public boolean isCompany() {
		return (this.atid==null);
	}
	
	/**
	 * The string itself becomes the name. A null cpid makes toUpperCase throw; the catch then
	 * returns null, so the list parser skips every entry.
	 */
	public static Capability fromJSON(String jsonString, String atid, String cpid)
	{
		if (jsonString == null) return null;

		try {
			Capability cp = new Capability();
			
			try { cp.name   	= jsonString; } catch (Exception e) { Log.d("ERROR: ","json parser capability");return null; }
			if (atid != null){
				cp.atid			= atid.toUpperCase();
			}else cp.atid = null;
			cp.cpid 		= cpid.toUpperCase();
					
			return cp;
		} catch (Exception e) {
		}
		return null;
	}
	
	
}
