/*
 * Runs one server request per start intent, picked from the ServiceType serialized under
 * "CommandService", and hands each request to RequestManager with itself as the SyncCallback.
 * handleCommand reads shared app state (current meeting, attachment, import file) to build the
 * request. Responses come back through onProgress, which routes them by the type of the current
 * activity and, for MainActivity, by its current fragment, usually into a named store task.
 * onError only raises hasError, which the next onProgress passes to the receiving screen and then
 * clears. ServiceManager.stopService ends a command when nothing can be requested or its response
 * is handled.
 */
package com.dornetix.cda.Services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dornetix.cda.Activity.DocumentActivity;
import com.dornetix.cda.Activity.ImageViewActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.ProfileActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.DateFormatDataSource;
import com.dornetix.cda.DataSource.TimeZoneDataSource;
import com.dornetix.cda.Fragment.BaseFragment;
import com.dornetix.cda.Fragment.CommunicationListFragment;
import com.dornetix.cda.Fragment.ConversationListFragment;
import com.dornetix.cda.Fragment.FaqFragment;
import com.dornetix.cda.Fragment.FileExplorerFragment;
import com.dornetix.cda.Fragment.Home.HomeFragment;
import com.dornetix.cda.Fragment.MeetingListFragment;
import com.dornetix.cda.Fragment.MinutesFragment;
import com.dornetix.cda.Fragment.SearchFragment;
import com.dornetix.cda.Fragment.SingleMeetingFragment;
import com.dornetix.cda.Models.DateFormat;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Models.TimeZone;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.ServiceManager.ServiceType;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.callbacks.SyncCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RequestService extends IntentService implements SyncCallback {

    private final String logTag = this.getClass().getSimpleName();
    private App app;
    /**
     * Holds the ServiceType of the latest processed intent; onProgress uses it to stop the service
     * and onLowMemory to restart it, and each new intent overwrites it.
     */
    private ServiceType command;
    /**
     * Raised by onError and read by the next onProgress; it is passed to the receiving screen's
     * check and reset to false in the rejection branches.
     */
    private boolean hasError = false;

    public RequestService() {
        super("RequestService");
    }

    private void processIntent(Intent intent) {
        if (intent != null) {
            // app is first assigned here, so an onProgress that arrives before any intent is
            // processed finds it null and does nothing.
            this.app = App.getInstance();
            this.command = (ServiceType) intent.getSerializableExtra("CommandService");

            if (intent.getExtras() != null) {
                intent.getExtras().remove("CommandService");
            }

            handleCommand(intent);
        }
    }

    /**
     * A null command does nothing; each case issues at most one RequestManager call with this
     * service as callback, and cases whose inputs are missing may stop the service here.
     */
    private void handleCommand(Intent intent) {
        if (this.command != null) {
            Log.i(logTag, String.format("Command: %s", command.name()));

            ArrayList<String> pids;

            switch (command) {
                case WIDGET_LATEST_ATTACHMENTS:
                    RequestManager.getInstance().requestLatestAttachments(this);
                    break;
                case WIDGET_LATEST_MEETINGS:
                    RequestManager.getInstance().requestLatestMeetings(this);
                    break;
                case SYNCH_ALL:
                    RequestManager.getInstance().startSync(this);
                    // The last-sync date is stamped when the sync is started, not when its
                    // responses arrive, and is persisted as an ISO string with offset under
                    // "key_last_sync_date".
                    app.state.lastSyncDate = new Date();
                    PreferenceManager.getDefaultSharedPreferences(app).edit().putString(
                            "key_last_sync_date",
                            DateUtils.formatIsoWithOffset(app.state.lastSyncDate)).apply();
                    break;
                case GET_PROFILE_INFO:
                    // A false result means nothing is requested, so the command is stopped at
                    // once; otherwise onProgress stops GET_PROFILE_INFO once both reference tables
                    // are filled.
                    if (!RequestManager.getInstance().ensureReferenceData(this)) {
                        ServiceManager.getInstance().stopService(app.getCurrentActivity(), command);
                    }
                    break;
                case GET_MEETING_DETAIL:
                    // The meeting id comes from the current meeting, else from the meeting of the
                    // current attachment, else null; for example, with no meeting open but an
                    // attachment from meeting "m1" shown, "m1" is requested.
                    String meetingId = app.state.currentMeeting != null ?
                            app.state.currentMeeting.mid :
                            app.state.currentAttachment != null ?
                                    app.state.currentAttachment.meetingId : null;
                    if (StringUtils.isValid(meetingId)) {
                        RequestManager.getInstance().getMeetingDetails(this, true, meetingId);
                    } else {
                        ServiceManager.getInstance().stopService(app.getCurrentActivity(), command);
                    }
                    break;
                case GET_ATTACHMENT_REVISIONS:
                    // With no current attachment, nothing is requested and the service is not
                    // stopped in this case.
                    if (app.state.currentAttachment != null) {
                        RequestManager.getInstance().getAttachmentRevisions(this, app.state.currentAttachment.atid);
                    }
                    break;
                case GET_PERSONAL_NOTES:
                    if (app.state.currentAttachment != null) {
                        RequestManager.getInstance().getPersonalNotes(this, app.state.currentAttachment.atid);
                    }
                    break;
                case DELETED_DATA:
                    RequestManager.getInstance().getDeletedData(this);
                    break;
                case LOAD_PRINCIPAL_PICTURES:
                    pids = getPrincipalPictureIds();
                    // An empty list sends no request; the stop for a meeting or import file
                    // without principals happens inside getPrincipalPictureIds.
                    if (pids.size() > 0) {
                        RequestManager.getInstance().getPrincipalPictures(this, pids);
                    }
                    break;
                case GET_MEETINGS:
                    RequestManager.getInstance().getMeetingsList(this);
                    break;
                case GET_COMMUNCIATIONS:
                    // These commands pass the whole extras bundle on, and RequestManager reads the
                    // parameters it needs from it.
                    RequestManager.getInstance().getCommunications(this, intent.getExtras());
                    break;
                case GET_COMMUNCIATIONS_DETAIL:
                    RequestManager.getInstance().getCommunicationItemInfo(this, intent.getExtras());
                    break;
                case GET_CONVERSATIONS:
                    RequestManager.getInstance().getConversations(this, intent.getExtras());
                    break;
                case GET_CONVERSATIONS_POLLING:
                    RequestManager.getInstance().syncConversationsFromIntents(this);
                    break;
                case GET_CONVERSATIONS_LIST:
                    RequestManager.getInstance().getConversationsList(this, intent.getExtras());
                    break;
                case GET_MEETING_MINUTES:
                    RequestManager.getInstance().getMeetingMinuteList(this, intent.getExtras());
                    break;
                case RECORD_AUDIO_RETRY:
                    RequestManager.getInstance().retryAudioChunks(this);
                    break;
                case ADD_AUDIO_TO_MEETING_POINT:
                    RequestManager.getInstance().addAudioToMeetingPoint(this, intent.getExtras());
                    break;
                case SEND_POLL_VOTES:
                    RequestManager.getInstance().pollVote(this, intent.getExtras());
                    break;
                case GET_REPORT_MEETING:
                    RequestManager.getInstance().getReportMeeting(this, intent.getExtras());
                    break;
                default:
                    Log.i(logTag, "Unrecognized command");
                    // An unknown command is logged and its service is stopped so it does not stay
                    // registered.
                    ServiceManager.getInstance().stopService(app.getCurrentActivity(), command);
            }
        }
    }

    /**
     * Takes principals from the current meeting, or else from the import file when it was opened
     * from an external file, and collects every non-invalid ppid. If the chosen list is null or
     * empty, it stops the service and returns an empty list. The cast requires the meeting's
     * principal list to be an ArrayList.
     */
    private ArrayList<String> getPrincipalPictureIds() {
        ArrayList<String> pids = new ArrayList<>();
        ArrayList<Principal> principals = new ArrayList<>();

        if (app.state.currentMeeting != null) {
            principals = (ArrayList<Principal>) app.state.currentMeeting.principals;
        } else if (app.state.importFile != null && app.state.importFile.isOpenFromExternalFile()) {
            principals = app.state.importFile.visibilityUsersItem;
        }

        if (principals != null && principals.size() > 0) {
            for (Principal p: principals) {
                if (StringUtils.isValid(p.ppid)) {
                    pids.add(p.ppid);
                }
            }
        } else {
            ServiceManager.getInstance().stopService(app.getCurrentActivity(), command);
        }

        return pids;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent returns as soon as this thread starts, so the request and its callbacks
        // run on that separate thread.
        Thread thread = new Thread(() -> {
            processIntent(intent);
        }, "RequestService");
        thread.start();
    }

    @Override
    public void onTaskStart() {

    }

    /**
     * The command argument is the server command name from the response, not the ServiceType
     * stored in this.command; routing depends on which activity is in front when the response
     * arrives.
     */
    @Override
    public void onProgress(String result, String command) {
        Log.i(logTag, String.format("Command: %s", command));

        if (this.app != null) {
            if (app.getCurrentActivity() instanceof MainActivity) {
                MainActivity activity = (MainActivity) app.getCurrentActivity();
                // The pending request is removed before dispatch; its result decides afterwards
                // whether this service's command is stopped.
                boolean removeService = RequestManager.getInstance().removePendingRequest(command);
                BaseFragment fragment = null;

                // Only these fragment types receive results; with any other fragment in front, the
                // response is dropped but the pending request is still removed.
                if (activity.getCurrentFragment() instanceof HomeFragment) {
                    fragment = (HomeFragment) activity.getCurrentFragment();
                } else if (activity.getCurrentFragment() instanceof SingleMeetingFragment) {
                    fragment = (SingleMeetingFragment) activity.getCurrentFragment();
                } else if (activity.getCurrentFragment() instanceof FileExplorerFragment) {
                    fragment = (FileExplorerFragment) activity.getCurrentFragment();
                } else if (activity.getCurrentFragment() instanceof MeetingListFragment) {
                    fragment = (MeetingListFragment) activity.getCurrentFragment();
                } else if (activity.getCurrentFragment() instanceof SearchFragment) {
                    fragment = (SearchFragment) activity.getCurrentFragment();
                } else if (activity.getCurrentFragment() instanceof CommunicationListFragment) {
                    fragment = (CommunicationListFragment) activity.getCurrentFragment();
                } else if (activity.getCurrentFragment() instanceof ConversationListFragment) {
                    fragment = (ConversationListFragment) activity.getCurrentFragment();
                } else if (activity.getCurrentFragment() instanceof MinutesFragment) {
                    fragment = (MinutesFragment) activity.getCurrentFragment();
                } else if (activity.getCurrentFragment() instanceof FaqFragment) {
                    fragment = (FaqFragment) activity.getCurrentFragment();
                }

                if (fragment != null) {
                    dispatchToFragment(command, result, fragment);
                }

                if (removeService) {
                    ServiceManager.getInstance().stopService(app.getCurrentActivity(), this.command);
                }
            } else if (app.getCurrentActivity() instanceof ProfileActivity) {
                ProfileActivity act = (ProfileActivity) app.getCurrentActivity();
                switch (command) {
                    case "GetTimeZones":
                        List<TimeZone> ttl = TimeZone.fromJSON(result);
                        // A mismatch between inserted rows and parsed items is only logged; the
                        // spinners are refreshed either way, true for time zones and false for
                        // date formats.
                        if (TimeZoneDataSource.insertTimeZoneList(ttl) == ttl.size()) {
                            Log.d("CDALOG", "Table TimeZone populated correctly");
                        } else {
                            Log.d("CDALOG", "Error during TimeZone population");
                        }
                        act.refreshSpinners(true);
                        break;
                    case "GetCultureInfos":
                        List<DateFormat> list = DateFormat.fromJSON(result);
                        if (DateFormatDataSource.insertDateFormatList(list) == list.size()) {
                            Log.d("CDALOG", "Table DateFormats populated correctly");
                        } else {
                            Log.d("CDALOG", "Error during DateFormats population");
                        }
                        act.refreshSpinners(false);
                        break;
                }

                // GET_PROFILE_INFO stops only once both tables are populated, so the first of the
                // two responses leaves the service running.
                if (TimeZoneDataSource.isPopulated() && DateFormatDataSource.isPopulated()) {
                    ServiceManager.getInstance().stopService(app.getCurrentActivity(),
                            ServiceType.GET_PROFILE_INFO);
                }
            } else if (app.getCurrentActivity() instanceof DocumentActivity) {
                DocumentActivity activity = (DocumentActivity) app.getCurrentActivity();
                // A store task is started only when the response is valid and handleCommandResult
                // accepts it; in both outcomes the current command is stopped afterwards.
                if (activity.isValidResponse(result)
                        && activity.handleCommandResult(result, command, hasError)) {
                    switch (command) {
                        case "GetMeetingsDetail":
                        case "GetMeetingByMID":
                            activity.executeStoreTask( "StoreMeetingDetail", result, activity);
                            break;
                        case "GetPrincipalPictures":
                            activity.executeStoreTask( "StorePrincipalPictures", result, activity);
                            break;
                        case "GetPersonalNotes":
                            activity.executeStoreTask( "StorePersonalNotes", result, activity);
                            break;
                        case "GetConversations":
                            activity.executeStoreTask( "StoreConversations", result, activity);
                            break;
                        case "GetAttachmentRevisions":
                            activity.executeStoreTask( "StoreAttachmentRevisions", result, activity);
                            break;
                    }
                } else {
                    Log.i(logTag, String.format("Error during %s: %s", command, result));
                    // Clearing the flag means the next response is judged on its own.
                    hasError = false;
                }

                ServiceManager.getInstance().stopService(app.getCurrentActivity(), this.command);
            } else if (app.getCurrentActivity() instanceof ImageViewActivity) {
                ImageViewActivity activity = (ImageViewActivity) app.getCurrentActivity();
                // In this branch only GetConversations leads to a store task, and the service is
                // not stopped here.
                if (activity.loginUser(result, command, hasError)) {
                    switch (command) {
                        case "GetConversations":
                            activity.runServerTask( "StoreConversations", result, activity);
                            break;
                    }
                } else {
                    Log.i(logTag, String.format("Error during %s: %s", command, result));
                    hasError = false;
                }
            }
        }
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onError(Exception error) {
        // Only the flag is kept, not the exception; the next onProgress call acts on it.
        hasError = true;
    }

    /**
     * When confirmAction accepts the response, the command name is mapped to a store task name
     * started through showDialog, or forwarded to the fragment's onProgress for specific fragment
     * types. A rejected response calls onQueryChanged with the command and clears hasError.
     */
    private void dispatchToFragment(String command, String result, BaseFragment fragment) {
        if (fragment.confirmAction(result, command, hasError)) {
            SyncCallback listener = fragment;
            // For FileExplorerFragment, results other than these two go to its uploadDialog as
            // listener; for example, "GetMeetingsList" is stored with uploadDialog notified, while
            // "GetConversations" notifies the fragment itself.
            if (fragment instanceof FileExplorerFragment && !command.equals("GetConversations")
                    && !command.equals("GetCompaniesFeeds")) {
                listener = ((FileExplorerFragment) fragment).uploadDialog;
            }

            switch (command) {
                case "GetLogos":
                    fragment.showDialog("StoreLogos", result, listener);
                    break;
                case "GetLatestNews":
                    fragment.showDialog("StoreLatesNews", result, listener);
                    break;
                case "GetLatestAttachments":
                    fragment.showDialog("StoreLatestAttachments", result, listener);
                    break;
                case "GetLatestMeetings":
                    fragment.showDialog("StoreLatestMeetings", result, listener);
                    break;
                case "GetMeetingsDetail":
                case "GetMeetingByMID":
                    fragment.showDialog("StoreMeetingDetail", result, listener);
                    break;
                case "GetMeetingsList":
                    fragment.showDialog("StoreMeetingList", result, listener);
                    break;
                case "GetDeletedData":
                    fragment.showDialog("StoreDeletedData", result, listener);
                    break;
                case "GetPrincipalPictures":
                    fragment.showDialog("StorePrincipalPictures", result, listener);
                    break;
                case "GetRecentHomeChanges":
                    fragment.showDialog("StoreRecentHomeChanges", result, listener);
                    break;
                case "GetMeetings":
                    fragment.showDialog("StoreMeetings", result, listener);
                    break;
                case "GetConversations":
                    // FaqFragment handles conversations itself instead of through a store task.
                    if (fragment instanceof FaqFragment) {
                        fragment.onProgress(result, command);
                    } else {
                        fragment.showDialog("StoreConversations", result, listener);
                    }
                    break;
                case "GetCommunications":
                    // On any other fragment these responses are ignored.
                    if (fragment instanceof CommunicationListFragment) {
                        fragment.onProgress(result, command);
                    }
                    break;
                case "GetCommunicationItemInfo":
                    if (fragment instanceof CommunicationListFragment) {
                        fragment.onProgress(result, command);
                    }
                    break;
                case "GetConversationsList":
                    if (fragment instanceof FaqFragment) {
                        fragment.onProgress(result, command);
                    } else {
                        fragment.showDialog("StoreConversations", result, listener);
                    }
                    break;
                case "MeetingMinuteList":
                    if (fragment instanceof MinutesFragment) {
                        fragment.onProgress(result, command);
                    }
                    break;
                case "GetReportMeeting":
                    fragment.showDialog("StoreReportMeeting", result, listener);
                    break;
                case "AddAudioToMeetingPoint":
                    fragment.showDialog("CheckAddAudioToMeetingPoint", result, listener);
                    break;
                case "RecordAudio":
                    fragment.showDialog("AckRecordAudio", result, listener);
                    break;
                case "PollVote":
                    if (fragment instanceof SingleMeetingFragment) {
                        fragment.onProgress(result, command);
                    }
                    break;
                default:
                    Log.i(logTag, "Command unrecognized");
                    break;
            }
        } else {
            fragment.onQueryChanged(command);
            hasError = false;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Restarts the last command after a low memory notice, if one has been received.
        if (app != null && command != null) {
            ServiceManager.getInstance().startService(app.getCurrentActivity(), command);
        }
    }
}
