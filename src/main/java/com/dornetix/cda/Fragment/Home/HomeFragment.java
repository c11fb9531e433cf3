/*
 * Runs the home screen. It starts background sync services, takes their results in onProgress
 * keyed by action name, and updates widgets, the news badge, toolbar counts and a child fragment
 * to match. On tablets each widget type becomes a CdaWidgetView in widgetContainer. On phones the
 * same types label bottom-navigation items, and the chosen one is shown as a WidgetFragment or
 * NextMeetingsFragment in flHomeFragmentContainer. onResume marks currentScreen as "HOME",
 * rebuilds the widgets and then either starts the deleted-data service or reloads local data;
 * startHomeSync does nothing unless currentScreen is "HOME". Most shared state lives on app.state,
 * and pendingResponse2 carries an attachment response to attachmentRunnable on a worker thread.
 */
package com.dornetix.cda.Fragment.Home;

import static com.dornetix.cda.Utils.ServiceManager.ServiceType.DELETED_DATA;
import static com.dornetix.cda.Utils.ServiceManager.ServiceType.SYNCH_ALL;
import static com.dornetix.cda.Utils.ServiceManager.ServiceType.UPDATE_STATS;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CdaWidgetView;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.DataSource.NewsDataSource;
import com.dornetix.cda.DataSource.SysConfigDataSource;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.ParticipantsDialog;
import com.dornetix.cda.Dialog.PinDialog;
import com.dornetix.cda.Fragment.BaseFragment;
import com.dornetix.cda.Fragment.FileExplorerFragment;
import com.dornetix.cda.Fragment.MeetingListFragment;
import com.dornetix.cda.Fragment.NavigationDrawerFragment;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Helpers.ViewHolderRegistry;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.Disclamers;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.SysConfig;
import com.dornetix.cda.Utils.DateUtils2;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ScreenUtils;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda.annotation.AttachmentNavigator;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Serves as its own sync callback, widget listener and bottom-navigation listener, so the requests
 * and views it sets up report back into the methods of this same instance.
 */
public class HomeFragment extends BaseFragment implements
        View.OnClickListener,
        SyncCallback,
        CdaWidgetView.WidgetListener,
        BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Its refreshing state also works as an input lock: onClick and onNavigationItemSelected
     * ignore input while the spinner shows. It is stopped by refreshCompleted, the "GetMeetings"
     * query and the null StoreMeetingList reply.
     */
    private SwipeRefreshLayout swipeRefresh;

    private BottomNavigationView bottomNav;
    private LinearLayout widgetContainer;
    /**
     * These three are assigned only in the tablet branch of refreshWidgets, so on phones they stay
     * null and the code checks them before use.
     */
    private CdaWidgetView pastMeetingsWidget;
    private CdaWidgetView previewMeetingsWidget;
    private CdaWidgetView lastDocWidget;
    /**
     * The child fragment last placed in flHomeFragmentContainer; onProgress checks its type and
     * widget type to decide whether a phone-side update should reach it.
     */
    private Fragment currentFragment;
    /**
     * Holds the raw GetAttachmentByATID response until attachmentRunnable parses it; each consumer
     * sets it back to null when done.
     */
    private String pendingResponse2;
    /**
     * Set to this in onResume and passed by attachmentRunnable to StoreTask, so the stored
     * attachment comes back to onProgress as "StoreAttachment"; it is null before the first
     * onResume.
     */
    private SyncCallback syncCallbacks;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    /**
     * Reloads each tablet widget that exists. Used when the home page refreshes from local data
     * and when the recent-home-changes store returns nothing.
     */
    private void releaseWidgets() {
        if (lastDocWidget != null) {
            lastDocWidget.reload();
        }
        if (pastMeetingsWidget != null) {
            pastMeetingsWidget.reload();
        }
        if (previewMeetingsWidget != null) {
            previewMeetingsWidget.reload();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here so the meeting and attachment runnables it produces are ready before any
        // click or sync result arrives; it posts through the shared handler.
        loader = new AttachmentNavigator(getActivity(), this, handler);

        // Guests get no stats update, either here or in startRefresh.
        if (!app.state.isGuest) {
            ServiceManager.getInstance().startService(getActivity(), UPDATE_STATS);
        }
    }

    @Override
    public void onError(Exception ex) {
        // The flag goes into confirmAction on the next onProgress call, and the failure branch
        // there resets it to false.
        offline = true;
    }

    @Override
    public void onProgress(String syncResponse, String action) {
        // The loading dialog is dismissed first, whichever action this is and whether or not it is
        // accepted.
        RequestManager.getInstance().dismissLoadingDialog();
        // Results are acted on only while the fragment is attached and visible and confirmAction
        // accepts them; all other results take the else branch, which hides progress and shows an
        // error if the fragment is still attached.
        if (isVisible() && isAdded() && confirmAction(syncResponse, action, this.offline)) {
            switch (action) {
                // Second step of the online refresh: refreshOrSync starts DELETED_DATA, and its
                // reply starts SYNCH_ALL here. A reply containing "error" is reported, but the
                // full sync starts anyway.
                case "StoreDeletedData":
                    Log.d(HomeFragment.class.getSimpleName(),
                            String.format("%s: %s", action, syncResponse));
                    if (syncResponse.contains("error")) {
                        showMessage(getString(R.string.message_error_delete_obsolete_data));
                    }
                    ServiceManager.getInstance().startService(getActivity(), SYNCH_ALL);
                    break;
                // Tablets reload the preview widget. Phones update the current WidgetFragment only
                // when it shows MEETING_PREVIEW. Home data is then reloaded even for a null reply.
                case "StoreMeetings":
                    Log.d(HomeFragment.class.getSimpleName(),
                            String.format("%s: %s", action, syncResponse));
                    if (syncResponse != null) {
                        if (app.isTablet() && previewMeetingsWidget != null) {
                            previewMeetingsWidget.reload();
                        } else if (currentFragment instanceof WidgetFragment
                                && ((WidgetFragment) currentFragment).getWidgetType() == CdaWidgetView.WidgetType.MEETING_PREVIEW) {
                            ((WidgetFragment) currentFragment).updateWidgetView();
                        }
                    }
                    startHomeSync();
                    break;
                // Same routing as StoreMeetings, for the past-meetings widget, with no home reload
                // afterwards.
                case "StoreLatestMeetings":
                    Log.d(HomeFragment.class.getSimpleName(),
                            String.format("%s: %s", action, syncResponse));
                    if (syncResponse != null) {
                        if (app.isTablet() && pastMeetingsWidget != null) {
                            pastMeetingsWidget.reload();
                        } else if (currentFragment instanceof WidgetFragment
                                && ((WidgetFragment) currentFragment).getWidgetType() == CdaWidgetView.WidgetType.MEETING_PAST) {
                            ((WidgetFragment) currentFragment).updateWidgetView();
                        }
                    }
                    break;
                // Recounts unread news and pushes the value to the host's badge.
                case "StoreLatesNews":
                    Log.d(HomeFragment.class.getSimpleName(),
                            String.format("%s: %s", action, syncResponse));
                    updateNewsBadge();
                    break;
                case "StoreLatestAttachments":
                    Log.d(HomeFragment.class.getSimpleName(),
                            String.format("%s: %s", action, syncResponse));
                    if (syncResponse != null) {
                        if (app.isTablet() && lastDocWidget != null) {
                            lastDocWidget.reload();
                        } else if (currentFragment instanceof WidgetFragment
                                && ((WidgetFragment) currentFragment).getWidgetType() == CdaWidgetView.WidgetType.LAST_DOC) {
                            ((WidgetFragment) currentFragment).updateWidgetView();
                        }
                    }
                    break;
                // On success, saves app.state.localData as the offline user. On a null reply it
                // reports the error, stops the spinner and returns early, which skips the
                // pre-3.0.0 pending-request step below; orientation has already been unlocked by
                // then.
                case "StoreMeetingList":
                    if (syncResponse != null) {
                        Log.d("CDALOG", "STORE_MEETING_LIST response:" + syncResponse);
                        app.secureStore.saveOfflineUser(getActivity().getApplicationContext(),
                                app.state.localData);
                        pendingResponse2 = null;
                    } else {
                        Log.d("CDALOG", "STORE_MEETING_LIST NULL RESPONSE!");
                        handleErrorResponse(pendingResponse2);
                        unlockOrientation();
                        pendingResponse2 = null;
                        swipeRefresh.setRefreshing(false);
                        return;
                    }
                    break;
                // On success, reapplies the theme from the server info. On a null reply it reports
                // the error, reloads the tablet widgets and returns early, like StoreMeetingList.
                case "StoreRecentHomeChanges":
                    if (syncResponse != null) {
                        ThemeStorage.setTheme(getActivity().getApplicationContext(), app.state.serverInfo);
                        Log.d("CDALOG", "STORE_RECENTHOMECHANGES terminated:" + syncResponse);
                        pendingResponse2 = null;
                    } else {
                        Log.d("CDALOG", "STORE_RECENTHOMECHANGES NULL RESPONSE!");
                        handleErrorResponse(pendingResponse2);
                        unlockOrientation();
                        releaseWidgets();
                        pendingResponse2 = null;
                        return;
                    }
                    break;
                // currentAttachment is cleared first, so the later "StoreAttachment" reply treats
                // a still-null attachment as a failed store.
                case "GetAttachmentByATID":
                    Log.d("CDALOG", "GET_ATTACH response:" + syncResponse);
                    try {
                        app.state.currentAttachment = null;
                        handler.post(getProgressRunnable(getString(R.string.message_wait_a_sec)));
                        // Hands the raw response to attachmentRunnable on another thread. That
                        // runnable reads the field and then clears it; answers take their turn on
                        // it.
                        new Thread(() -> {
                            // The runnable object itself is the lock, so two replies cannot write
                            // and read pendingResponse2 at the same time.
                            synchronized (attachmentRunnable) {
                                pendingResponse2 = syncResponse;
                                attachmentRunnable.run();
                            }
                        }).start();
                    } catch (Exception ex) {
                        // Hides the progress posted above before reporting the error.
                        handler.post(getRefreshRunnable());
                        Log.d("CDALOG", "ERROR:" + ex.getMessage());
                        handleErrorResponse(syncResponse);
                        unlockOrientation();
                    }
                    break;
                // Result of the StoreTask started by attachmentRunnable; the document screen opens
                // only when the store left a current attachment.
                case "StoreAttachment":
                    try {
                        if (app.state.currentAttachment == null) {
                            handleErrorResponse(syncResponse);
                            unlockOrientation();
                            return;
                        }
                        Intent intent = new Intent(getActivity(), PrepareDocumentActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.d("CDALOG", "ERROR:" + e.getMessage());
                        handleErrorResponse(syncResponse);
                    }
                    break;
                // Hides progress, then opens app.state.currentMeeting through the loader. This
                // action is excluded from the home reload in the version step below.
                case "StoreMeetingDetail":
                    Log.d(HomeFragment.class.getSimpleName(),
                            String.format("%s: %s", action, syncResponse));
                    handler.post(getRefreshRunnable());
                    handler.post(loader.createMeetingRunnable(app.state.currentMeeting.mid, false));
                    break;
                // The parser stores the meeting, and the result is read back from
                // app.state.currentMeeting; a null there is reported as an error instead of
                // opening a meeting.
                case "GetMeetingByMID":
                    Log.d("CDALOG", "GET_MEETING_BY_MID response:" + syncResponse);
                    try {
                        SyncResponseParser.saveMeeting(syncResponse);
                        Meeting meeting = app.state.currentMeeting;
                        if (meeting == null) {
                            handleErrorResponse(syncResponse);
                            unlockOrientation();
                            return;
                        }
                        handler.post(loader.createMeetingRunnable(meeting.mid, false));
                    } catch (Exception ex) {
                        Log.d("CDALOG", "ERROR: " + ex.getMessage());
                        handleErrorResponse(syncResponse);
                    }
                    break;
                // After the invites are stored, MainActivity is asked to schedule an update of its
                // invite count.
                case "GetPendingInvites":
                    Log.d("CDALOG", "GET_PENDING_INVITE response:" + syncResponse);
                    try {
                        SyncResponseParser.savePendingInvites(syncResponse);
                        updateMainMenu();
                    } catch (Exception ex) {
                        Log.d("CDALOG", "ERROR: " + ex.getMessage());
                        handleErrorResponse(syncResponse);
                    }
                    break;
                // Replaces app.state.disclaimers with whatever Disclamers.fromJSON builds from the
                // reply.
                case "GetLocalizedStrings":
                    app.state.disclaimers = Disclamers.fromJSON(syncResponse);
                    break;
                // Reapplies the theme when logos are stored; no UI refresh follows.
                case "StoreLogos":
                    Log.d(HomeFragment.class.getSimpleName(),
                            String.format("%s: %s", action, syncResponse));
                    if (syncResponse != null) {
                        ThemeStorage.setTheme(getActivity().getApplicationContext(), app.state.serverInfo);
                        Log.d("CDALOG", "STORE_RECENTHOMECHANGES terminated:" + syncResponse);
                    }
                    break;
                // A presence reply only ever leads to an error message; nothing is done on
                // success.
                case "InsertPresence":
                    Log.d("CDALOG", "INSERT_PRESENCE response:" + syncResponse);
                    try {
                        if (!SyncResponseParser.isResponseOk(syncResponse)) {
                            handleErrorResponse(syncResponse);
                        }
                    } catch (Exception e) {
                        Log.d("CDALOG", "ERROR:" + e.getMessage());
                        handleErrorResponse(syncResponse);
                    }
                    break;
                // Refreshes the avatar through the drawer kept on app.state, if one is registered.
                case "StorePrincipalPictures":
                    Log.d(HomeFragment.class.getSimpleName(),
                            String.format("%s: %s", action, syncResponse));
                    NavigationDrawerFragment navigationDrawerFragment = app.state.navigationDrawer;
                    if (navigationDrawerFragment != null) {
                        navigationDrawerFragment.updateAvatar();
                    }
                    break;
                // Unsigned local attachments are cleaned first. The reply then goes to showDialog
                // together with the follow-up action name "StoreAttachmentsSignature" and this
                // callback.
                case "GetAttachmentsSignature":
                    Log.d(getClass().getSimpleName(),
                            String.format("%s: %s", action, syncResponse));
                    AttachmentDataSource.cleanUnsignedAttachment();
                    showDialog("StoreAttachmentsSignature", syncResponse, this);
                    break;
                // A non-null reply makes MainActivity schedule a new signature count for the
                // toolbar.
                case "StoreAttachmentsSignature":
                    Log.d(HomeFragment.class.getSimpleName(),
                            String.format("%s: %s", action, syncResponse));
                    if (syncResponse != null) {
                        updateMainToolbar();
                    }
                    break;
                default:
                    unlockOrientation();
                    break;
            }
            // removePendingRequest is called only for servers older than 3.0.0, because of
            // short-circuit evaluation. When it reports the action was pending, home data is
            // reloaded, except after StoreMeetingDetail, which has just opened a meeting.
            if (!ServerVersionChecker.isVersionSupported("3.0.0") && RequestManager.getInstance().removePendingRequest(action)) {
                if (!action.equals("StoreMeetingDetail")) {
                    startHomeSync();
                }
            }
        } else {
            // The rejected or detached path resets the offline flag and label and hides any
            // progress before messaging.
            offline = false;
            label = "";
            handler.post(getRefreshRunnable());
            if (isAdded() && isVisible()) {
                if (action.equals("GetAttachmentByATID")) {
                    showMessage(getString(R.string.attachment_not_found));
                } else {
                    showMessage(getString(R.string.message_generic_error));
                }
            }
        }
        // Reached by every path except the early returns, each of which unlocks on its own.
        unlockOrientation();
    }

    @Override
    public void onQueryChanged(String query) {
        // Reacts to query names reported by the sync layer: the latest-meetings and
        // latest-attachments widgets show their empty state, "GetMeetings" stops the spinner, and
        // any other name is ignored.
        switch (query) {
            case "GetLatestMeetings":
                if(pastMeetingsWidget != null){
                    pastMeetingsWidget.showEmpty();
                }
                break;
            case "GetMeetings":
                if(swipeRefresh != null) {
                    swipeRefresh.setRefreshing(false);
                }
                break;
            case "GetLatestAttachments":
                if(lastDocWidget != null){
                    lastDocWidget.showEmpty();
                }
                break;
        }
    }

    /**
     * No work is needed when a task starts or finishes; the callback interface requires both
     * methods.
     */
    @Override
    public void onTaskStart() {
    }

    @Override
    public void onFinish() {

    }

    /**
     * Views carry tags of the form "TYPE:param". For example, "MID:42" loads meeting 42 and
     * "NEXTMEETING:7" loads meeting 7 with the next-meeting flag. A tag without a colon makes
     * tag[1] throw, and the catch below handles it.
     */
    @Override
    public void onClick(View view) {
        try {
            // Clicks are dropped while a refresh is running, so navigation cannot start in the
            // middle of a sync.
            if (swipeRefresh.isRefreshing()) {
                return;
            }
            String[] tag = view.getTag().toString().split(":");
            String type = tag[0];
            String param1 = tag[1];
            if (type == null || param1 == null) {
                return;
            }
            switch (type) {
                case "NEXTMEETING":
                case "MID_LAST":
                case "MID":
                    // Shows the loading progress before the meeting runnable is posted.
                    handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                    startLoad(param1, type.equals("NEXTMEETING"));
                    break;
                // Both meeting lists are pushed onto the child back stack, so Back returns to the
                // home content; the two cases differ only in MeetingListFragment's first argument.
                case "ALLMEETINGS":
                    if (view.getRootView() != null) {
                        FragmentManager fragmentManager = getChildFragmentManager();
                        MeetingListFragment meetingListFragment = MeetingListFragment.newInstance(false, 0);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(com.pspdfkit.R.id.container, meetingListFragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    break;
                case "PREVIEWMEETINGS":
                    if (view.getRootView() != null) {
                        FragmentManager fragmentManager = getChildFragmentManager();
                        MeetingListFragment meetingListFragment = MeetingListFragment.newInstance(true, 0);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(com.pspdfkit.R.id.container, meetingListFragment);
                        transaction.addToBackStack(null);
                        transaction.commit();
                    }
                    break;
                case "CALENDAR":
                    // A repeat tap while already on "MEETINGS" does nothing. Setting "MEETINGS"
                    // also stops startHomeSync from running until onResume sets "HOME" again.
                    if (app.state.currentScreen.equals("MEETINGS")) {
                        break;
                    }
                    app.state.currentScreen = "MEETINGS";
                    FragmentManager myFragmentManager = getChildFragmentManager();
                    MeetingListFragment myMeetingListFragment = MeetingListFragment.newInstance(false, 1);
                    FragmentTransaction myTransaction = myFragmentManager.beginTransaction();
                    myTransaction.replace(com.pspdfkit.R.id.container, myMeetingListFragment);
                    myTransaction.addToBackStack("MEETINGS");
                    myTransaction.commit();
                    break;
                // Both document views push a FileExplorerFragment under the back-stack name "DOC";
                // they differ only in the title and the fifth argument.
                case "FAVOURITEDOCS":
                    if (view.getRootView() != null) {
                        FragmentManager fragmentManager = getChildFragmentManager();
                        String title = getString(R.string.label_favorites);
                        FileExplorerFragment fileExplorerFragment =
                                FileExplorerFragment.newInstance(null, title, null, null, 2, true, false);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(com.pspdfkit.R.id.container, fileExplorerFragment);
                        transaction.addToBackStack("DOC");
                        transaction.commit();
                    }
                    break;
                case "ALLDOCS":
                    if (view.getRootView() != null) {
                        FragmentManager fragmentManager = getChildFragmentManager();
                        String title = getString(R.string.label_companies);
                        FileExplorerFragment fileExplorerFragment =
                                FileExplorerFragment.newInstance(null, title, null, null, 0, true, false);
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.replace(com.pspdfkit.R.id.container, fileExplorerFragment);
                        transaction.addToBackStack("DOC");
                        transaction.commit();
                    }
                    break;
            }
        } catch (Exception e) {
            // Any failure in tag parsing or navigation ends here, including a tag with no colon.
            showMessage(null);
            Log.d("CDALOG", "ERROR:" + e.getMessage());
        }
    }

    @Override
    public void onWidgetOpened(CdaWidgetView.WidgetType widgetType) {
        // Forwards the widget's own view to MainActivity.onClick. The host must be a MainActivity,
        // or the cast throws.
        switch (widgetType) {
            case LAST_DOC:
                ((MainActivity) getActivity()).onClick(lastDocWidget);
                break;
            case MEETING_PAST:
                ((MainActivity) getActivity()).onClick(pastMeetingsWidget);
                break;
            case MEETING_PREVIEW:
                ((MainActivity) getActivity()).onClick(previewMeetingsWidget);
                break;
        }
    }

    @Override
    public void onItemSelected(CdaWidgetView.WidgetType widgetType, CdaWidgetView.WidgetItem item) {
        Log.i(HomeFragment.class.getSimpleName(), item.getTitle());
        switch (widgetType) {
            // Attachment loading runs on its own thread and receives the progress, update,
            // decrypting and pending runnables it reports through. Meetings are posted to the
            // handler after the progress is shown.
            case LAST_DOC:
                new Thread(loader.createAttachmentRunnable(item.getId(), false,
                        getProgressRunnable(getString(R.string.message_info_loading)),
                        getUpdateRunnable(),
                        getActionRunnable(getString(R.string.label_decryption_attachment)),
                        getPendingRunnable(), null)).start();
                break;
            case MEETING_PAST:
            case MEETING_PREVIEW:
                handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                handler.post(loader.createMeetingRunnable(item.getId(), false));
                break;
        }
    }

    /**
     * Shows a wait message and reruns the home reload from local data.
     */
    @Override
    public void onRetry() {
        handler.post(getProgressRunnable(getString(R.string.message_wait_a_sec)));
        startHomeSync();
    }

    /**
     * Loads a meeting by id through the loader; the flag tells it whether this is the next-meeting
     * shortcut.
     */
    @Override
    public void startLoad(String meetingId, boolean nextMeeting) {
        handler.post(loader.createMeetingRunnable(meetingId, nextMeeting));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        ((MainActivity) getActivity()).getActiveToolbarView();
        // Pull-to-refresh goes to startRefresh.
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        if (swipeRefresh != null) {
            swipeRefresh.setOnRefreshListener(() -> startRefresh());
        }

        // The next meeting is chosen here so the two header popups below have a meeting to show.
        app.state.selectedMeeting = MeetingDataSource.getNextMeeting(app.state.currentCompany);

        View headerCell3 = view.findViewById(R.id.header_cell_3);
        if (headerCell3 != null) {
            headerCell3.setOnClickListener(v -> showNextMeetingPopup(v));
        }
        View headerCell6 = view.findViewById(R.id.header_cell_6);
        if (headerCell6 != null) {
            headerCell6.setOnClickListener(v -> showMeetingDetailPopup(v));
        }

        // Only non-guests on servers at 3.7.10 or later take part. Muted users also request the
        // signature list, and all of them fetch pending invites.
        if (!app.state.isGuest && ServerVersionChecker.isVersionSupported("3.7.10")) {
            if (app.state.isMuted) {
                requestSignature();
            }
            RequestManager.getInstance().getPendingInvites(this);
        }

        // The bottom bar is shown only on phones and the widget area only on tablets;
        // refreshWidgets fills whichever one is visible.
        bottomNav = view.findViewById(R.id.homeBottomNavBar);
        bottomNav.setBackgroundColor(ThemeStorage.getPrimaryColor());
        bottomNav.setVisibility(app.isTablet() ? View.GONE : View.VISIBLE);
        bottomNav.setOnNavigationItemSelectedListener(this);

        view.findViewById(R.id.rlHomeFragmentContainerWidgets).setVisibility(app.isTablet() ?
                View.VISIBLE : View.GONE);
        widgetContainer = view.findViewById(R.id.homeFragmentContainderWidgets);

        // Uses NextMeetingsFragment when ViewHolderRegistry.getInstance() is null, and otherwise a
        // WidgetFragment built from the registry's primary and secondary views.
        currentFragment = ViewHolderRegistry.getInstance() == null ? NextMeetingsFragment.newInstance(this) :
                WidgetFragment.newInstance(
                        ViewHolderRegistry.getInstance().getPrimaryView(),
                        ViewHolderRegistry.getInstance().getSecondaryView()
                );
        // This uses the activity's fragment manager, not the child manager. It replaces when the
        // container already holds a fragment from an earlier view and adds when it is empty, so
        // fragments do not pile up.
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        if (fragmentManager.findFragmentById(R.id.flHomeFragmentContainer) == null) {
            fragmentTransaction.add(R.id.flHomeFragmentContainer, currentFragment);
        } else {
            fragmentTransaction.replace(R.id.flHomeFragmentContainer, currentFragment);
        }
        fragmentTransaction.commit();

        return view;
    }

    /**
     * Parses app.state.lastSearchTerm as comma-separated widget names, matched exactly. For
     * example, "PreviewMeetings,LastDocumentsViewed,PreviewMeetings" gives [MEETING_PREVIEW,
     * LAST_DOC], because the LinkedHashSet keeps first-seen order and drops repeats. A name with a
     * space after the comma matches no case and is skipped.
     */
    private void refreshWidgets() {
        if (!StringUtils.isBlank(app.state.lastSearchTerm)) {
            String[] selectables = app.state.lastSearchTerm.split(",");
            List<CdaWidgetView.WidgetType> widgetTypes = new ArrayList<>();
            for (String selected : selectables) {
                switch (selected) {
                    case "LastDocumentsViewed":
                        widgetTypes.add(CdaWidgetView.WidgetType.LAST_DOC);
                        break;
                    case "LastUserMeetings":
                        widgetTypes.add(CdaWidgetView.WidgetType.MEETING_PAST);
                        break;
                    case "PreviewMeetings":
                        widgetTypes.add(CdaWidgetView.WidgetType.MEETING_PREVIEW);
                        break;
                }
            }
            // A blank term leaves the earlier defaultNavItems as they were.
            app.state.defaultNavItems = new LinkedHashSet<>(widgetTypes);
        }

        if (app.isTablet()) {
            if (widgetContainer != null) {
                // The container is emptied before rebuilding, so repeated onResume calls do not
                // stack copies; the widget fields then point to the new views.
                widgetContainer.removeAllViews();
                if (app.state.defaultNavItems != null && !app.state.defaultNavItems.isEmpty()) {
                    for (CdaWidgetView.WidgetType widgetType : app.state.defaultNavItems) {
                        CdaWidgetView cdaWidgetView = new CdaWidgetView(getActivity(), widgetType);
                        if (widgetType.equals(CdaWidgetView.WidgetType.LAST_DOC)) {
                            // The last-documents widget is visible only while app.state.isPrinting
                            // is true.
                            cdaWidgetView.setVisibility(app.state.isPrinting ? View.VISIBLE : View.GONE);
                            lastDocWidget = cdaWidgetView;
                        } else if (widgetType.equals(CdaWidgetView.WidgetType.MEETING_PAST)) {
                            pastMeetingsWidget = cdaWidgetView;
                        } else if (widgetType.equals(CdaWidgetView.WidgetType.MEETING_PREVIEW)) {
                            previewMeetingsWidget = cdaWidgetView;
                        }
                        // Without an active session, each widget is at least 33.2% of screen
                        // height (2000 px gives 664). With a session, its width is set to 45% of
                        // screen width (1600 px gives 720).
                        if (!hasActiveSession()) {
                            cdaWidgetView.setMinimumHeight((int) (ScreenUtils.getScreenHeight(getActivity()) * 0.332f));
                        } else {
                            cdaWidgetView.getLayoutParams().width = (int) (ScreenUtils.getScreenWidth(getActivity()) * 0.45f);
                        }
                        cdaWidgetView.setOnWidgetViewListener(this);
                        widgetContainer.addView(cdaWidgetView);
                    }
                }
            }
        } else {
            // Menu item 0 is left as it is. Items from index 1 take the widget types in set order,
            // stopping when the menu runs out, and later items are hidden. With 4 items and 2
            // types, items 1 and 2 are filled and item 3 is hidden; with 5 types, items 1 to 3 are
            // filled and the loop stops at i = 4.
            if (app.state.defaultNavItems != null && !app.state.defaultNavItems.isEmpty()) {
                int i = 1;
                Menu menu = bottomNav.getMenu();

                for (CdaWidgetView.WidgetType widgetType : app.state.defaultNavItems) {
                    if (menu.size() < i + 1) {
                        break;
                    }
                    menu.getItem(i).setVisible(true);
                    MenuItem menuItem = menu.getItem(i++);
                    setMenuItem(menuItem, widgetType);
                }

                for (int j = i; j < menu.size(); j++) {
                    menu.getItem(j).setVisible(false);
                }
            }
        }
    }

    /**
     * Title and small icon both come from the widget type's resource ids.
     */
    private void setMenuItem(MenuItem item, CdaWidgetView.WidgetType type) {
        item.setTitle(getString(type.getTitleRes()));
        item.setIcon(ContextCompat.getDrawable(getActivity(), type.getSmallIconRes()));
    }

    /**
     * Each call starts a new thread running refreshRunnable, and only while the home screen is
     * current.
     */
    private void startHomeSync() {
        if (app.state.currentScreen.equals("HOME")) {
            Thread thread = new Thread(refreshRunnable);
            thread.start();
        }
    }

    /**
     * Loads home data from the local store off the UI thread. On tablets it first selects the next
     * meeting, then gets meetings from the default start date up to lastLoginDate, or up to the
     * range end of now when that is null. The finally block unlocks orientation and hides progress
     * 100 ms later, on success or failure.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (app.isTablet()) {
                    loadNextMeeting();
                }
                app.state.meetings = MeetingDataSource.getAllMeetingBetweenNoPreview(
                        DateUtils2.getDefaultStartDate(),
                        app.state.lastLoginDate != null ? app.state.lastLoginDate : DateUtils2.getRangeEnd(new Date()),
                        app.state.currentCompany);
                // The UI update is skipped if the fragment was detached while the query ran,
                // because getActivity() would no longer be usable.
                if (HomeFragment.this.isAdded()) {
                    getActivity().runOnUiThread(() -> refreshCompleted());
                }
            } catch (Exception ex) {
                Log.e("CDALOG", "Error updating home page!");
            } finally {
                unlockOrientation();
                handler.postDelayed(getRefreshRunnable(), 100);
            }
        }

        // Runs on the UI thread. It stops the spinner, reveals the tablet widgets, refreshes a
        // NextMeetingsFragment child, and asks MainActivity to update its toolbar count and
        // next-meeting info.
        private void refreshCompleted() {
            Log.i(HomeFragment.class.getSimpleName(), "Refresh completed!!!");
            if (swipeRefresh != null) {
                swipeRefresh.setRefreshing(false);
            }
            if (app.isTablet() && widgetContainer != null) {
                widgetContainer.setVisibility(View.VISIBLE);
            }

            if (currentFragment instanceof NextMeetingsFragment) {
                ((NextMeetingsFragment) currentFragment).updateMeetingsList();
                ((NextMeetingsFragment) currentFragment).updateFreeSpace();
                ((NextMeetingsFragment) currentFragment).updateLastSync();
            }
            updateMainToolbar();
            ((MainActivity) getActivity()).updateNextMeetingInfo();
        }
    };

    /**
     * Principals are filled in only when the meeting does not have them yet, which avoids a second
     * lookup on later refreshes.
     */
    private void loadNextMeeting() {
        app.state.selectedMeeting = MeetingDataSource.getNextMeeting(app.state.currentCompany);
        if (app.state.selectedMeeting != null && app.state.selectedMeeting.meeting2Principals == null) {
            app.state.selectedMeeting = MeetingDataSource.fillMeeting(app.state.selectedMeeting);
        }
    }

    /**
     * Runs under the lock taken in onProgress. It reads DATA.Attachment from pendingResponse2 and
     * stores it through a StoreTask on the thread pool, whose reply comes back as
     * "StoreAttachment". A parse error is reported and progress is hidden. An OutOfMemoryError
     * only hides progress. Either way the field is cleared.
     */
    private Runnable attachmentRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                StoreTask task = new StoreTask(syncCallbacks);
                JSONObject obj = new JSONObject(pendingResponse2).getJSONObject("DATA");
                JSONObject json_attachment = obj.getJSONObject("Attachment");
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        "StoreAttachment", app, json_attachment);
            } catch (Exception ex) {
                Log.d("CDALOG", "ERROR:" + ex.getMessage());
                handleErrorResponse(pendingResponse2);
                handler.postDelayed(getRefreshRunnable(), 100);
            } catch (OutOfMemoryError e) {
                Log.d("CDALOG", "ERROR:" + e.getMessage());
                handler.postDelayed(getRefreshRunnable(), 100);
            }
            pendingResponse2 = null;
        }
    };

    /**
     * Runs on a worker thread started by onStatus. It needs app.state.currentAttachment to be set,
     * reads the saved file content into it, and loads any newer version. The document screen opens
     * at 50 ms, before the progress is hidden at 100 ms.
     */
    private void loadAttachmentContent() {
        Attachment attachment = app.state.currentAttachment;
        attachment.dataContent = LocalFileManager.readAttachmentContent(attachment.atid, attachment.extension);
        app.state.currentAttachment.loadNewerVersionContent();
        handler.postDelayed(getRefreshRunnable(), 100);
        handler.postDelayed(() -> openPrepareDocument(), 50);
    }

    private void openPrepareDocument() {
        Intent intent = new Intent(getActivity(), PrepareDocumentActivity.class);
        startActivity(intent);
    }

    /**
     * Swaps the home container in the activity's fragment manager without a back-stack entry, so
     * Back does not return to the previous tab.
     */
    private void replaceContainerFragment() {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.flHomeFragmentContainer, currentFragment);
        fragmentTransaction.commit();
    }

    /**
     * When online is allowed, this starts the deleted-data service, whose reply leads on to
     * SYNCH_ALL in onProgress. Otherwise it reloads the tablet widgets and the local home data.
     */
    private void refreshOrSync(){
        if(isOnlineAllowed()) {
            ServiceManager.getInstance().startService(getActivity(), DELETED_DATA);

            firstCreate = false;
        } else {
            releaseWidgets();
            startHomeSync();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first-PIN dialog appears once: the config value is set to false and saved before the
        // dialog is shown.
        SysConfig pinPopupConfig = SysConfigDataSource.getSysConfigByName("pinPopup");
        if(pinPopupConfig != null &&
                pinPopupConfig.isValueBoolean() &&
                Boolean.parseBoolean(pinPopupConfig.sys_value)) {
            pinPopupConfig.sys_value = String.valueOf(false);
            SysConfigDataSource.updateSysConfig(pinPopupConfig);
            PinDialog.newInstance(true).show(getChildFragmentManager(), "first_pin_set");
        }

        // selectedPosition is used as the number of days in the password warning, and -1 means no
        // warning. For example, 3 shows the message with "3" and then resets it to -1 so the
        // warning is not repeated.
        if(!app.state.needsRemoteLogout && app.state.selectedPosition > -1) {
            GenericDialog.newInstance(0, getString(R.string.label_warning),
                    getString(R.string.warning_password_day_to_expire, String.valueOf(app.state.selectedPosition)),
                    null, getString(R.string.label_OK), null, null, null, null, false).show(getChildFragmentManager(), "password_will_expire");
            app.state.selectedPosition = -1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the sync starts so any attachment stored after this point reports back here.
        syncCallbacks = this;
        app.state.currentScreen = "HOME";
        refreshWidgets();
        // Clearing the four dates on tablets makes refreshRunnable fall back to the range end of
        // now, and a full sync starts on each resume.
        if(app.isTablet() && !app.state.isGuest) {
            app.state.lastOpenedDate = null;
            app.state.lastLoginDate = null;
            app.state.lastSeenDate = null;
            app.state.lastModifiedDate = null;
            ServiceManager.getInstance().startService(getActivity(), SYNCH_ALL);
        }
        refreshOrSync();
    }

    @Override
    public void onPause() {
        // Removes every pending post on the handler, including delayed progress-hiding and
        // document-opening runnables, so none of them run while paused.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Guests get a toast and the spinner is turned off at once. Other users start a full sync and
     * a stats update and repeat the signature and invite requests from onCreateView. Their spinner
     * stops later in refreshCompleted or onQueryChanged.
     */
    private void startRefresh() {
        if (!app.state.isGuest) {
            Log.d("CDALOG", "Refresh start...");
            swipeRefresh.setRefreshing(true);
            ServiceManager.getInstance().startServices(getActivity(), SYNCH_ALL, UPDATE_STATS);
            if (!app.state.isGuest && ServerVersionChecker.isVersionSupported("3.7.10")) {
                if (app.state.isMuted) {
                    requestSignature();
                }
                RequestManager.getInstance().getPendingInvites(this);
            }
        } else {
            Toast.makeText(getActivity(), R.string.message_refresh_available_online, Toast.LENGTH_LONG).show();
            swipeRefresh.setRefreshing(false);
        }
    }

    private void showNextMeetingPopup(View v){
        if(((App) getActivity().getApplication()).state.selectedMeeting == null) {
            return;
        }

        // The dialog is placed against the header cell, using its top, its distance from the right
        // edge of the screen and its width. For example, a 1200 px screen and a cell ending at
        // 1000 px give right = 200.
        int top = ViewUtils.getTopRelativeTo(v, null);
        int right =  ScreenUtils.getScreenWidth(getActivity()) - ViewUtils.getRightRelativeTo(v, null);
        int width = v.getWidth();
        ParticipantsDialog.newInstance(app.state.selectedMeeting.mid, false, true, top, right, width).show(getActivity().getSupportFragmentManager(), "test");
    }

    private void showMeetingDetailPopup(View v){
        if(((App) getActivity().getApplication()).state.selectedMeeting == null) {
            return;
        }

        int top = ViewUtils.getTopRelativeTo(v, null);
        int right =  ScreenUtils.getScreenWidth(getActivity()) - ViewUtils.getRightRelativeTo(v, null);
        int width = v.getWidth();
        // Unlike the next-meeting popup, this passes true as the second flag, and passes the
        // user's CanViewHiddenGuests capability for the meeting's cpid.
        ParticipantsDialog.newInstance(app.state.selectedMeeting.mid, true,
                CapabilityDataSource.canUserPerformAction("CanViewHiddenGuests", app.state.selectedMeeting.cpid)
                , top, right, width).show(getActivity().getSupportFragmentManager(), "test");
    }

    @Override
    public void onStatus(int command, String status) {
        try {
            // Status strings are "TYPE:param". The param must be there but is not used. A string
            // with no colon throws and ends in the catch, which hides progress.
            String[] tag = status.split(":");
            String type = tag[0];
            String param = tag[1];
            if (type == null || param == null) {
                return;
            }
            int eventTag;
            switch (type) {
                // Turns the type into an event code: "DELETEOLD:1" gives 2, which deletes old
                // meetings and attachments and reloads home. "NOTNOW" gives 1, which does nothing.
                // Unknown types give -1 and are ignored.
                case "NOTNOW":
                    eventTag = 1;
                    break;
                case "DELETEOLD":
                    eventTag = 2;
                    break;
                case "CONFIRMOPENATTACHMENT":
                    eventTag = 3;
                    break;
                case "offline_open_meeting":
                    eventTag = 0;
                    break;
                default:
                    eventTag = -1;
            }
            switch (eventTag) {
                case 0:
                    handler.post(loader.createMeetingRunnable(app.state.currentMeeting.mid, false));
                    break;
                case 1:
                    break;
                case 2:
                    MeetingDataSource.deleteOldMeetings();
                    AttachmentDataSource.deleteOldAttachments();
                    handler.post(getProgressRunnable(getString(R.string.message_preparing_home)));
                    startHomeSync();
                    break;
                case 3:
                    // File reading runs off the UI thread, and the progress message is posted
                    // through the handler.
                    new Thread(() -> loadAttachmentContent()).start();
                    handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                    break;
            }
        } catch (Exception e) {
            handler.post(getRefreshRunnable());
            Log.e("CDALOG", "Error in fragment interactions to LoginActivity " + e.getMessage());
        }
    }

    /**
     * The host must be a MainActivity; it schedules the invite count update itself.
     */
    private void updateMainMenu() {
        ((MainActivity) getActivity()).scheduleInviteCountUpdate();
    }

    private void updateNewsBadge(){
        int unreadNews = NewsDataSource.countUnreadNews();
        // Counts above 99 are capped as text: 150 sends "SETNEWSNUMBER:99+", while 5 sends
        // "SETNEWSNUMBER:5".
        if(unreadNews > 99) {
            ((CdaBaseActivity) getActivity()).onStatus(1, "SETNEWSNUMBER:99+");
        } else {
            ((CdaBaseActivity) getActivity()).onStatus(1, "SETNEWSNUMBER:" + unreadNews);
        }
    }

    private void updateMainToolbar() {
        ((MainActivity) getActivity()).scheduleSignatureCountUpdate();
    }

    /**
     * Asks for attachments with SIGNED false. The reply is handled in onProgress, which cleans
     * unsigned attachments and shows the signature dialog.
     */
    private void requestSignature(){
        Bundle params = new Bundle();
        params.putBoolean("SIGNED", false);
        RequestManager.getInstance().getAttachmentsSignature(this, params);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning false while refreshing leaves the current tab selected, so the bar does not
        // switch.
        if (swipeRefresh.isRefreshing()) { return false; }

        switch (item.getItemId()) {
            case R.id.homeNextMeetings:
                currentFragment = NextMeetingsFragment.newInstance(this);
                break;
            // homeWidgetN shows entry N-1 of defaultNavItems. The set is copied into a list
            // because a set has no index, and the order matches the one refreshWidgets used to
            // label menu items from index 1.
            case R.id.homeWidget1:
                currentFragment = WidgetFragment.newInstance(
                        new ArrayList<>(app.state.defaultNavItems).get(0),
                        this);
                break;
            case R.id.homeWidget2:
                currentFragment = WidgetFragment.newInstance(
                        new ArrayList<>(app.state.defaultNavItems).get(1),
                        this);
                break;
            case R.id.homeWidget3:
                currentFragment = WidgetFragment.newInstance(
                        new ArrayList<>(app.state.defaultNavItems).get(2),
                        this);
                break;
            default:
                return false;
        }
        replaceContainerFragment();
        return true;
    }
}
