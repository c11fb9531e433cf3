package com.dornetix.cda.Models;

import com.dornetix.cda.Utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One hit of a SearchText answer. recType: 0 meeting, 1 meeting document, 2 minutes, 3 document;
 * recId is the MID for meetings and the ATID otherwise. Header, ShowHeader and countType are set
 * by SearchResultAdapter for the first row of each group.
 */
public class SearchResult {
    public int recType;
    public String recId;
    public int occurrence;
    public String meetingTitle;
    public Date meetingStartDate;
    public String locationName;
    public String fileName;
    public String extension;
    public long fileSize;
    public Date attachmentPublishDate;
    public String attachmentPublishByName;
    public String description;
    public String companyName;
    public String navPath;
    public boolean isNewFeed;

    public String Header;
    public boolean ShowHeader;
    public int countType;

    /**
     * Null input gives null. Elements that are not objects are skipped.
     */
    public static List<SearchResult> fromJSON(JSONArray array) {
        if (array == null)
            return null;
        List<SearchResult> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null)
                result.add(fromJSON(item));
        }
        return result;
    }

    private static SearchResult fromJSON(JSONObject item) {
        SearchResult r = new SearchResult();
        r.recType = item.optInt("RecType", -1);
        r.recId = item.optString("RecID", "").toUpperCase();
        r.occurrence = item.optInt("Occurrence");
        r.meetingTitle = item.optString("MeetingTitle", "");
        r.meetingStartDate = item.has("MeetingStartDate") ? DateUtils.parseIsoDate(item.optString("MeetingStartDate")) : null;
        r.locationName = item.optString("LocationName", "");
        r.fileName = item.optString("FileName", "");
        r.extension = item.optString("Extension", "");
        r.fileSize = item.optLong("FileSize");
        r.attachmentPublishDate = item.has("AttachmentPublishDate") ? DateUtils.parseIsoDate(item.optString("AttachmentPublishDate")) : null;
        r.attachmentPublishByName = item.optString("AttachmentPublishByName", "");
        r.description = item.optString("Description", "");
        r.companyName = item.optString("CompanyName", "");
        r.navPath = item.optString("NavPath", "");
        r.isNewFeed = item.optBoolean("IsNewFeed");
        return r;
    }
}
