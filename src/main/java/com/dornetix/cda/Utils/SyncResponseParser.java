/*
 * Turns JSON server responses into local data: each method reads the payload under the DATA key,
 * builds model objects with their fromJSON helpers, and writes them through the static data source
 * classes or into App.getInstance().state. The static meetingAttachments list links two steps:
 * saveMeetings and saveMeeting fill it with local attachments that the incoming meetings no longer
 * list, and deleteRemovedData, reached through processDeletions, adds them to the deletions and
 * clears the list. syncAllData therefore saves meetings before processing deletions. Many methods
 * throw on a missing key; the aggregate ones catch, log and return false.
 */
package com.dornetix.cda.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import com.dornetix.cda.App;
import com.dornetix.cda.AppState;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentFolderDataSource;
import com.dornetix.cda.DataSource.AttachmentVersionDataSource;
import com.dornetix.cda.DataSource.AudioChunkDataSource;
import com.dornetix.cda.DataSource.CommunicationDataSource;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.DataSource.ConversationDataSource;
import com.dornetix.cda.DataSource.LastUserMeetingDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.DataSource.MeetingMinutesDataSource;
import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.DataSource.NewsDataSource;
import com.dornetix.cda.DataSource.NoteDataSource;
import com.dornetix.cda.DataSource.PendingInviteDataSource;
import com.dornetix.cda.DataSource.PrincipalPictureDataSource;
import com.dornetix.cda.Helpers.AuthManager;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.PasswordPolicy;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Models.AttachmentVersion;
import com.dornetix.cda.Models.Communication;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Models.Conversation;
import com.dornetix.cda.Models.LastUserMeeting;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.MeetingMinutes;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Models.News;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.Models.PendingInvite;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Models.PrincipalLocalData;
import com.dornetix.cda.Models.PrincipalPicture;
import com.dornetix.cda.Models.SearchResult;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses server responses and stores their content locally.
 */
public class SyncResponseParser {

    /**
     * Holds across calls: set by saveMeetings and saveMeeting, then read and cleared by
     * deleteRemovedData. Null until the first meeting save; cleared only on the deletion path, so
     * a meeting save without a later deletion pass leaves the list for the next one.
     */
    private static List<Attachment> meetingAttachments = null;


    /**
     * Runs the full-sync steps in order and returns true only when all four finish; the first one
     * that throws stops the rest, and the error is logged.
     */
    public static boolean syncAllData(String serverResponseString) {

        boolean ok = false;
        try {

            // Companies go first, so state.companies holds the server's list before meetings and
            // deletions are applied.
            syncCompanies(serverResponseString);
            // Must run before processDeletions: it fills meetingAttachments, which the deletion
            // pass then removes.
            saveMeetings(serverResponseString);
            processDeletions(serverResponseString);
            savePrincipalPictures(serverResponseString);

            ok = true;
        } catch(Exception e) {
            Log.e("CDALOG", e.getMessage());
        }

        return ok;
    }

    /**
     * Upserts the PersonalNotes list; a missing key throws, and an empty or null list writes
     * nothing.
     */
    public static void saveNotes(String serverResponseString) throws Exception {

        JSONObject jsonObj = new JSONObject(serverResponseString);
        JSONObject data = jsonObj.getJSONObject("DATA");
        JSONArray notes = data.getJSONArray("PersonalNotes");
        List<Note> notesItems = Note.fromJSON(notes);
        if(notesItems != null && notesItems.size() > 0) {
            NoteDataSource.insertOrUpdateNoteList(notesItems);
        }
    }

    /**
     * Marks the AttachmentList entries as having personal versions for the meeting mid.
     */
    public static void saveAttachmentsWithPersonalVersions(String serverResponseString, String mid) throws JSONException {

        JSONObject jsonObj = new JSONObject(serverResponseString);
        JSONObject data = jsonObj.getJSONObject("DATA");
        JSONArray attachments = data.getJSONArray("AttachmentList");
        List<Attachment> attachmentsItems = Attachment.fromJSON(attachments);
        // The reset runs before the upsert and even when the list is null, so any attachment of
        // mid absent from this response ends with the flag cleared.
        AttachmentDataSource.resetAllFlagHasPersonalVersions(mid);
        if(attachmentsItems != null) {
            for(Attachment attachment : attachmentsItems) {
                // Sets the flag on every parsed item before the single batch write, so the stored
                // rows carry it.
                attachment.hasPersonalVersions = true;
            }
            AttachmentDataSource.insertOrUpdateAttachmentList(attachmentsItems, false);
        }
    }

    /**
     * A missing ParticipantsPictures key is not an error: null is passed to the data source
     * instead of a list.
     */
    public static void savePrincipalPictures(String serverResponseString) throws Exception {

        JSONObject jsonObj = new JSONObject(serverResponseString);
        JSONObject data = jsonObj.getJSONObject("DATA");
        JSONArray pictures = data.has("ParticipantsPictures") ? data.getJSONArray("ParticipantsPictures") : null;
        List<PrincipalPicture> pictureItems = pictures != null ? PrincipalPicture.fromJSON(pictures) : null;
        PrincipalPictureDataSource.insertOrUpdatePrincipalPictureList(pictureItems);
    }

    /**
     * Deletes the local audio chunk named by PacketId only when DATA exists and its result is
     * true; without DATA nothing happens, and a missing result or PacketId throws.
     */
    public static void handleAudioChunkDeleted(String serverResponseString) throws Exception {

        if(new JSONObject(serverResponseString).has("DATA")) {
            JSONObject deletedInfoList = new JSONObject(serverResponseString).getJSONObject("DATA");
            if(deletedInfoList.getBoolean("result")) {
                AudioChunkDataSource.deleteAudioChunk(deletedInfoList.getString("PacketId"));
            }
        }
    }

    /**
     * Replaces the current principal's access and refresh tokens and takes the expiry from the
     * access token's exp claim, decoded with the Auth0 JWT library.
     */
    public static void updateAuthTokens(String serverResponseString) throws Exception {
        JSONObject jsonMtghObj = new JSONObject(serverResponseString);
        JSONObject data = jsonMtghObj.getJSONObject("DATA");
        App.getInstance().state.principal.accessToken = data.getString("token");
        App.getInstance().state.principal.refreshToken = data.getString("refresh_token");

        // The token is decoded after it is stored, so a malformed token throws with the new
        // strings already in state but the old expiry date still set.
        com.auth0.android.jwt.JWT decodedJWT = new com.auth0.android.jwt.JWT(App.getInstance().state.principal.accessToken);
        App.getInstance().state.principal.accessTokenExpirationDate = decodedJWT.getExpiresAt();
    }


    /**
     * True only when TYPE equals DATA ignoring case, DATA is an object, and STATUS, if present,
     * equals OK ignoring case. Any parse error or missing key gives false.
     */
    public static boolean isResponseOk(String serverResponseString) {

        boolean ok = false;
        try {
            JSONObject jsonObj = new JSONObject(serverResponseString);

            if(jsonObj.getString("TYPE").equalsIgnoreCase("DATA")) {

                JSONObject data = jsonObj.getJSONObject("DATA");
                // rispota senza contenuti dati se ben formata è ok
                if(data != null) {
                    // A DATA object without STATUS counts as success; for example STATUS "ok"
                    // passes and STATUS "KO" fails.
                    ok = data.has("STATUS") ? data.getString("STATUS").equalsIgnoreCase("OK") : true;
                }
            }
        } catch(Exception e) {
            Log.e("CDALOG", "Error parsing response");
        }


        return ok;
    }

    /**
     * Returns the parsed SearchResults and also stores them in state.searchResults, so the caller
     * and the state see the same list.
     */
    public static List<SearchResult> parseSearchResults(String serverResponseString, App context) {

        List<SearchResult> searchResults;
        try {

            JSONObject jsonSearchResultsObj = new JSONObject(serverResponseString);
            JSONObject data = jsonSearchResultsObj.getJSONObject("DATA");

            // tutti i risultati della ricerca
            JSONArray searchResultsArray = data.getJSONArray("SearchResults");
            searchResults = SearchResult.fromJSON(searchResultsArray);
            // An empty result is kept as an empty list, so callers can tell "no results" apart
            // from the null set on a parse failure.
            searchResults = searchResults != null ? searchResults : new ArrayList<>();

        } catch(Exception e) {
            searchResults = null;
            Log.e("CDALOG", e.getMessage());
        }

        // Runs on both paths, so a failed parse also overwrites any earlier results in state with
        // null.
        context.state.searchResults = searchResults;
        return searchResults;
    }

    /**
     * Marks the attachment named by DATA.ATID as synchronized; a JSON error is logged and
     * swallowed, so callers cannot tell whether the flag was set.
     */
    public static void setAttachmentSynched(String serverResponseString) {

        try {
            JSONObject jsonObj = new JSONObject(serverResponseString);
            JSONObject data = jsonObj.getJSONObject("DATA");

            // aggiorno l'allegato impostando il flag sicnhronized a true
            AttachmentDataSource.setAttachmentSynch(data.getString("ATID"));

        } catch(JSONException e) {
            Log.e("CDALOG", String.format("Error UPLOAD_ATTACHMENT parsing: %s", e.getMessage()));
        }

    }

    /**
     * Applies each deletion list from the DeletedData object in its own try block, so one missing
     * or bad array does not stop the others; returns false if any block failed.
     */
    private static boolean deleteRemovedData(JSONObject deletedData) {

        // Starts true and is only turned false, so a single failing block makes the whole result
        // false.
        boolean ok = true;
        try {
            JSONArray deletedCompanies = deletedData.getJSONArray("DeletedCompanies");
            CompanyDataSource.deleteCompanyList(Company.getDeleted(deletedCompanies));
        } catch (Exception e) {
            ok = false;
            Log.e("CDALOG", "Error deleting removed companies");
        }

        try {
            JSONArray deleteAttachments = deletedData.getJSONArray("DeletedAttachments");
            List<Attachment> toDelete = Attachment.getDeleted(deleteAttachments);
            // rimuovo anche gli allegati raccolti dai meeting sincronizzati
            if(meetingAttachments != null && meetingAttachments.size() > 0) {
                for(Attachment toDeleteAttachment : meetingAttachments) {
                    if(!toDelete.contains(toDeleteAttachment)) {
                        toDelete.add(toDeleteAttachment);
                    }
                }
                meetingAttachments.clear();
            }
            AttachmentDataSource.deleteAttachmentList(toDelete);
        } catch (Exception e) {
            // Even when DeletedAttachments is missing or fails, the collected meeting attachments
            // are still deleted and the list is cleared.
            if(meetingAttachments != null && meetingAttachments.size() > 0) {
                AttachmentDataSource.deleteAttachmentList(meetingAttachments);
                meetingAttachments.clear();
            }
            ok = false;

            Log.e("CDALOG", "Error deleting removed attachments");
        }

        try {
            // The version deletions are built from the DeletedAttachments array through
            // AttachmentVersion.getDeleted.
            JSONArray deleteAttachmentVersions = deletedData.getJSONArray("DeletedAttachments");
            AttachmentVersionDataSource.deleteAttachmentVersionList(AttachmentVersion.getDeleted(deleteAttachmentVersions));
        } catch (Exception e) {
            ok = false;
            Log.e("CDALOG", "Error deleting removed attachment versions");
        }

        try {
            JSONArray deleteAttachmentFolders = deletedData.getJSONArray("DeletedFolders");
            AttachmentFolderDataSource.deleteAttachmentFolderList(AttachmentFolder.getDeleted(deleteAttachmentFolders));
        } catch (Exception e) {
            ok = false;
            Log.e("CDALOG", "Error deleting removed attachment folders");
        }

        try {
            JSONArray deletedNotes = deletedData.getJSONArray("DeletedNotes");
            NoteDataSource.deleteNoteList(Note.getDeleted(deletedNotes));
        } catch (Exception e) {
            ok = false;
            Log.e("CDALOG", "Error deleting removed notes");
        }

        try {
            JSONArray deletedMeetings = deletedData.getJSONArray("DeletedMeetings");
            MeetingDataSource.deleteMeetingList(Meeting.getDeleted(deletedMeetings));
        } catch (Exception e) {
            ok = false;
            Log.e("CDALOG", "Error deleting removed meetings");
        }

        try {
            JSONArray deletedPoints = deletedData.getJSONArray("DeletedMeetingPoints");
            MeetingPointDataSource.deleteMeetingPointList(MeetingPoint.getDeleted(deletedPoints));
        } catch (Exception e) {
            ok = false;
            Log.e("CDALOG", "Error deleting removed meeting points");
        }

        try {
            JSONArray deletedNews = deletedData.getJSONArray("DeletedInfoNews");
            NewsDataSource.deleteNewsList(News.getDeleted(deletedNews));
        } catch (Exception e) {
            ok = false;
            Log.e("CDALOG", "Error deleting removed news");
        }

        return ok;
    }

    /**
     * Returns the local attachments of the folder with id fid that the server copy does not list.
     * If the server copy lists none (null or empty), every local attachment of that folder is
     * returned.
     */
    public static List<Attachment> getFolderAttachments(AttachmentFolder cartella) {

        // Example: local folder holds a, b and c; server lists b, giving [a, c]. Server lists
        // nothing, giving [a, b, c].
        if(cartella.attachments != null && cartella.attachments.size() != 0) {
            return getAttachmentsNotInFolder(cartella);
        } else {
            return AttachmentDataSource.getAttachmentsInfolderWithId(cartella.fid, "");
        }
    }

    /**
     * Walks the folder tree depth first, adding each folder's stale attachments to
     * attachmentsList, and returns that same list, which the call mutates.
     */
    public static List<Attachment> collectFolderAttachments(AttachmentFolder cartella, List<Attachment> attachmentsList) {

        attachmentsList.addAll(getFolderAttachments(cartella));

        if(cartella.attachmentFolders != null && cartella.attachmentFolders.size() > 0) {
            for(AttachmentFolder subFolder : cartella.attachmentFolders) {
                // The recursion ignores the returned value because every level appends to the
                // shared list.
                collectFolderAttachments(subFolder, attachmentsList);
            }
        }

        return attachmentsList;
    }

    /**
     * Gathers stale attachments from the meeting's main folder tree and from each meeting point's
     * folder tree into one new list.
     */
    private static List<Attachment> collectMeetingAttachments(Meeting meeting) {

        ArrayList<Attachment> attachments = new ArrayList<>();
        if(meeting.AttachmentFolders != null) {
            collectFolderAttachments(meeting.AttachmentFolders, attachments);
        }

        if(meeting.meetingPoints != null) {
            for(MeetingPoint meetingPoint : meeting.meetingPoints) {
                collectFolderAttachments(meetingPoint.attachmentFolder, attachments);
            }
        }

        return attachments;
    }

    /**
     * Compares local folder content with the server copy using List.contains, so matching depends
     * on Attachment.equals.
     */
    private static List<Attachment> getAttachmentsNotInFolder(AttachmentFolder cartella) {

        List<Attachment> notInFolder = new ArrayList<>();
        List<Attachment> inFldAndNotInCartella = AttachmentDataSource.getAttachmentsInfolderWithId(cartella.fid, "");
        for(Attachment att : inFldAndNotInCartella) {
            if(!cartella.attachments.contains(att)) {
                notInFolder.add(att);
            }
        }
        return notInFolder;
    }

    /**
     * Decodes FileSource from Base64 and stores the bytes under each id in resType; returns false
     * and stores nothing if FileSource, ItemName or Extension is missing or the data does not
     * decode.
     */
    private static boolean saveLogoImages(JSONObject imageData, int[] resType) {
        boolean ok = false;

        try {
            String base64Data = imageData.getString("FileSource");
            // campi obbligatori
            imageData.getString("ItemName");
            // ItemName and Extension are read only to make them required: a missing one throws
            // before anything is stored.
            imageData.getString("Extension");

            if(resType != null && resType.length > 0) {
                for(int i : resType) {
                    // The same string is decoded for every id, so each id gets identical bytes; a
                    // null or empty array stores nothing but still returns true.
                    ThemeStorage.storeContent(i, Base64.decode(base64Data, Base64.DEFAULT));
                }
            }

            ok = true;

        } catch(Exception e) {
            Log.e("CDALOG", "WE DIDN'T EXPLODE PARSING A LOGO BUT IT WAS CLOSE! " + e.getMessage());
        }

        return ok;
    }

    /**
     * Copies server feature settings into app state. Each flag is false when its key is absent or
     * not a boolean, with one exception noted below, and the date fields are recomputed from the
     * current time.
     */
    public static void applySettings(String serverResponseString) throws JSONException {
        App context = App.getInstance();

        // A null or empty response leaves all state untouched; any other text that is not valid
        // JSON throws from the next line.
        if(serverResponseString == null || serverResponseString.isEmpty()) {
            return;
        }

        JSONObject jsonObj = new JSONObject(serverResponseString);

        try {
            // A missing CDA_API_VERSION sets apiVersion to null rather than keeping the old value.
            context.state.apiVersion = jsonObj.getString("CDA_API_VERSION");
        } catch (Exception e) {
            context.state.apiVersion = null;
        }

        // Each block below copies one server key into the state field it names, even when the key
        // and field names differ; the mapping is fixed here.
        if(jsonObj.has("NewsActive")) {
            try {
                context.state.newsActive = jsonObj.getBoolean("NewsActive");
            } catch (Exception e) {
                context.state.newsActive = false;
            }
        } else {
            context.state.newsActive = false;
        }

        if(jsonObj.has("SpeakerActive")) {
            try {
                context.state.showNotifications = jsonObj.getBoolean("SpeakerActive");
            } catch (Exception e) {
                context.state.showNotifications = false;
            }
        } else {
            context.state.showNotifications = false;
        }

        if(jsonObj.has("SpeakerTimeActive")) {
            try {
                context.state.allowCache = jsonObj.getBoolean("SpeakerTimeActive");
            } catch (Exception e) {
                context.state.allowCache = false;
            }
        } else {
            context.state.allowCache = false;
        }

        if(jsonObj.has("ChatActive")) {
            try {
                context.state.isDarkMode = jsonObj.getBoolean("ChatActive");
            } catch (Exception e) {
                context.state.isDarkMode = false;
            }
        } else {
            context.state.isDarkMode = false;
        }

        // This block has no else, so when UploadActive is absent isAnimated keeps its previous
        // value instead of becoming false.
        if(jsonObj.has("UploadActive")) {
            try {
                context.state.isAnimated = jsonObj.getBoolean("UploadActive");
            } catch (Exception e) {
                context.state.isAnimated = false;
            }
        }

        if(jsonObj.has("SURVEY_ENABLED")) {
            try {
                context.state.showTutorial = jsonObj.getBoolean("SURVEY_ENABLED");
            } catch (Exception e) {
                context.state.showTutorial = false;
            }
        } else {
            context.state.showTutorial = false;
        }

        if(jsonObj.has("MEDIA_ENABLED")) {
            try {
                context.state.isPinned = jsonObj.getBoolean("MEDIA_ENABLED");
            } catch (Exception e) {
                context.state.isPinned = false;
            }
        } else {
            context.state.isPinned = false;
        }

        if(jsonObj.has("DiscussionEnabled")) {
            try {
                context.state.isRecording = jsonObj.getBoolean("DiscussionEnabled");
            } catch (Exception e) {
                context.state.isRecording = false;
            }
        } else {
            context.state.isRecording = false;
        }

        if(jsonObj.has("SpeechToTextEnabled")) {
            try {
                context.state.isOnline = jsonObj.getBoolean("SpeechToTextEnabled");
            } catch (Exception e) {
                context.state.isOnline = false;
            }
        } else {
            context.state.isOnline = false;
        }

        if(jsonObj.has("DIGITAL_SIGNATURE")) {
            try {
                context.state.isMuted = jsonObj.getBoolean("DIGITAL_SIGNATURE");
            } catch (Exception e) {
                context.state.isMuted = false;
            }
        } else {
            context.state.isMuted = false;
        }

        if(jsonObj.has("DIGITAL_SIGNATURE_OTP")) {
            try {
                context.state.isCollapsed = jsonObj.getBoolean("DIGITAL_SIGNATURE_OTP");
            } catch (Exception e) {
                context.state.isCollapsed = false;
            }
        } else {
            context.state.isCollapsed = false;
        }

        if(jsonObj.has("DIGITAL_SIGNATURE_CLEAN_SIGN_ONEDIT")) {
            try {
                context.state.isExpanded = jsonObj.getBoolean("DIGITAL_SIGNATURE_CLEAN_SIGN_ONEDIT");
            } catch (Exception e) {
                context.state.isExpanded = false;
            }
        } else {
            context.state.isExpanded = false;
        }

        // LICENSEID is stored as text in pendingSearchUrl; absent or unreadable gives an empty
        // string.
        if(jsonObj.has("LICENSEID")) {
            try {
                context.state.pendingSearchUrl = jsonObj.getString("LICENSEID");
            } catch (Exception e) {
                context.state.pendingSearchUrl = "";                }
        } else {
            context.state.pendingSearchUrl = "";
        }

        // The two "start" fields and the two "end" fields are set from the current time through
        // DateUtils2.getRangeStart and getRangeEnd.
        context.state.lastOpenedDate = DateUtils2.getRangeStart(new Date());
        context.state.lastSeenDate = DateUtils2.getRangeStart(new Date());

        context.state.lastLoginDate = DateUtils2.getRangeEnd(new Date());
        context.state.lastModifiedDate = DateUtils2.getRangeEnd(new Date());

        try {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Read from the default shared preferences, not from the response; if
            // DateUtils.parseUtcDate throws, lastSyncDate is null.
            context.state.lastSyncDate = DateUtils.parseUtcDate(preferences.getString("key_last_sync_date", ""));
        } catch (Exception e) {
            context.state.lastSyncDate = null;
        }

        try {
            // MIN_APP_REQUIRED_ANDROID is stored as text in sortOrder; an absent key gives an
            // empty string.
            context.state.sortOrder = jsonObj.getString("MIN_APP_REQUIRED_ANDROID");
        } catch (Exception e) {
            context.state.sortOrder = "";             }
    }

    /**
     * Returns the new folder's FID and, in the same step, upserts every folder the response
     * carries, so folders changed on the server are stored too.
     */
    public static String saveFolderAndGetId(String serverResponseString) throws Exception {
        JSONObject jsonObj = new JSONObject(serverResponseString);
        JSONObject data = jsonObj.getJSONObject("DATA");

        // fid della nuova cartella inserita
        String fid = data.getString("FID");

        // utilizzo lo stesso parser usato da all data così mi aggiorna anche le cartelle modificate/create sul server
        JSONArray attachmentFolders = data.getJSONArray("AttachmentFolders");
        // Passes null as the second fromJSON argument, so the parsed folders get no parent object
        // from this call.
        List<AttachmentFolder> attachmentFolderItems = AttachmentFolder.fromJSON(attachmentFolders, null);
        if(attachmentFolderItems != null) {
            AttachmentFolderDataSource.insertOrUpdateAttachmentFolderList(attachmentFolderItems);
        }

        return fid;
    }

    /**
     * Reports the outcome of a save: a true DATA.result shows a long toast with the record_saved
     * string, an ERRORS array has each error_code logged, and a false result produces no output.
     */
    public static void handleSaveResult(String serverResponseString) throws Exception {
            JSONObject response = new JSONObject(serverResponseString);

            if (response.has("DATA")) {
                JSONObject data = response.getJSONObject("DATA");
                // A DATA object without result throws from here to the caller.
                boolean ok = data.getBoolean("result");
                if (ok) {
                    Context appContext = App.getInstance().getApplicationContext();
                    // show positive message
                    Toast.makeText(appContext, appContext.getString(R.string.record_saved), Toast.LENGTH_LONG).show();
                }
            } else if (response.has("ERRORS")) {
                JSONArray errors = response.getJSONArray("ERRORS");

                for (int i = 0; i < errors.length(); i++) {
                    JSONObject error = errors.getJSONObject(i);

                    // Errors without error_code are skipped silently; getInt also accepts a
                    // numeric string.
                    if (error.has("error_code")) {
                        int errorCode = error.getInt("error_code");
                        Log.e("CDALOG", "Failed to assign audio to meeting point. Error code: " + String.valueOf(errorCode));
                    }
                }
            }
    }

    /**
     * Upserts communications from DATA.result; a missing array throws, and an empty list writes
     * nothing.
     */
    public static void saveCommunications(String serverResponseString) throws Exception {

        JSONObject jsonCommunicationObj = new JSONObject(serverResponseString);
        JSONObject data = jsonCommunicationObj.getJSONObject("DATA");

        // comunicazioni
        JSONArray communicationArray = data.getJSONArray("result");
        List<Communication> communications = Communication.listFromJSON(communicationArray);
        if(communications != null && communications.size() > 0) {
            // Only a successful write is logged; a false return is ignored.
            if(CommunicationDataSource.insertOrUpdateCommunications(communications)) {
                Log.i(SyncResponseParser.class.getSimpleName(), "communications entry successful");
            }
        }
    }

    /**
     * Upserts the Conversations list, then prunes local conversations missing from it.
     */
    public static void saveConversations(String serverResponseString) throws Exception {

        JSONObject jsonComunicationObj = new JSONObject(serverResponseString);
        JSONObject data = jsonComunicationObj.getJSONObject("DATA");

        JSONArray comunications = data.getJSONArray("Conversations");
        List<Conversation> ComunicationsItems = Conversation.fromJSON(comunications);
        if(ComunicationsItems != null && ComunicationsItems.size() > 0) {
            // Insert comes before pruning, so deleteConversationsNotInList sees the incoming items
            // already stored.
            ConversationDataSource.insertOrUpdateConversationList(ComunicationsItems);

            // elimino le conversation non ricevute solo se nessuna conversation è attiva
            if(!ConversationNotifier.getInstance().isConversationActive()) {
                // Pruning is skipped while ConversationNotifier reports an active conversation,
                // and an empty server list skips both steps, so it never wipes all local
                // conversations.
                if(!ConversationDataSource.deleteConversationsNotInList(ComunicationsItems)) {
                    Log.e("CDALOG", "Error deleting some conversations");
                }
            }
        }
    }

    /**
     * Accepts the deletion data either as a DeletedData object or as the first element of a
     * DeletedDataInfo array; when both are missing, a JSONException is thrown before anything is
     * deleted.
     */
    public static boolean processDeletions(String serverResponseString) throws Exception {

        JSONObject jsonObjectData = new JSONObject(serverResponseString);
        JSONObject data = jsonObjectData.getJSONObject("DATA");

        JSONObject deleteDataInfo;
        if(data.has("DeletedData")) {
            deleteDataInfo = data.getJSONObject("DeletedData");
        } else {
            // nel caso l'oggetto è un arrayJson di un elemento
            JSONArray deletedArray = data.getJSONArray("DeletedDataInfo");
            // Only element 0 is read; further elements of DeletedDataInfo are ignored, and an
            // empty array throws.
            deleteDataInfo = deletedArray.getJSONObject(0).getJSONObject("DeletedData");
        }

        // Consumes and clears meetingAttachments, so the meeting save that filled it must come
        // first.
        boolean resultDeleted = deleteRemovedData(deleteDataInfo);

        // cancello in background i contenuti scaduti offline
        Thread openLoginThread = new Thread(() -> {
            try {
                LocalFileManager.deleteExpiredContent();
            } catch (Exception e) {
                Log.e("CDALOG", "Error in expired content check routine");
            }
        });
        // The expired-content cleanup runs on a new thread and is not awaited: the return value
        // reflects only deleteRemovedData, and cleanup errors are only logged.
        openLoginThread.start();


        return resultDeleted;
    }

    /**
     * Upserts the FavouriteAttachments list with the same false flag used by the other attachment
     * upserts here.
     */
    public static void saveFavouriteAttachments(String serverResponseString) throws JSONException {
        JSONObject jsonObj = new JSONObject(serverResponseString);
        JSONObject data = jsonObj.getJSONObject("DATA");
        JSONArray attachments = data.getJSONArray("FavouriteAttachments");
        List<Attachment> attachmentsItems = Attachment.fromJSON(attachments);
        if(attachmentsItems != null) {
            AttachmentDataSource.insertOrUpdateAttachmentList(attachmentsItems, false);
        }
    }

    /**
     * Has two modes chosen by state.isLoading: when set, saves version content from the sync item;
     * otherwise stores the attachment and makes it state.currentAttachment.
     */
    public static boolean saveAttachmentContent(JSONObject item, App context) {

        if(context.state.isLoading) {
            try {
                // Both flags are cleared before the save, so a thrown error leaves them false;
                // only a false return from saveDataContent sets isSearching back to true.
                context.state.isLoading = false;
                context.state.isSearching = false;

                // salvo contenuto versione da sync
                if(!AttachmentVersion.saveDataContent(item)) {
                    Log.e("CDALOG", "Error saving attachment version content");
                    context.state.isSearching = true;
                    return false;
                }

                return true;

            } catch (Exception e) {
                Log.e("CDALOG", e.getMessage());
                return false;
            }
        } else {
            try {
                // Also catches OutOfMemoryError, because loading the newest version content can
                // allocate the whole file.
                Attachment attachment = Attachment.fromJSON(item);
                AttachmentDataSource.insertOrUpdateAttachment(attachment, false);

                // Versions are re-read from the database after the upsert, so the attachment
                // carries every stored version, not only those in the item.
                List<AttachmentVersion> versionsDB = AttachmentVersionDataSource.getAllVersionsOfAttachmentId(attachment.atid);
                attachment.attachmentVersions = versionsDB;
                attachment.loadNewerVersionContent();

                context.state.currentAttachment = attachment;
            } catch (Exception | OutOfMemoryError e) {
                Log.e("CDALOG", e.getMessage());
                // On failure currentAttachment is cleared, so callers must not rely on an earlier
                // value after a false return.
                context.state.currentAttachment = null;
                return false;
            }
        }

        return true;
    }


    /**
     * Stores the Revisions list and attaches it to state.currentAttachment, which must be non-null
     * before this call.
     */
    public static void saveAttachmentVersions(String serverResponseString) throws Exception {

        JSONObject jsonVersionObj = new JSONObject(serverResponseString);
        JSONObject data = jsonVersionObj.getJSONObject("DATA");

        JSONArray versions = data.getJSONArray("Revisions");
        List<AttachmentVersion> attachmentVersionsItems = AttachmentVersion.fromJSON(versions);
        // A non-empty list sets hasPersonalVersions to true and replaces the in-memory versions;
        // an empty one sets it to false and keeps the old versions list.
        if(attachmentVersionsItems != null && attachmentVersionsItems.size() > 0) {
            AttachmentVersionDataSource.insertOrUpdateAttachmentVersionList(attachmentVersionsItems);
            App.getInstance().state.currentAttachment.attachmentVersions = attachmentVersionsItems;
            App.getInstance().state.currentAttachment.hasPersonalVersions = true;
        } else {
            App.getInstance().state.currentAttachment.hasPersonalVersions = false;
        }

        // Persists the updated flag on both paths.
        AttachmentDataSource.updateAttachment(App.getInstance().state.currentAttachment, false);
    }

    /**
     * Deletes local companies whose CPID (compared ignoring case) is missing from the server list,
     * then upserts the server list. If either list is null, nothing is deleted. Example: local A,
     * B and server B, C delete A, upsert B and C, and leave state.companies as [B, C].
     */
    public static void syncCompanies(String allDataInfoResponse) throws Exception {

        // The response must carry DATA.Companies; without it the method throws before touching
        // local data.
        JSONObject jsonObj = new JSONObject(allDataInfoResponse);
        JSONObject dataObject = jsonObj.getJSONObject("DATA");
        JSONArray companies = dataObject.getJSONArray("Companies");

        // tutte le compagnie di questo utente lette dal sever
        List<Company> companyItems = Company.fromJSON(companies);
        List<Company> oldCompanies = CompanyDataSource.getAllCompany();
        List<Company> toRemove = new ArrayList<>();

        if(companyItems != null && oldCompanies != null) {
            for (int i = 0; i < oldCompanies.size(); i++) {
                boolean found = false;
                for (int j = 0; j < companyItems.size(); j++) {
                    // Matching is by CPID ignoring case and scans the whole server list for each
                    // local company.
                    if (companyItems.get(j).CPID.equalsIgnoreCase(oldCompanies.get(i).CPID)) {
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    toRemove.add(oldCompanies.get(i));
                }
            }

            if (toRemove.size() > 0) {
                CompanyDataSource.deleteCompanyList(toRemove);
            }
        }

        CompanyDataSource.insertOrUpdateCompanyList(companyItems);
        // state.companies is read again after the update, so it matches the stored companies.
        App.getInstance().state.companies = CompanyDataSource.getAllCompany(); // compagnie locali lette dopo l'aggiornamento
    }

    /**
     * Copies only isNewFeed from the server list onto the matching companies in state.companies,
     * then writes that whole in-memory list back.
     */
    public static void updateCompanyFeeds(String serverResponseString) throws Exception {

        JSONObject jsonCpyObj = new JSONObject(serverResponseString);
        JSONObject data = jsonCpyObj.getJSONObject("DATA");
        JSONArray companies = data.getJSONArray("Companies");
        List<Company> companyList = Company.fromJSON(companies);
        if(companyList == null) {
            return;
        }

        // Uses the list kept in state, so syncCompanies or another loader must have set it first;
        // companies sent by the server but missing from it are ignored.
        List<Company> oldCompanies = App.getInstance().state.companies;
        for(Company company : companyList) {
            for(Company oldCompany : oldCompanies) {
                // Unlike syncCompanies, CPIDs are compared here with exact case.
                if(company.CPID.equals(oldCompany.CPID)) {
                    oldCompany.isNewFeed = company.isNewFeed;
                    break;
                }

            }
        }

        CompanyDataSource.updateCompanyList(oldCompanies);
    }

    /**
     * Saves up to three images, each only when its key is present and each in its own try block;
     * never throws, it only logs.
     */
    public static void saveCompanyLogos(String serverResponse) {

        try {
            JSONObject jsonObj = new JSONObject(serverResponse);
            JSONObject dataObject = jsonObj.getJSONObject("DATA");

            if(dataObject.has("CDALogo")) {
                try {
                    JSONObject cdaLogoObj = dataObject.getJSONObject("CDALogo");
                    // The same decoded image is stored under ids 2 and 3; the other two images use
                    // 4 and 1.
                    if(saveLogoImages(cdaLogoObj, new int[] {2, 3})) {
                        Log.d("CDALOG", "CDALogo SAVED");
                    } else {
                        Log.e("CDALOG", "ERROR SAVING CDALogo");
                    }
                } catch (Exception e) {
                    Log.e("CDALOG", "ERROR SAVING CDALogo");
                }                        }

            if(dataObject.has("CDALogoCustom")) {
                try {
                    JSONObject customLogoObj = dataObject.getJSONObject("CDALogoCustom");
                    if(saveLogoImages(customLogoObj, new int[] {4})) {
                        Log.d("CDALOG", "CDALogoCustom SAVED");
                    } else {
                        Log.e("CDALOG", "ERROR SAVING CDALogoCustom");
                    }
                } catch (Exception e) {
                    Log.e("CDALOG", "ERROR SAVING CDALogoCustom");
                }                        }

            if(dataObject.has("CDAWallpaper")) {
                try {
                    JSONObject wallpaperObj = dataObject.getJSONObject("CDAWallpaper");
                    if(saveLogoImages(wallpaperObj, new int[] {1})) {
                        Log.d("CDALOG", "CDAWallpaper SAVED");
                    } else {
                        Log.e("CDALOG", "ERROR SAVING CDAWallpaper");
                    }
                } catch (Exception e) {
                    Log.e("CDALOG", "ERROR SAVING CDAWallpaper");
                }                        }

        } catch (Exception e) {
            // Reached only when the response is not valid JSON or has no DATA object.
            Log.e("CDALOG", "ERROR GETTING DATA");
        }


    }

    /**
     * Stores one meeting, from DATA.Meeting or else the first element of DATA.Meetings, and makes
     * it state.currentMeeting.
     */
    public static void saveMeeting(String serverResponseString) throws Exception {

        JSONObject jsonObj = new JSONObject(serverResponseString);
        JSONObject dataObject = jsonObj.getJSONObject("DATA");

        Meeting meeting = null;
        if(dataObject.has("Meeting")) {
            JSONObject meetingObj = dataObject.getJSONObject("Meeting");
            meeting = Meeting.fromJSON(meetingObj);
        } else {
            // Without either key getJSONArray throws; an empty Meetings array leaves meeting null.
            JSONArray meetings = dataObject.getJSONArray("Meetings");
            if(meetings.length() > 0) {
                meeting = Meeting.fromJSON(meetings.getJSONObject(0));
            }
        }

        if(meeting != null) {
            // Marks the stored copy as fresh, with lastSyncDate set to now.
            meeting.needUpdate = false;
            meeting.lastSyncDate = new Date();
            // Replaces, not appends to, the shared stale-attachment list, collected before the
            // upsert so the comparison uses the local data before this save.
            meetingAttachments = collectMeetingAttachments(meeting);
            MeetingDataSource.insertOrUpdateMeeting(meeting);
        }

        // Deletions, and with them the stale attachments, are processed only when the response
        // carries deletion data.
        if (dataObject.has("DeletedDataInfo") || dataObject.has("DeletedData")) {
            processDeletions(serverResponseString);
        }

        // Set even when meeting is null, which clears the current meeting.
        App.getInstance().state.currentMeeting = meeting;
    }

    /**
     * Upserts DATA.MinuteList; a missing key or empty array writes nothing and does not throw.
     */
    public static void saveMeetingMinutes(String serverResponseString) throws Exception {

        JSONObject jsonObj = new JSONObject(serverResponseString);
        JSONObject dataObject = jsonObj.getJSONObject("DATA");

        JSONArray mets = null;
        List<MeetingMinutes> meetingsMinutesList = null;
        if(dataObject.has("MinuteList")) {
            mets = dataObject.getJSONArray("MinuteList");
            if ( mets.length() > 0 ) {
                meetingsMinutesList = MeetingMinutes.fromJSON( mets );
            }
        }

        if (meetingsMinutesList != null) {
            // salvo i verbali dei meeting
            MeetingMinutesDataSource.insertOrUpdateMeetingMinutesList(meetingsMinutesList);
        }
    }

    /**
     * Replaces all pending invites with the response's list.
     */
    public static void savePendingInvites(String serverResponseString) throws Exception {

        // Starts empty, so a response without PendingInvites still clears every stored invite.
        ArrayList<PendingInvite> pendingInviteList = new ArrayList<>();
        JSONObject jsonObj = new JSONObject(serverResponseString);
        JSONObject dataObject = jsonObj.getJSONObject("DATA");

        if(dataObject.has("PendingInvites")) {
            JSONArray pendingInvites = dataObject.getJSONArray("PendingInvites");
            pendingInviteList = PendingInvite.fromJSON(pendingInvites);
        }

        // Delete-all runs before the insert, so a failing insert can leave no invites stored.
        PendingInviteDataSource.deleteAllPendingInvite();
        PendingInviteDataSource.insertOrUpdatePendingInviteList(pendingInviteList);
    }

    /**
     * Sets needsRemoteLogout and, when it is true, initialises AuthManager with the DATA object.
     */
    public static void applyExternalAuth(String serverResponseString) throws Exception {

        App context = App.getInstance();
        JSONObject jsonObj = new JSONObject(serverResponseString);
        JSONObject dataObject = jsonObj.getJSONObject("DATA");

        try {
            // True only when UseExternalAuthentication is true and TOKEN_PROVIDER is not exactly
            // "CDA"; a missing key in either gives false.
            context.state.needsRemoteLogout = (dataObject.getBoolean("UseExternalAuthentication") && !dataObject.getString("TOKEN_PROVIDER").equals("CDA"));
        } catch (Exception e) {
            context.state.needsRemoteLogout = false;
        }

        if(context.state.needsRemoteLogout) {
            // inizializzo il gestore dell'autenticazione esterna
            AuthManager.init(dataObject);
        }
    }

    /**
     * Applies the logged-in principal's settings from DATA; only PID is required, and each other
     * key falls back to its own default.
     */
    public static void applyPrincipalSettings(String serverResponseString) throws Exception {

        App context = App.getInstance();
        JSONObject jsonObj = new JSONObject(serverResponseString);

        JSONObject dataObject = jsonObj.getJSONObject("DATA");

        context.state.principal.pid = dataObject.getString("PID");
        // The local record is loaded for the current server guid and user name, so
        // state.serverInfo and state.principal.userName must be set first.
        context.state.localData = context.secureStore.loadOfflineUser(context.getCurrentActivity(), context.state.serverInfo.guid, context.state.principal.userName);
        if(context.state.localData == null) {
            context.state.localData = new PrincipalLocalData();
        }

        try {
            // DeviceKind 1 means isDeviceShared true, any other number false; a missing value
            // gives true.
            context.state.localData.isDeviceShared = dataObject.getInt("DeviceKind") == 1;
        } catch (Exception e) {
            context.state.localData.isDeviceShared = true;           }

        try {
            context.state.isFirstLaunch = dataObject.getBoolean("usetwoStepCode");
        } catch (Exception e) {
            context.state.isFirstLaunch = false;             }

        try {
            context.state.retryCount = dataObject.getInt("twoStepCodeMode");
        } catch (Exception e) {
            context.state.retryCount = 0;
        }

        try {
            context.state.filterText = dataObject.getString("MFACode");
        } catch (Exception e) {
            context.state.filterText = "";
        }

        try {
            context.state.sortField = dataObject.getString("MFACodeImg");
        } catch (Exception e) {
            context.state.sortField = "";
        }

        try {
            // Example: IdleTimer 300 gives 300000; missing gives 0 and an error log.
            context.state.idleTimeout = dataObject.getLong("IdleTimer") * 1000; // viene preso in secondi e convertito in millis
        } catch (Exception e) {
            context.state.idleTimeout = 0;
            Log.e("CDALOG", "Error processing logout idle timer");
        }

        // PasswordPolicy reads its own keys from the same DATA object.
        context.state.passwordPolicy = new PasswordPolicy(dataObject);

        try {
            context.state.serverInfo.themeColor = dataObject.getString("MainColor");
            // The theme is applied only when MainColor is present; if setTheme throws, themeColor
            // is also reset to an empty string.
            ThemeStorage.setTheme(context.getCurrentActivity(), context.state.serverInfo);
        } catch (Exception e) {
            context.state.serverInfo.themeColor = "";
        }

        try {
            ThemeStorage.setErrorColor(dataObject.getString("WHATSNEW_COLOR"));
        } catch (Exception e) {
            // Without WHATSNEW_COLOR the fixed ARGB fallback colour is used.
            ThemeStorage.setErrorColor("#FFC02020");
        }

        try {
            context.state.localData.ExpirationDate = DateUtils.parseIsoDate(dataObject.getString("ExpirationDate"));
        } catch (Exception e) {
            context.state.localData.ExpirationDate = null;
        }

        try {
            // Both this and the next setting default to true when the key is missing.
            context.state.autoSync = dataObject.getBoolean("ENABLE_PASSWORD_RECOVERY");
        } catch (Exception e) {
            context.state.autoSync = true;
        }

        try {
            context.state.autoRefresh = dataObject.getBoolean("ENABLE_USER_PASSWORD_CHANGE");
        } catch (Exception e) {
            context.state.autoRefresh = true;
        }

        try {
            String folderName = dataObject.getString("XMEET_DOMAIN");
            if(!folderName.isEmpty()){

                if(!folderName.contains("https://")){
                    folderName = "https://" + folderName;
                }
            }
            context.state.lastFolderPath = folderName;
        } catch (Exception e) {
            context.state.lastFolderPath = "";
        }
    }

    /**
     * Splits DATA.ShareServerUrl into host, scheme and port and stores them in state fields
     * deviceToken, email and syncInterval.
     */
    public static void saveShareServerUrl(String serverResponseString) throws Exception {

        App context = App.getInstance();

        JSONObject jsonObj = new JSONObject(serverResponseString);
        JSONObject dataObject = jsonObj.getJSONObject("DATA");

        // A missing ShareServerUrl throws before any state changes.
        String deviceToken = dataObject.getString("ShareServerUrl");

        String host = null;
        String scheme = null;
        int port = 0;

        try {
            Uri uri = Uri.parse(deviceToken);
            host = uri.getHost();
            scheme = uri.getScheme();
            port = uri.getPort();
        } catch (Exception e) {
            Log.e("CDALOG", e.getMessage());
        }

        // Android's Uri.getPort returns -1 when the text has no explicit port, so only an explicit
        // port of 0 or an unparsable value leaves state unchanged.
        if(host != null && port != 0) {
            context.state.deviceToken = host;
            context.state.email = scheme;
            context.state.syncInterval = port;
        }
    }

    /**
     * Decodes DATA.ReportB64Data and writes it through LocalFileManager.writeReport, returning
     * true on success.
     */
    public static boolean saveReportFile(JSONObject msgObject) {
        AppState state = App.getInstance().state;
        Throwable error;

        try {
            JSONObject reportObject = msgObject.getJSONObject("DATA");
            String reportB64 = reportObject.getString("ReportB64Data");

            byte[] content = Base64.decode(reportB64, Base64.DEFAULT);
            // The report is named by state.statusText unless StringUtils.isBlank says it is blank,
            // in which case the current meeting's mid is used, so currentMeeting must then be set.
            LocalFileManager.writeReport(StringUtils.isBlank(state.statusText) ? state.currentMeeting.mid : state.statusText, content);

            return true;
        } catch (OutOfMemoryError oome) {
            try {
                oome.printStackTrace();
                Log.e("CDALOG", "OUT OF MEMORY ERROR!!!");
                return true;
            } catch (Exception | OutOfMemoryError e) {
                error = e;
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
                Log.e("CDALOG", "Errore parsing file report meeting!!!");
                return false;
            } catch (Exception | OutOfMemoryError e2) {
                error = e2;
            }
        }

        // Reached only when the logging inside one of the catch blocks throws.
        Log.e("CDALOG", error.getMessage());
        return false;
    }

    /**
     * Runs the attachment, recent-meeting, logo and news saves in that order; the first that
     * throws stops the rest and the method returns false.
     */
    public static boolean syncAttachmentsAndNews(String serverResponseString) {
        boolean ok = false;

        try {

            saveAttachments(serverResponseString);
            saveLastUserMeetings(serverResponseString);
            // saveCompanyLogos catches its own errors, so a logo failure never makes this method
            // return false.
            saveCompanyLogos(serverResponseString);
            saveLastNews(serverResponseString);

            ok = true;

        } catch(Exception e) {
            Log.e("CDALOG", e.getMessage());
        }

        return ok;
    }

    /**
     * Finishes an upload of state.currentVersion, or of the version fetched by HATID when none is
     * current.
     */
    public static void updateAttachmentVersion(String serverResponseString) throws Exception {

        JSONObject jsonUploadObj = new JSONObject(serverResponseString);

        JSONObject dataObject = jsonUploadObj.getJSONObject("DATA");
        AttachmentVersion serviceResultAttachment = App.getInstance().state.currentVersion;
        if(serviceResultAttachment == null) {
            // HATID is upper-cased before the lookup, matching how the ids are stored below.
            serviceResultAttachment = RequestManager.getInstance().getAttachmentVersion(dataObject.getString("HATID").toUpperCase());
        }

        if(serviceResultAttachment != null) {
            // Status 1 takes the update path; any other status deletes the local version under its
            // current avid.
            if(serviceResultAttachment.status == 1) {

                // Servers at version 3.0.0 or later return the new version id in HATID and the
                // parent in ATID; older ones return the version id in ATID.
                if (ServerVersionChecker.isVersionSupported("3.0.0")) {
                    // imposto il nuovo avid con quello ritornato dal server
                    serviceResultAttachment.avid = dataObject.getString("HATID").toUpperCase();
                    serviceResultAttachment.toAtid = dataObject.getString("ATID").toUpperCase();
                } else {
                    // uso l'ATID ritornato dal server come avid
                    serviceResultAttachment.avid = dataObject.getString("ATID").toUpperCase();
                }
                // ora è sincronizzata con il server
                serviceResultAttachment.isSync = true;

                byte[] encodedContent = serviceResultAttachment.dataContent;
                // The content is rewritten under the new avid so the file stays reachable by the
                // id stored next; an empty or null content writes no file.
                if (encodedContent != null && encodedContent.length > 0) {
                    // riscrivo il contenuto della versione con il nuovo avid
                    LocalFileManager.writeVersion(serviceResultAttachment.avid, encodedContent);
                }

                AttachmentVersionDataSource.insertOrUpdateAttachmentVersion(serviceResultAttachment);

                if (serviceResultAttachment.onlyLocal) {
                    // For a version that was only local, the server's fields are parsed from the
                    // same DATA object and merged in through updateLocalVersionToGeneral.
                    AttachmentVersion versionAfterUpload = AttachmentVersion.fromJSON(dataObject);
                    // aggiorno la versione locale con i dati ritornati dal server
                    AttachmentVersionDataSource.updateLocalVersionToGeneral(serviceResultAttachment, versionAfterUpload);
                }
            } else {
                AttachmentVersionDataSource.deleteAttachmentVersion(serviceResultAttachment.avid);
            }

        }    }
    /**
     * Makes the response's Attachments the only ones flagged as the principal's last documents.
     */
    public static void saveAttachments(String serverResponseString) throws JSONException {

        JSONObject jsonObj = new JSONObject(serverResponseString);
        JSONObject data = jsonObj.getJSONObject("DATA");
        JSONArray attachments = data.getJSONArray("Attachments");
        List<Attachment> attachmentsItems = Attachment.fromJSON(attachments);
        if(attachmentsItems != null) {
            // Flags are cleared before setting them on the new list; if fromJSON returns null, the
            // old flags remain.
            AttachmentDataSource.clearLastDocumentStatus();
            for(int i = 0; i < attachmentsItems.size(); i++) {
                attachmentsItems.get(i).principalLastDocument = true;
            }
            AttachmentDataSource.insertOrUpdateAttachmentList(attachmentsItems, false);
        }
    }
    /**
     * Replaces all stored recent meetings with the response's list; a null list leaves the stored
     * ones in place.
     */
    public static void saveLastUserMeetings(String serverResponseString) throws JSONException {
        JSONObject jsonObj = new JSONObject(serverResponseString);
        JSONObject data = jsonObj.getJSONObject("DATA");
        JSONArray lastusermeetings = data.getJSONArray("LastUserMeetings");
        List<LastUserMeeting> lastusermeetingsItems = LastUserMeeting.fromJSON(lastusermeetings);
        if (lastusermeetingsItems != null) {
            LastUserMeetingDataSource.deleteAllLastUserMeeting();
            LastUserMeetingDataSource.insertOrUpdateLastUserMeetingList(lastusermeetingsItems);
        }
    }
    /**
     * Only servers at version 2.6.0 or later send LastNews; older ones skip this step without
     * touching local news.
     */
    public static void saveLastNews(String serverResponseString) throws Exception {

        JSONObject jsonNewsObj = new JSONObject(serverResponseString);
        JSONObject data = jsonNewsObj.getJSONObject("DATA");

        // aggiungo le news
        if (ServerVersionChecker.isVersionSupported("2.6.0")) {
            JSONArray lastNewsArray = data.getJSONArray("LastNews");
            List<News> lastNewsList = News.fromJSON(lastNewsArray);
            // Expired news is removed before the new list is upserted.
            NewsDataSource.deleteAllExpiredNews();
            NewsDataSource.insertOrUpdateNewsList(lastNewsList);
        }
    }

    /**
     * Builds the Principal from DATA.Principal and fills credentials, tokens and several state
     * fields; returns null on any error, after some state fields may already have changed.
     */
    public static Principal parsePrincipal(String serverResponseString) {

        App context = App.getInstance();
        Principal principal = null;

        try {
            JSONObject jsonLoginObj = new JSONObject(serverResponseString);
            JSONObject data = jsonLoginObj.getJSONObject("DATA");
            JSONObject principalObj = data.getJSONObject("Principal");
            principal = Principal.fromJSON(principalObj);
            // copio le password dal principal corrente
            principal.pwd = context.state.principal.pwd;
            // The passwords come from the current state.principal, so it must be non-null.
            principal.hashedPwd = context.state.principal.hashedPwd;

            // With external authentication the tokens already held are kept; otherwise they come
            // from DATA, or are blanked with expiry set to now when DATA has no token.
            if(context.state.needsRemoteLogout) {
                principal.accessToken = context.state.principal.accessToken;
                principal.refreshToken = context.state.principal.refreshToken;
                principal.accessTokenExpirationDate = context.state.principal.accessTokenExpirationDate;
            } else {
                if (new JSONObject(serverResponseString).getJSONObject("DATA").has("token")){
                    principal.accessToken = new JSONObject(serverResponseString).getJSONObject("DATA").getString("token");
                    principal.refreshToken = new JSONObject(serverResponseString).getJSONObject("DATA").getString("refresh_token");
                    com.auth0.android.jwt.JWT decodedJWT = new com.auth0.android.jwt.JWT(principal.accessToken);
                    principal.accessTokenExpirationDate = decodedJWT.getExpiresAt();
                } else {
                    principal.accessToken = "";
                    principal.refreshToken = "";
                    principal.accessTokenExpirationDate = new Date();
                }
            }

            try {
                // PIN_LENGHT and ENABLE_PIN_FOR_MOBILE_OFFLINE are read from the top-level object,
                // not from DATA; missing values give 0 and false.
                context.state.pageSize = new JSONObject(serverResponseString).getInt("PIN_LENGHT");
            } catch (Exception e){
                context.state.pageSize = 0;
            }

            try {
                principal.enablePinForMobileOffline = new JSONObject(serverResponseString).getBoolean("ENABLE_PIN_FOR_MOBILE_OFFLINE");
            } catch (Exception e){
                principal.enablePinForMobileOffline = false;
            }

            try {
                // PSW_DAY_TO_EXPIRE is read from DATA; -1 marks it as missing.
                context.state.selectedPosition = new JSONObject(serverResponseString).getJSONObject("DATA").getInt("PSW_DAY_TO_EXPIRE");
            }catch (Exception e){
                context.state.selectedPosition = -1;
            }

            if(jsonLoginObj.getJSONObject("DATA").getJSONObject("Principal").has("HomePageWidgetsPosition")){
                JSONArray appo;
                // HomePageWidgetsPosition may arrive as a JSON array or as a string holding one;
                // both are parsed into the same array.
                if (jsonLoginObj.getJSONObject("DATA").getJSONObject("Principal").get("HomePageWidgetsPosition") instanceof String){
                    appo = new JSONArray(jsonLoginObj.getJSONObject("DATA").getJSONObject("Principal").getString("HomePageWidgetsPosition"));
                } else {
                    appo = jsonLoginObj.getJSONObject("DATA").getJSONObject("Principal").getJSONArray("HomePageWidgetsPosition");
                }

                String appo2= "";
                for (int i=0; i < appo.length(); i++) {
                    // Joins entries with commas and none at the end: ["a","b","c"] gives "a,b,c",
                    // and an empty array gives "".
                    appo2 += appo.getString(i) + (i == appo.length() - 1 ? "" : ",");
                }
                context.state.lastSearchTerm = appo2;
            } else {
                context.state.lastSearchTerm = "";
            }

        } catch(Exception e) {
            Log.e("CDALOG", e.getMessage());
            return null;
        }

        return principal;


    }

    /**
     * Upserts every meeting in DATA.Meetings and records their stale attachments for the deletion
     * pass.
     */
    public static void saveMeetings(String serverResponseString) throws Exception {

        JSONObject jsonMtghObj = new JSONObject(serverResponseString);
        JSONObject data = jsonMtghObj.getJSONObject("DATA");

        // le riunioni prese dal server
        JSONArray meetings = data.getJSONArray("Meetings");
        List<Meeting> meetingsList = Meeting.fromJSON(meetings);
        if(meetingsList != null) {
            // A fresh list replaces any earlier one, so only attachments from this response are
            // deleted later; a null meeting list leaves the previous list in place.
            meetingAttachments = new ArrayList<>();
            for(Meeting m : meetingsList) {
                // raccolgo gli allegati di ogni meeting
                meetingAttachments.addAll(collectMeetingAttachments(m));
            }
            // Collection happens before the upsert, so each folder is compared against the local
            // data as it was before this sync.
            MeetingDataSource.insertOrUpdateMeetingList(meetingsList);
        }
    }
}
