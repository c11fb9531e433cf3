/*
 * Reads the presence modes listed under DATA.PresenceModes in a full response string into
 * serializable id and description pairs. The public method returns null only for a string that
 * StringUtils.isValid rejects; parse errors are logged and yield the entries read so far.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.dornetix.cda.Utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;


public class MeetingPresenceMode implements Serializable {
    public String id;
    public String description;


    public static List<MeetingPresenceMode> fromJSON(String jsonString) {

        if (!StringUtils.isValid(jsonString)) {
            return null;
        }

        List<MeetingPresenceMode> ret = new ArrayList<MeetingPresenceMode>();

        try {

            JSONObject jsonObject = new JSONObject(jsonString);
            // A missing DATA or PresenceModes key throws here, which leaves the result empty
            // rather than null.
            JSONObject  jsonData = jsonObject.getJSONObject("DATA");
            JSONArray jsonArray = jsonData.getJSONArray("PresenceModes");
            JSONObject oj;
            MeetingPresenceMode f;

            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    oj = jsonArray.getJSONObject(i);
                    f = fromJSON(oj);
                    ret.add(f);
                }
            }

        } catch (Exception e) {
            // Entries added before the failure stay in the returned list.
            Log.e(MeetingPresenceMode.class.getSimpleName() , "Error parsing meeting presence modes");
        }

        return ret;

    }

    /**
     * Never returns null: each field falls back to an empty string, and the description comes from
     * LocalizedDescription.
     */
    private static MeetingPresenceMode fromJSON(JSONObject jsonObject) {
        MeetingPresenceMode ret = new MeetingPresenceMode();

        try {
            ret.id = jsonObject.getString("Id");
        } catch (Exception e) {
            ret.id = "";
        }

        try {
            ret.description = jsonObject.getString("LocalizedDescription");
        } catch (Exception e) {
            ret.description = "";
        }

        return ret;
    }
}
