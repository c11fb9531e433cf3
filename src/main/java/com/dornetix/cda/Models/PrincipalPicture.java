package com.dornetix.cda.Models;

import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A user's profile picture, one row of the PrincipalPicture table. b64Image holds the decoded
 * image bytes of the server's B64Image.
 */
public class PrincipalPicture {
    public String PPID;
    public String fileName;
    public String extension;
    public String contentType;
    public byte[] b64Image;
    public boolean isNewFeed;

    /**
     * Null input gives null. Elements that are not objects are skipped.
     */
    public static List<PrincipalPicture> fromJSON(JSONArray array) {
        if (array == null)
            return null;
        List<PrincipalPicture> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            PrincipalPicture p = fromJSON(array.optJSONObject(i));
            if (p != null)
                result.add(p);
        }
        return result;
    }

    /**
     * PPID is stored uppercased; a missing or undecodable B64Image leaves b64Image null.
     */
    public static PrincipalPicture fromJSON(JSONObject item) {
        if (item == null)
            return null;
        PrincipalPicture p = new PrincipalPicture();
        p.PPID = item.optString("PPID", "").toUpperCase();
        p.fileName = item.optString("FileName", "");
        p.extension = item.optString("Extension", "");
        p.contentType = item.optString("ContentType", "");
        p.isNewFeed = item.optBoolean("IsNewFeed");
        try {
            p.b64Image = item.isNull("B64Image") ? null : Base64.decode(item.getString("B64Image"), Base64.DEFAULT);
        } catch (Exception e) {
            p.b64Image = null;
        }
        return p;
    }
}
