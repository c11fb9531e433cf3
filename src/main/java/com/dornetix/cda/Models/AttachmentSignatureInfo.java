/*
 * Parses a signature-status response into one entry per signer, sorted by sign date, and looks up
 * the entry for a given person id. The raw text must nest DATA, then the first element of "res",
 * then a "Detail" array. In each detail object, absent PID, SIID or Intent become empty strings,
 * an absent Signed becomes false and an unparseable SignedDate becomes null.
 */
package com.dornetix.cda.Models;

import com.dornetix.cda.Utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentSignatureInfo {

    public String PID;
    public boolean signed;
    public Date signDate;
    public String SIID;
    public String intentAttachemnt;

    public static List<AttachmentSignatureInfo> fromJSON(String rawJson)
    {
        // Null or empty text, or any missing level of the expected structure, gives null; an empty
        // "Detail" array gives an empty list.
        if ( rawJson == null || rawJson.isEmpty() )
            return null;

        try
        {
            List<AttachmentSignatureInfo> signatureInfo = new ArrayList<AttachmentSignatureInfo>();

            JSONObject jsonObject = new JSONObject(rawJson);
            JSONObject jsonData = jsonObject.getJSONObject("DATA");
            JSONArray jsonDataArray = jsonData.getJSONArray("res");
            // Only the first element of "res" is read; any further elements are ignored.
            JSONObject jsonDataResponse = (JSONObject)jsonDataArray.get(0);
            JSONArray jsonDetailsArray = jsonDataResponse.getJSONArray("Detail");

            for(int i = 0; i < jsonDetailsArray.length(); i++)
            {
                AttachmentSignatureInfo current = AttachmentSignatureInfo.fromJSON( jsonDetailsArray.getJSONObject(i) );
                signatureInfo.add(current);
            }

            Collections.sort(signatureInfo, new CompareAttachmentSignatureInfo());

            return signatureInfo;

        } catch (JSONException e)
        {

        }

        return null;
    }

    /**
     * Returns the first entry whose PID equals the given one, or null when the list is null, empty
     * or has no match.
     */
    public static AttachmentSignatureInfo listContainsCurrentUser(List<AttachmentSignatureInfo> signatureInfo, String PID)
    {
        if ( signatureInfo == null || signatureInfo.size() == 0 )
            return null;

        for(AttachmentSignatureInfo current : signatureInfo)
        {
            if ( current.PID.equals(PID) )
                return current;
        }
        return null;
    }

    /**
     * Dated entries sort by date, oldest first, and undated ones come before all dated ones. For
     * example, compare(dated, undated) returns 1, so [dated, undated] sorts to [undated, dated];
     * two undated entries compare as 0.
     */
    static class CompareAttachmentSignatureInfo implements Comparator<AttachmentSignatureInfo> {
        @Override
        public int compare(AttachmentSignatureInfo lhs, AttachmentSignatureInfo rhs) {

            // order by sign date
            if ( lhs.signDate != null && rhs.signDate != null )
            {
                return lhs.signDate.compareTo(rhs.signDate);
            }
            if ( rhs.signDate == null )
            {
                return lhs.signDate == null ? 0 : 1;
            }
            if ( lhs.signDate == null )
            {
                return -1;
            }
            return 1;
        }
    }

    private static AttachmentSignatureInfo fromJSON(JSONObject jsonObject)
    {

        if (jsonObject == null) return null;

        AttachmentSignatureInfo signatureInfo = new AttachmentSignatureInfo();

        try { signatureInfo.PID	= jsonObject.getString("PID"); } catch (JSONException e) { signatureInfo.PID = ""; }
        try { signatureInfo.signed	= jsonObject.getBoolean("Signed"); } catch (JSONException e) { signatureInfo.signed=false; }
        // Catches every Exception, not just JSONException, because date parsing can fail in other
        // ways; any failure leaves signDate null.
        try { signatureInfo.signDate = DateUtils.parseUtcDate(jsonObject.getString("SignedDate")); } catch (Exception e) { signatureInfo.signDate = null; }
        try { signatureInfo.SIID = jsonObject.getString("SIID"); } catch (JSONException e) { signatureInfo.SIID = ""; }
        try { signatureInfo.intentAttachemnt = jsonObject.getString("Intent"); } catch (JSONException e) { signatureInfo.intentAttachemnt = ""; }

        return signatureInfo;
    }
}
