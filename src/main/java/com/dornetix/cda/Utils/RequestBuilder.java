/*
 * Assembles the JSON bodies sent to the server, through a lazily created shared instance. Every
 * builder starts from a base object holding device identity plus either an access token or login
 * credentials, then adds its own fields. Credentials come from the principal in the shared App
 * state. An expired token makes any builder that goes through the base throw, so callers must be
 * ready for an exception before anything is sent. Some builders also mark their model objects as
 * synced while building.
 */
package com.dornetix.cda.Utils;

import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.Dialog.TokenExpiredDialog;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentVersion;
import com.dornetix.cda.Models.AudioChunk;
import com.dornetix.cda.Models.CDARange;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Models.ConversationMessage;
import com.dornetix.cda.Models.DocStat;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.Models.ReadObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestBuilder
{
    /**
     * Read once when the singleton is created; every builder reads device, principal and sync data
     * from its state.
     */
    private App app;

    private static RequestBuilder instance;

    private RequestBuilder()
    {
        app = App.getInstance();
    }

    public static RequestBuilder getInstance()
    {
        if (instance == null)
        {
            instance = new RequestBuilder();
        }

        return instance;
    }

    /**
     * Device fields are always present, while "platform" is a fixed string. When getToken returns
     * a token, "token" is sent and any password arguments are dropped. So even login-style
     * builders send the stored token if one exists.
     */
    private JSONObject buildBaseJson(String userName, String password, String hashedPasswor) throws Exception
    {
        JSONObject jbase = new JSONObject();

        jbase.put("deviceName", app.state.deviceModel);
        jbase.put("uuid", app.state.deviceId);
        jbase.put("softwareVersion", app.getAppVersionName());
        jbase.put("sysopVersion", Build.VERSION.RELEASE);

        jbase.put("platform", "3");

        if (!StringUtils.isBlank(userName)) jbase.put("userName", userName);

        // Credentials are only sent when no access token is available
        if (StringUtils.isBlank(getToken()))
        {
            if (!StringUtils.isBlank(password)) jbase.put("pwd", password);
            if (!StringUtils.isBlank(hashedPasswor)) jbase.put("hashedPwd", hashedPasswor);
        }
        else
        {
            jbase.put("token", getToken());
        }

        return jbase;
    }

    /**
     * Credentials are read only when both principal and serverInfo are set; otherwise the base
     * carries device fields alone, plus a token if one is stored.
     */
    private JSONObject buildAuthBase() throws Exception
    {
        String userName = null;
        String password = null;
        String hashedPassword = null;

        if (app != null && app.state != null && app.state.principal != null && app.state.serverInfo != null)
        {
            userName = app.state.principal.userName;
            password = app.state.principal.pwd;
            hashedPassword = app.state.principal.hashedPwd;
        }

        return buildBaseJson(userName, password, hashedPassword);
    }

    /**
     * Each bundle value is converted by JSONObject.wrap, and a bundle key with the same name as a
     * base field (e.g. "userName") overwrites it.
     */
    private JSONObject putBundle(JSONObject jBase, Bundle bundle) throws Exception
    {
        for(String k : bundle.keySet())
        {
            jBase.put(k, JSONObject.wrap(bundle.get(k)));
        }

        return jBase;
    }

    /**
     * A missing expiration date counts as not expired. On expiry the dialog is shown on the
     * current activity before the exception aborts the request being built.
     */
    private String getToken() throws Exception
    {
        if (app.state.principal != null && !StringUtils.isBlank(app.state.principal.accessToken))
        {
            Date expiration = app.state.principal.accessTokenExpirationDate;

            if (expiration != null && expiration.before(new Date()))
            {
                TokenExpiredDialog dialog = TokenExpiredDialog.getInstance();
                dialog.show(app.getCurrentActivity().getSupportFragmentManager(), "token_expired");
                throw new Exception("Token expired");
            }

            return app.state.principal.accessToken;
        }

        return "";
    }

    public JSONObject buildMinimalRequest() throws Exception
    {
        return buildAuthBase();
    }

    /**
     * Adds only the record cap to the authenticated base.
     */
    public JSONObject buildCappedRequest(int maxRecords) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("maxRecords", maxRecords);

        return jbase;
    }

    public Object buildFlagsRequest(boolean flag1, boolean flag2, boolean flag3) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        return jbase;
    }

    public JSONObject buildPageRequest(int maxRecords) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("maxRecords", maxRecords);

        return jbase;
    }

    public JSONObject buildLimitedRequest(int maxRecords) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("maxRecords", maxRecords);

        return jbase;
    }

    public JSONObject buildDefaultRequest() throws Exception
    {
        return buildAuthBase();
    }

    public JSONObject buildSyncRequest() throws Exception
    {
        JSONObject jbase = buildAuthBase();

        // Uses the in-memory last sync date, formatted by DateUtils.formatDate.
        jbase.put("LastSyncDate", DateUtils.formatDate(App.getInstance().state.lastSyncDate));

        return jbase;
    }

    public JSONObject buildEmptyObject()
    {
        return new JSONObject();
    }

    /**
     * Absent string keys become "" and an absent OnlyNew becomes false. For type and status, 0 or
     * 1 selects just that value, and an absent key or any other number sends both; e.g.
     * ConversationStatus 5 gives [0,1].
     */
    public JSONObject buildHistoryFilterRequest(Bundle data) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("FromDate", data.containsKey("FromDate") ? data.getString("FromDate") : "");
        jbase.put("ToDate", data.containsKey("ToDate") ? data.getString("ToDate") : "");
        jbase.put("Filter", data.containsKey("Filter") ? data.getString("Filter") : "");
        jbase.put("Company", data.containsKey("Company") ? data.getString("Company") : "");
        jbase.put("OnlyNew", data.containsKey("OnlyNew") && data.getBoolean("OnlyNew"));

        JSONArray conversationTypeArray = new JSONArray();
        int type = data.containsKey("ConversationType") ? data.getInt("ConversationType") : -1;

        if (type == 0)
        {
            conversationTypeArray.put(0);
        }
        else if (type == 1)
        {
            conversationTypeArray.put(1);
        }
        else
        {
            conversationTypeArray.put(0);
            conversationTypeArray.put(1);
        }

        jbase.put("ConversationType", conversationTypeArray);

        JSONArray statusArray = new JSONArray();
        type = data.containsKey("ConversationStatus") ? data.getInt("ConversationStatus"): -1;

        if (type == 0)
        {
            statusArray.put(0);
        }
        else if (type == 1)
        {
            statusArray.put(1);
        }
        else
        {
            statusArray.put(0);
            statusArray.put(1);
        }

        jbase.put("ConversationStatus", statusArray);

        return jbase;
    }

    public JSONObject buildDateRangeRequest() throws Exception
    {
        JSONObject jBase = buildAuthBase();

        // The window runs from the last opened date to the last login date, both in ISO UTC, with
        // content flags fixed to false.
        jBase.put("startDate", DateUtils.formatIsoUtc(app.state.lastOpenedDate));
        jBase.put("endDate", DateUtils.formatIsoUtc(app.state.lastLoginDate));
        jBase.put("returnAttachment", false);
        jBase.put("returnNoteContent", false);
        jBase.put("LastSyncDate", app.getFormattedLastSync());

        return jBase;
    }

    /**
     * ConversationId is added only when non-empty. With a cpid the types are [0], plus 1 if that
     * company has FAQ enabled, and messages are filled only when a conversation id was given.
     * Without a cpid the type is [3] and messages are filled. Example: cpid C1 with FAQ on and no
     * id gives [0,1] and FillMessages false.
     */
    public JSONObject buildConversationRequest(Bundle data) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        jBase.put("TargetTableName", data.containsKey("TargetTableName") ? data.getString("TargetTableName") : "");
        jBase.put("TargetTableKeyValue", data.containsKey("TargetTableKeyValue") ? data.getString("TargetTableKeyValue") : "");
        boolean fillMessages = true;
        boolean hasConversationId = false;

        if (data.containsKey("ConversationId"))
        {
            String cid = data.getString("ConversationId");

            if (cid != null && !cid.isEmpty())
            {
                jBase.put("ConversationId", cid);
                hasConversationId = true;
            }
        }

        JSONArray jtypes = new JSONArray();

        if (data.containsKey("cpid") && !StringUtils.isBlank(data.getString("cpid")))
        {
            jtypes.put(0);

            Company c = CompanyDataSource.getCompanyById(data.getString("cpid"));

            if (c != null && c.enableFAQ)
            {
                jtypes.put(1);
            }

            fillMessages = hasConversationId;
        }
        else
        {
            jtypes.put(3);
        }

        jBase.put("TargetConversationType", jtypes);
        jBase.put("FillMessages", fillMessages);

        return jBase;
    }

    public JSONObject buildIdRequest(String id) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("CPID", id);

        return jbase;
    }

    public JSONObject buildCategoryRequest(String catid) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("CATID", catid);

        return jbase;
    }

    public JSONObject buildPersonIdsRequest(ArrayList<String> pids) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        JSONArray pidsArray = new JSONArray();

        for (String s : pids)
        {
            pidsArray.put(s);
        }

        jbase.put("PPID", pidsArray);

        return jbase;
    }

    public JSONObject buildAttachmentIdRequest(String ids) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("ATID", ids);

        return jbase;
    }

    public JSONObject buildAttachmentRequest(String atid) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("ATID", atid);

        return jbase;
    }

    public JSONObject buildAttachmentLookupRequest(String atid) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("ATID", atid);

        return jbase;
    }

    /**
     * Unlike the single-id builders, ATID here is a JSON array in the order given.
     */
    public JSONObject buildAttachmentIdsRequest(String[] ids) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        JSONArray idsArray = new JSONArray();

        for (String s : ids)
        {
            idsArray.put(s);
        }

        jbase.put("ATID", idsArray);

        return jbase;
    }

    public JSONObject buildPersonalAttachmentRequest(String atid) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("ATID", atid);
        jbase.put("onlyPersonal", true);

        return jbase;
    }

    public JSONObject buildParamsRequest(Bundle data) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        return putBundle(jBase, data);
    }

    /**
     * Copies every top-level key of data over the base, so same-named base fields are replaced. An
     * empty object has null names, which the loop guard handles.
     */
    public JSONObject buildCopyRequest(JSONObject data) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        JSONArray names = data.names();

        for (int k = 0; names != null && k < names.length(); k++)
        {
            String key = (String)names.get(k);

            jBase.put(key, data.get(key));
        }

        return jBase;
    }

    /**
     * Bundle keys "Mid", "Mpid" and "Srid" map to upper-case JSON names; a missing key yields
     * null, and org.json's put with null leaves that field out.
     */
    public JSONObject buildMeetingPointRequest(Bundle data) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        jBase.put("MID", data.getString("Mid"));
        jBase.put("MPID", data.getString("Mpid"));
        jBase.put("SRID", data.getString("Srid"));

        return jBase;
    }

    public JSONObject buildEmptyJson()
    {
        return new JSONObject();
    }

    public JSONObject buildDataRequest(Bundle data) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        return putBundle(jBase, data);
    }

    public JSONObject buildSignedRequest(Bundle data) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        // The SIGNED flag defaults to false when absent from the bundle.
        jBase.put("Signed", data.getBoolean("SIGNED", false));

        return jBase;
    }

    /**
     * data[0] is always read, so an empty array throws ArrayIndexOutOfBoundsException; OTP is
     * added only for exactly two elements.
     */
    public JSONObject buildOtpRequest(String[] data) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        jBase.put("ATID", data[0]);

        if (data.length == 2) jBase.put("OTP", data[1]);

        return jBase;
    }

    public JSONObject buildExtraBundleRequest(Bundle data) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        return putBundle(jBase, data);
    }

    public JSONObject buildOptionsRequest(Bundle data) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        return putBundle(jBase, data);
    }

    public JSONObject buildBundleRequest(Bundle data) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        return putBundle(jBase, data);
    }

    public JSONObject buildAuthRequest() throws Exception
    {
        return buildAuthBase();
    }

    /**
     * HATID is included only when StringUtils.isValid accepts it; ranges are serialized in list
     * order through their own getJSON.
     */
    public JSONObject buildRangesRequest(String atid, String hatid, List<CDARange> ranges) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        jBase.put("ATID", atid);

        if (StringUtils.isValid(hatid))
        {
            jBase.put("HATID", hatid);
        }

        JSONArray aRanges = new JSONArray();

        for (CDARange r : ranges)
        {
            aRanges.put(r.getJSON());
        }

        jBase.put("Ranges", aRanges);

        return jBase;
    }

    /**
     * params[1] is read only when head is true, so it must exist then. returnB64Content is
     * params[2] for exactly three elements, else the string "true"; e.g. head false with {"A1"}
     * sends HATID "" and "true".
     */
    public JSONObject buildConvertRequest(boolean head, boolean convert, String[] params) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        String atid = params[0];
        String hatid = head ? params[1] : "";
        String ret = params.length == 3 ? params[2] : "true";

        jBase.put("ConvertInPDF", convert);
        jBase.put("ATID", atid);
        jBase.put("returnB64Content", ret);
        jBase.put("HATID", hatid);

        return jBase;
    }

    /**
     * Null text arguments become "", and meetingPointID is sent only under a valid meeting id. The
     * content is Base64 with NO_WRAP, i.e. one line with no line breaks.
     */
    public JSONObject buildUploadRequest(String id, String name, String desc, String cpid, String mid, String mpid, String fid, byte[] content, int status) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        jBase.put("ATID", id);
        jBase.put("fullName", name != null ? name : "");

        if (StringUtils.isValid(mid))
        {
            jBase.put("meetingID", mid);

            if (StringUtils.isValid(mpid))
            {
                jBase.put("meetingPointID", mpid);
            }
        }

        jBase.put("FID", fid != null ? fid : "");
        jBase.put("CPID", cpid != null ? cpid : "");
        jBase.put("description", desc != null ? desc : "");
        jBase.put("status", status);
        jBase.put("pathType", 0);
        jBase.put("langname", "IT");
        jBase.put("B64Content", Base64.encodeToString(content, Base64.NO_WRAP));

        return jBase;
    }

    public JSONObject buildPlainRequest() throws Exception
    {
        return buildAuthBase();
    }

    public JSONObject buildSettingsRequest() throws Exception
    {
        JSONObject jbase = buildAuthBase();

        // URL-encoding "0" yields "0", so this field and the no-logo flags below are sent as
        // strings, not booleans.
        jbase.put("returnB64Content", URLEncoder.encode("0", "UTF-8"));
        jbase.put("LastSyncDate", app.state.localData.getLastSyncDate());
        jbase.put("noLogo", "true");
        jbase.put("noLogoCustom", "true");
        jbase.put("noWallpaper", "true");

        return jbase;
    }

    public JSONObject buildMeetingSyncRequest(String mid, boolean serverData) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("MID", mid);
        jbase.put("returnAttachment", serverData);
        // The stored last sync date is passed through DateUtils.normalizeIsoDate before sending.
        jbase.put("LastSyncDate", DateUtils.normalizeIsoDate(app.state.localData.getLastSyncDate()));
        jbase.put("returnDeletedItems", true);

        return jbase;
    }

    /**
     * Argument names differ from the keys: serverData feeds returnAttachment, allUsers
     * returnDeletedItems, full returnPictures and allMinutes returnNoteContent.
     */
    public JSONObject buildMeetingIdsRequest(boolean serverData, boolean full, boolean allMinutes, boolean allUsers, String[] mids)
            throws Exception
    {
        JSONObject jbase = buildAuthBase();

        JSONArray midsArray = new JSONArray();

        for (String s : mids)
        {
            midsArray.put(s);
        }

        jbase.put("MID", midsArray);
        jbase.put("returnAttachment", serverData);
        jbase.put("returnDeletedItems", allUsers);
        jbase.put("returnPictures", full);
        jbase.put("returnNoteContent", allMinutes);

        return jbase;
    }

    public JSONObject buildMeetingRequest(String id, Date last) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("MID", id);

        return jbase;
    }

    public JSONObject buildFolderRequest(String id, Date last) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("FID", id);

        return jbase;
    }

    public JSONObject buildDateCountRequest(Date startDate, Date endDate, boolean onlyCount) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        // A null date puts null, which org.json treats as removing the key, so that bound is left
        // out.
        jBase.put("endDate", endDate != null ? DateUtils.formatIsoUtc(endDate) : null);
        jBase.put("startDate", startDate != null ? DateUtils.formatIsoUtc(startDate) : null);
        jBase.put("onlyCount", onlyCount);

        return jBase;
    }

    /**
     * Empty password strings mean no credential fields; a stored token is still added by the base.
     */
    public JSONObject buildLoginOnlyRequest(String userName) throws Exception
    {
        return buildBaseJson(userName, "", "");
    }

    public JSONObject buildUserOnlyRequest(String userName) throws Exception
    {
        return buildBaseJson(userName, "", "");
    }

    /**
     * Notes whose JSON is null are skipped, but every note, including those, gets isSync set to
     * true as soon as the body is built, before any send.
     */
    public JSONObject buildNotesRequest(List<Note> notes) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        JSONArray notesArray = new JSONArray();

        for (int i = 0; i < notes.size(); i++)
        {
            Note note = notes.get(i);
            JSONObject json = note.getJSON();

            if (json != null) notesArray.put(json);

            note.isSync = true;
        }

        jbase.put("Notes", notesArray);

        return jbase;
    }

    /**
     * Reuses base values under the names registration expects. It dereferences the principal's
     * pid, so a principal must be set; the push token comes from locally stored data.
     */
    public JSONObject buildDeviceRegistration() throws Exception
    {
        JSONObject jBase = buildAuthBase();

        jBase.put("deviceUuid", jBase.get("uuid"));
        jBase.put("clientId", app.state.principal.pid);
        jBase.put("deviceSystemVersion", jBase.get("sysopVersion"));
        jBase.put("appVersion", jBase.get("softwareVersion"));
        jBase.put("devToken", App.getInstance().state.localData.firebaseToken);
        jBase.put("pushBadge", true);
        jBase.put("pushAlert", true);
        jBase.put("pushSound", true);
        jBase.put("appName", "CDA On Board 3");
        jBase.put("deviceModel", app.getDeviceName());

        return jBase;
    }

    public JSONObject buildAttachmentStatsRequest(List<DocStat> stats) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        JSONArray statsArray = new JSONArray();

        for (int i = 0; i < stats.size(); i++)
        {
            JSONObject json = stats.get(i).getJSON();

            if (json != null) statsArray.put(json);
        }

        jbase.put("AttachmentStats", statsArray);

        return jbase;
    }

    /**
     * These puts come after the base, so they replace any credentials the base added when no token
     * existed.
     */
    public JSONObject buildPasswordChangeRequest(String pwd, String hashed, String newPwd, String hashedNewPwd) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("pwd", pwd);
        jbase.put("hashedPwd", hashed);
        jbase.put("newPwd", newPwd);
        jbase.put("newHashedPwd", hashedNewPwd);

        return jbase;
    }

    public JSONObject buildNoteRequest(String id) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("NOTEID", id);
        jbase.put("returnNoteContent", "true");

        return jbase;
    }

    /**
     * With all-null arguments only device fields are sent, plus a token if one is stored.
     */
    public JSONObject buildGuestRequest() throws Exception
    {
        return buildBaseJson(null, null, null);
    }

    public JSONObject buildLocalizedKeysRequest(String[] keys) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        JSONArray keysArray = new JSONArray();

        for (String s : keys)
        {
            keysArray.put(s);
        }

        // A default locale of "it_IT" becomes "it-IT"; a bare "it" has length 2 and is expanded to
        // "it-IT".
        String countryCode = Locale.getDefault().toString().replace("_", "-");

        if (countryCode.length() == 2)
        {
            countryCode = String.format("%s-%s", countryCode, countryCode.toUpperCase());
        }

        jbase.put("Keys", keysArray);
        jbase.put("CountryCode", countryCode);

        return jbase;
    }

    public JSONObject buildStatusRequest() throws Exception
    {
        JSONObject jBase = buildAuthBase();

        return jBase;
    }

    /**
     * Flattens the object ids of every entry into one array, in the map's iteration order,
     * dropping the type grouping.
     */
    public JSONObject buildReadIdsRequest(Map<Integer, List<ReadObject>> feeds) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        JSONArray commonArray = new JSONArray();

        for (Map.Entry<Integer, List<ReadObject>> entry : feeds.entrySet())
        {
            List<ReadObject> list = entry.getValue();

            if (list.size() > 0)
            {
                for (ReadObject o : list)
                {
                    commonArray.put(o.objectId);
                }
            }
        }

        jbase.put("feedList", commonArray);

        return jbase;
    }

    /**
     * Produces one feed item per non-empty entry, with the map key as ObjectType. MID, MPID and
     * DateTime come from the first object only; e.g. key 2 with three objects yields one item
     * listing three ids.
     */
    public JSONObject buildReadFeedRequest(Map<Integer, List<ReadObject>> feeds) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        JSONArray commonArray = new JSONArray();

        for (Map.Entry<Integer, List<ReadObject>> entry : feeds.entrySet())
        {
            Integer key = entry.getKey();
            List<ReadObject> list = entry.getValue();

            if (list.size() > 0)
            {
                ReadObject object = list.get(0);
                JSONObject json = new JSONObject();

                json.put("MID", object.mid);
                json.put("MPID", object.mpid);
                json.put("ObjectType", key);
                json.put("DateTime", object.getDatetimeUTC());

                JSONArray objectsArray = new JSONArray();

                for (ReadObject o : list)
                {
                    objectsArray.put(o.objectId);
                }

                json.put("ObjectList", objectsArray);

                commonArray.put(json);
            }
        }

        jbase.put("feedList", commonArray);

        return jbase;
    }

    public JSONObject buildFolderListRequest(String folderId, boolean rootOnly, boolean mediaOnly) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("FID", folderId);
        jbase.put("OnlyRoot", rootOnly);
        jbase.put("Media", mediaOnly);

        return jbase;
    }

    public JSONObject buildInviteRequest(String newId, String type) throws Exception
    {
        JSONObject jBase = buildAuthBase();

        jBase.put("InviteId", newId);
        jBase.put("InviteType", type);

        return jBase;
    }

    public JSONObject buildSessionRequest() throws Exception
    {
        JSONObject jbase = buildAuthBase();

        return jbase;
    }

    public JSONObject buildSearchRequest(String searchedText,
                                         String fromDate,
                                         String toDate,
                                         String filterMeetings,
                                         String filterMinutes,
                                         String filterDocuments,
                                         String filterMeetingsAttachments,
                                         String searchInRevisions,
                                         String searchInDescription,
                                         String searchInTags,
                                         String searchFullText)
            throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("searchedText", searchedText);
        jbase.put("fromDate", fromDate);
        jbase.put("toDate", toDate);
        jbase.put("filterMeetings", filterMeetings);
        jbase.put("filterMinutes", filterMinutes);
        jbase.put("filterDocuments", filterDocuments);
        jbase.put("filterMeetingsAttachments", filterMeetingsAttachments);
        jbase.put("searchInRevisions", searchInRevisions);
        jbase.put("searchinDescription", searchInDescription);
        jbase.put("searchInTags", searchInTags);
        jbase.put("searchFullText", searchFullText);

        return jbase;
    }

    public JSONObject buildFavouritesRequest(List<Attachment> attachments) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        JSONArray favouritesArray = new JSONArray();

        for (int i = 0; i < attachments.size(); i++)
        {
            Attachment a = attachments.get(i);

            JSONObject favourite = new JSONObject();

            favourite.put("ATID", a.atid);
            favourite.put("IsFavourite", a.isStar);
            // Uses the recorded star change date if set, else the current time in ISO UTC.
            favourite.put("CreationDate", a.starChangedDate != null ? a.starChangedDate : DateUtils.formatIsoUtc(new Date()));

            favouritesArray.put(favourite);
        }

        jbase.put("Favourites", favouritesArray);

        return jbase;
    }

    /**
     * Loads the revision bytes from local storage when not already in memory and keeps them on v.
     * Content is encoded only for status 1, using Base64.DEFAULT, which inserts line breaks; any
     * other status sends "".
     */
    public JSONObject buildRevisionRequest(AttachmentVersion v) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        if (v.dataContent == null)
        {
            v.dataContent = LocalFileManager.readVersion(v.avid);
        }

        jbase.put("RevisionATID", v.avid);
        jbase.put("OriginalATID", v.toAtid);
        jbase.put("Status", v.status);
        jbase.put("B64Content", v.status == 1 ? Base64.encodeToString(v.dataContent, Base64.DEFAULT): "");

        return jbase;
    }

    public JSONObject buildMessageRequest(ConversationMessage cm) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("ConversationId", cm.conversationID);
        jbase.put("MessageId", cm.messageID);
        jbase.put("Message", cm.message);

        // Marks the message synced at build time, before the request is sent.
        cm.isSync = true;

        return jbase;
    }

    public JSONObject buildTwoStepLoginRequest(String userName, String pwd, String hashedPwd, String code) throws Exception
    {
        JSONObject jbase = buildBaseJson(userName, pwd, hashedPwd);

        jbase.put("TwoStepCode", code);
        // SafeDevice is the negation of the rooted-device check.
        jbase.put("SafeDevice", !App.getInstance().isDeviceRooted());

        return jbase;
    }

    public JSONObject buildRefreshRequest(String userName, String refreshToken) throws Exception
    {
        JSONObject jbase = buildBaseJson(userName, "", "");

        jbase.put("refresh_token", refreshToken);

        return jbase;
    }

    public JSONObject buildUserNameRequest(String userName) throws Exception
    {
        JSONObject jbase = buildBaseJson(userName, "", "");

        return jbase;
    }

    public JSONObject buildPasswordResetRequest(String id, String userName, String newPassword, String code) throws Exception
    {
        JSONObject jbase = buildBaseJson(userName, "", "");

        jbase.put("RequestID", id);
        jbase.put("NewPassword", newPassword);
        jbase.put("NewPasswordCheck", newPassword);
        // The new password is sent twice as value and confirmation; a blank code becomes "".
        jbase.put("SecurityCode", StringUtils.isBlank(code) ? "" : code);

        return jbase;
    }

    public JSONObject buildAudioChunkRequest(AudioChunk audioChunk) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("PacketId", audioChunk.id);
        jbase.put("MID", audioChunk.mid);

        jbase.put("SRID", audioChunk.srid);

        jbase.put("ChunkNumber", audioChunk.chunkNumber);
        jbase.put("DeleteAudio", audioChunk.isDeleted);
        jbase.put("IsLast", audioChunk.isLast);
        // Only a retry count above 1 counts as a retry; e.g. 1 gives false and 2 gives true.
        jbase.put("IsRetry", audioChunk.retry > 1);
        jbase.put("AudioBase64", audioChunk.audioBase64);

        return jbase;
    }

    public Object buildPresenceRequest(String mid, String presenceMode, String comment) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("meetingID", mid);
        // A null presence mode and a comment that StringUtils.isValid rejects are both sent as "".
        jbase.put("PresenceModeID", presenceMode == null ? "" : presenceMode);
        jbase.put("PresenceModeComment", !StringUtils.isValid(comment) ? "" : comment);

        return jbase;
    }
    
    public JSONObject buildPresenceStatusRequest(String meetingId, int statusCode, boolean sendData) throws Exception
    {
        JSONObject jbase = buildAuthBase();

        jbase.put("meetingID", meetingId);
        jbase.put("statusCode", statusCode);
        jbase.put("PresenceCollect", sendData);

        return jbase;
    }
}
