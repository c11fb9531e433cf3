/*
 * Turns the server's JSON for one agenda point, or for an array of them, into MeetingPoint
 * objects. Each scalar field is read in its own try block, so a missing or mistyped key falls back
 * to a default instead of failing the whole point. Nested arrays go to the fromJSON methods of
 * Attachment, Note, MeetingPointTag, Principal, MeetingPoint2Speaker and Votazione, and the
 * already parsed mid and mpid are passed down to some of them. Four detail blocks are kept as raw
 * JSON strings and are only turned into objects with Gson when their getters are called, with a
 * new parse on every call. anyNews and getEstimatedTime work on the nested lists after parsing.
 */
package com.dornetix.cda.Models;

import android.util.Log;

import com.google.gson.Gson;
import com.dornetix.cda.Models.MPDetailsData.AdvancedData;
import com.dornetix.cda.Models.MPDetailsData.CreatedFollowUpData;
import com.dornetix.cda.Models.MPDetailsData.FollowUpData;
import com.dornetix.cda.Models.MPDetailsData.ProposalData;
import com.dornetix.cda.Utils.DateUtils;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Oggetto punto di agenda
 */
public class MeetingPoint {

    /**
     * Meeting identifier, upper-cased on parse. An absent MID leaves an empty string, which is
     * also what the speaker and poll parsers then receive.
     */
    public String mid;
    public String creatorID;
    public Date startTime;
    public String mpid;
    public String description;
    public String title;
    /**
     * Defaults to 20 when Status is absent or not an integer; priority and meetingPointLevel
     * default to 1 in the same way.
     */
    public int status;
    public int priority;
    public int meetingPointLevel;
    public int meetingPointType;
    /**
     * Kept as the server's text label, with "-" when PointIndex is missing; absoluteIndex is the
     * numeric position and defaults to 0.
     */
    public String pointIndex;
    public int absoluteIndex;
    public String refATID;
    public int refPageNum;
    /**
     * Each list starts empty, but parsing replaces it with whatever the nested parser returns, and
     * that can be null.
     */
    public List<Attachment> Attachments = new ArrayList<>();
    public AttachmentFolder attachmentFolder;

    public Date creationDate;
    public Date modifiedDate;
    public List<Note> notes = new ArrayList<>();
    public List<MeetingPointTag> meetingPointTags = new ArrayList<>();
    public List<Votazione> votazioni = new ArrayList<>();
    public List<Principal> principals = new ArrayList<>();
    public List<MeetingPoint2Speaker> speakers = new ArrayList<>();

    public String syncId;
    public Date lastSyncDate;
    public boolean isNewFeed;
    public boolean showDetailButton;

    public int attachmentNumber;

    /**
     * Raw JSON text for the four detail blocks, set to an empty string when the key is absent and
     * decoded on demand by the matching getters.
     */
    private String proposalData;
    private String followUpData;
    private String advancedData;
    private String createdFollowUpData;




    // costruttori
    public static ArrayList<MeetingPoint> fromJSON(JSONArray jsonArray) {
        // Returns null for a null array, and also when any element cannot be read as an object,
        // which discards the points already parsed. Elements for which the single-object parser
        // returns null are skipped.
        if (jsonArray == null) {
            return null;
        }

        ArrayList<MeetingPoint> ret = new ArrayList<>();

        try {
            JSONObject oj;
            MeetingPoint f;
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    oj = jsonArray.getJSONObject(i);
                    f = MeetingPoint.fromJSON(oj);
                    if (f != null) {
                        ret.add(f);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("CDALOG", "Error deserializing MeetingPoint list");
            return null;
        }

        return ret;

    }

    /**
     * Returns null only for a null input or when a nested section throws, for example when a key
     * is present but holds the wrong type for getJSONObject or getJSONArray. Scalar fields never
     * abort the parse because each has its own fallback.
     */
    public static MeetingPoint fromJSON(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        MeetingPoint ret = new MeetingPoint();
        try {
            try {
                // ID fields are upper-cased so they compare equal whatever case the server sends.
                ret.mid = jsonObject.getString("MID").toUpperCase();
            } catch (Exception e) {
                ret.mid = "";
            }

            try {
                ret.mpid = jsonObject.getString("MPID").toUpperCase();
            } catch (Exception e) {
                ret.mpid = "";
            }

            try {
                ret.priority = jsonObject.getInt("Priority");
            } catch (Exception e) {
                ret.priority = 1;
            }

            try {
                ret.meetingPointLevel = jsonObject.getInt("MeetingPointLevel");
            } catch (Exception e) {
                ret.meetingPointLevel = 1;
            }

            try {
                ret.title = jsonObject.getString("Title");
            } catch (Exception e) {
                ret.title = "";
            }

            try {
                ret.description = jsonObject.getString("Description");
            } catch (Exception e) {
                ret.description = "";
            }

            try {
                ret.status = jsonObject.getInt("Status");
            } catch (Exception e) {
                ret.status = 20;
            }

            try {
                // startTime stays null when StartTime is missing or DateUtils.parseIsoDate throws;
                // creationDate and modifiedDate follow the same rule.
                ret.startTime = DateUtils.parseIsoDate(jsonObject.getString("StartTime"));
            } catch (Exception e) {
                ret.startTime = null;
            }

            try {
                ret.creatorID = jsonObject.getString("CreatorID").toUpperCase();
            } catch (Exception e) {
                ret.creatorID = "";
            }

            try {
                ret.pointIndex = jsonObject.getString("PointIndex");
            } catch (Exception e) {
                ret.pointIndex = "-";
            }

            try {
                ret.absoluteIndex = jsonObject.getInt("AbsoluteIndex");
            } catch (Exception e) {
                ret.absoluteIndex = 0;
            }

            try {
                ret.refATID = jsonObject.getString("RefATID").toUpperCase();
            } catch (Exception e) {
                ret.refATID = "";
            }

            try {
                ret.refPageNum = jsonObject.getInt("RefPageNum");
            } catch (Exception e) {
                ret.refPageNum = 0;
            }

            try {
                ret.meetingPointType = jsonObject.getInt("MeetingPointType");
            } catch (Exception e) {
                ret.meetingPointType = 0;
            }

                try {
                    ret.creationDate = DateUtils.parseIsoDate(jsonObject.getString("CreationDate"));
                } catch (Exception e) {
                    ret.creationDate = null;
                }

                try {
                    ret.modifiedDate = DateUtils.parseIsoDate(jsonObject.getString("ModifiedDate"));
                } catch (Exception e) {
                    ret.modifiedDate = null;
                }

                try {
                    ret.isNewFeed = jsonObject.getBoolean("IsNewFeed");
                } catch (Exception e) {
                    ret.isNewFeed = false;
                }


            // The nested sections run after mid and mpid are set, because the tag, speaker and
            // poll parsers receive those values.
            if (jsonObject.has("AttachmentFolders")) {
                ret.attachmentFolder = AttachmentFolder.fromJSON(jsonObject.getJSONObject("AttachmentFolders"), null);
            }

            if (jsonObject.has("Attachments")) {
                ret.Attachments = Attachment.fromJSON(jsonObject.getJSONArray("Attachments"));
            }

            if (jsonObject.has("Notes")) {
                ret.notes = Note.fromJSON(jsonObject.getJSONArray("Notes"));
            }

            // MeetingPointTag.fromJSON returns null when mpid is empty, so a point without MPID
            // ends up with a null tag list rather than an empty one.
            if (jsonObject.has("Tags")) {

                ret.meetingPointTags = MeetingPointTag.fromJSON(jsonObject.getJSONArray("Tags"), ret.mpid);
            }

            // One Speakers array feeds two lists: principals through Principal.fromJSON, and the
            // speaker links, which fall back to this point's mid and mpid.
            if (jsonObject.has("Speakers")) {
                JSONArray jsonArray = jsonObject.getJSONArray("Speakers");
                ret.principals =  Principal.fromJSON(jsonArray);
                ret.speakers = MeetingPoint2Speaker.fromJSON(jsonArray, ret.mid, ret.mpid);
            }

            if (jsonObject.has("Polls")) {

                ret.votazioni = Votazione.fromJSON(jsonObject.getJSONArray("Polls"), ret.mid, ret.mpid);
            }

                try {
                    ret.showDetailButton = jsonObject.getBoolean("ShowDetailButton");
                } catch (Exception e) {
                    ret.showDetailButton = false;
                }

                try {
                    ret.proposalData = jsonObject.getString("ProposalData");
                } catch (Exception e) {
                    ret.proposalData = "";
                }

                try {
                    ret.followUpData = jsonObject.getString("FollowUpData");
                } catch (Exception e) {
                    ret.followUpData = "";
                }

                try {
                    ret.advancedData = jsonObject.getString("AdvancedData");
                } catch (Exception e) {
                    ret.advancedData = "";
                }

                try {
                    ret.createdFollowUpData = jsonObject.getString("CreatedFollowUpData");
                } catch (Exception e) {
                    ret.createdFollowUpData = "";
                }

        } catch (Exception e) {
            Log.e("CDALOG", "Error deserializing MeetingPoint");
            return null;
        }

        return ret;

    }


    /**
     * Deserializes a raw detail string with a new Gson instance. A null string, or text Gson
     * cannot map to tClass, ends in the catch and yields null, so callers must check the result.
     */
    private <T> T parseMpDetailData(String jsonRaw, Class<T> tClass) {
        try {
            StringReader reader = new StringReader(jsonRaw);
            Gson gson = new Gson();
            return gson.fromJson(reader, tClass);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(getClass().getSimpleName(), "Error parsing json data for " + tClass.getSimpleName());
            return null;
        }
    }

    /**
     * Picks the element type from the runtime class of the first item, casts the whole list to
     * that type and returns true at the first item whose isNewFeed is set. For example, notes
     * flagged [false, true] give true. A null list, an empty list, or a list of any other type
     * gives false.
     */
    public <T> boolean anyNews(List<T> dataSet) {
        if (dataSet == null || dataSet.size() == 0) {
            return false;
        }

        if (dataSet.get(0) instanceof Votazione) {

            for (Votazione votazione : (List<Votazione>) dataSet) {
                if (votazione.isNewFeed) {
                    return true;
                }
            }

        } else if (dataSet.get(0) instanceof Attachment) {

            for (Attachment attachment : (List<Attachment>) dataSet) {
                if (attachment.isNewFeed) {
                    return true;
                }
            }

        } else if (dataSet.get(0) instanceof MeetingPoint2Speaker) {

            for (MeetingPoint2Speaker speaker : (List<MeetingPoint2Speaker>) dataSet) {
                if (speaker.isNewFeed) {
                    return true;
                }
            }

        } else if (dataSet.get(0) instanceof Note) {

            for (Note note : (List<Note>) dataSet) {
                if (note.isNewFeed) {
                    return true;
                }
            }

        } else if (dataSet.get(0) instanceof MeetingPointTag) {

            for (MeetingPointTag meetingPointTag : (List<MeetingPointTag>) dataSet) {
                if (meetingPointTag.isNewFeed) {
                    return true;
                }
            }

        } else if (dataSet.get(0) instanceof Principal) {

            for (Principal principal : (List<Principal>) dataSet) {
                if (principal.isNewFeed) {
                    return true;
                }
            }

        }

        return false;
    }

    /**
     * Each call parses proposalData again and returns a new object, or null when the text cannot
     * be parsed.
     */
    public ProposalData getProposalData() {
        return parseMpDetailData(proposalData, ProposalData.class);
    }

    public FollowUpData getFollowUpData() {
        return parseMpDetailData(followUpData, FollowUpData.class);
    }

    public AdvancedData getAdvancedData() {
        return parseMpDetailData(advancedData, AdvancedData.class);
    }

    /**
     * The returned list is never null: text that org.json cannot read as an array yields an empty
     * list. Each element is turned back into a string and parsed with Gson, and an element Gson
     * rejects is added as null rather than dropped.
     */
    public List<CreatedFollowUpData> getCreatedFollowUpData() {
        List<CreatedFollowUpData> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(createdFollowUpData);
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(parseMpDetailData(jsonArray.getJSONObject(i).toString(), CreatedFollowUpData.class));
            }
        } catch (Exception e) {
            return new ArrayList<>();
        }

        return list;
    }

    /**
     * Sums estimatedTime over all speaker links, so links of 5 and 10 give 15. A null or empty
     * list gives 0, and so does any exception thrown inside the loop.
     */
    public int getEstimatedTime() {
        if (speakers == null || speakers.size() == 0) {
            return 0;
        }

        try {
            int result = 0;
            for (int i = 0; i < speakers.size(); i++) {
                result += speakers.get(i).estimatedTime;
            }
            return result;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Unlike fromJSON(JSONArray), a failing element is logged and skipped while the others are
     * kept. A null array gives an empty list rather than null.
     */
    public static List<MeetingPoint> getDeleted(JSONArray array) {
        List<MeetingPoint> meetingPoints = new ArrayList<>();
        if (array == null) return meetingPoints;

        for (int i = 0; i < array.length(); i++) {
            try {
                MeetingPoint mp = MeetingPoint.fromJSON(array.getJSONObject(i));
                if (mp != null) {
                    meetingPoints.add(mp);
                }
            } catch (Exception e) {
                Log.e("CDALOG", "Error parsing deleted Meeting");
            }
        }

        return meetingPoints;
    }

    /**
     * The raw getters and setters expose the undecoded detail strings, so they can be stored and
     * restored without going through Gson.
     */
    public String getProposalDataRaw() {
        return proposalData;
    }

    public String getFollowUpDataRaw() {
        return followUpData;
    }

    public String getAdvancedDataRaw() {
        return advancedData;
    }

    public String getCreatedFollowUpDataRaw() {
        return createdFollowUpData;
    }

    public void setProposalData(String proposalData) {
        this.proposalData = proposalData;
    }

    public void setFollowUpData(String followUpData) {
        this.followUpData = followUpData;
    }

    public void setAdvancedData(String advancedData) {
        this.advancedData = advancedData;
    }

    public void setCreatedFollowUpData(String createdFollowUpData) {
        this.createdFollowUpData = createdFollowUpData;
    }
}
