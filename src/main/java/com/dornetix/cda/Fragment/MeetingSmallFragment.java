/*
 * Shows one meeting in a narrow side panel: a header with date and subject, a list of meeting
 * points, a list of general attachments and a list of minutes. loadMeeting takes the meeting from
 * app state or local storage; when no points are stored it starts a GET_MEETING_DETAIL service.
 * The result comes back through onProgress, which saves it and reruns loadMeeting with
 * loadingFromResponse set so the panel binds even without points. Picking point groups stacks a
 * MeetingPointDetailFragment over the body, and back-stack changes toggle the lists. Clicks in the
 * attachment and minutes lists go to the hosting activity, which the code casts to StatusListener.
 */
package com.dornetix.cda.Fragment;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.DataSource.PrincipalPictureDataSource;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Models.PrincipalPicture;
import com.dornetix.cda.Models.SubItemExpandable;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.adapters.MeetingItemsAdapter;
import com.dornetix.cda.adapters.SmallMeetingPointAdapter;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Acts as a SyncCallback, so service results arrive in onProgress and onError.
 */
public class MeetingSmallFragment extends BaseFragment implements View.OnClickListener, SyncCallback {
    /**
     * Static, so the animation ids are shared by every instance; loadMeeting resets both before a
     * meeting has been requested.
     */
    private static int slideInAnimation = R.animator.slide_in_left_dialog;
    private static int slideOutAnimation = R.animator.slide_out_left_dialog;
    private Meeting meeting;
    private RecyclerView meetingPointsList;
    /**
     * Stays null until loadMeeting runs with no request pending or applyVisibilityState succeeds;
     * isPointsVisible returns false while it is null.
     */
    private VisibilityState visibilityState;
    private View rootView;
    private View headerContainer;
    private View bodyContainer;
    private ImageButton showPointsButton;
    private SmallMeetingPointAdapter pointsAdapter;
    private View.OnClickListener clickListener;
    /**
     * Set once the detail service has been started; afterwards loadMeeting no longer resets
     * visibility and animations, and onViewCreated skips preselecting a point group.
     */
    private boolean meetingRequested = false;
    private RecyclerView generalPointsList;
    private RecyclerView minutesList;
    private boolean isLandscape;
    private View loadingContainer;
    private MeetingItemsAdapter meetingPointsAdapter;
    private MeetingItemsAdapter revisionsAdapter;
    private View attachmentsLabel;
    private View meetingPointsLabel;
    /**
     * Set when a detail fragment is added; restoreVisibility reads it once and clears it.
     */
    private boolean isDetailOpen = false;
    /**
     * Set by onError and cleared at the start of loadMeeting; onProgress checks it to take the
     * error path.
     */
    private boolean hasError;
    /**
     * True only during the nested loadMeeting call in onProgress, so a meeting that came back
     * without points is bound instead of requested again.
     */
    private boolean loadingFromResponse = false;
    /**
     * Kept in a final field so the same listener instance can be removed in onDestroyView.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = () -> this.restoreViewsOnBackStack();

    /**
     * Requires a non-null meeting and the inflated rootView; hides the loader, fills the header
     * and attaches adapters to the three lists.
     */
    private void bindMeeting(View rootView) {
        if (loadingContainer != null)
            loadingContainer.setVisibility(View.GONE);
        rootView.findViewById(R.id.bgMeetingTitleBar).setBackgroundColor(ThemeStorage.getPrimaryColor());
        // A meeting at half past nine on a Monday shows as "Mon - 09:30" under an English locale.
        String frm = "EEE - HH:mm";
        final SimpleDateFormat sdf = new SimpleDateFormat(frm, LocaleManager.locale);
        ((TextView) rootView.findViewById(R.id.tvSingleMeetingDayTime)).setText(sdf.format(meeting.startDate));
        final SimpleDateFormat sdfDayNumber = new SimpleDateFormat("dd", LocaleManager.locale);
        ((TextView) rootView.findViewById(R.id.tvSingleMeetingDayNumber)).setText(sdfDayNumber.format(meeting.startDate));
        final SimpleDateFormat sdfDate = new SimpleDateFormat("MMMM - yyyy", LocaleManager.locale);
        ((TextView) rootView.findViewById(R.id.tvSingleMeetingDate)).setText(sdfDate.format(meeting.startDate));
        ((TextView) rootView.findViewById(R.id.tvSingleMeetingTitle)).setText(meeting.subject);
        ((TextView) rootView.findViewById(R.id.tvSingleMeetingDescr)).setText(meeting.descr != null ? meeting.descr : "");
        meetingPointsList = (RecyclerView) rootView.findViewById(R.id.rvMeetingPointListSmallView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        meetingPointsList.setLayoutManager(layoutManager);
        meetingPointsList.setHasFixedSize(true);
        // The points adapter is attached only when points exist; otherwise this list gets no
        // adapter and pointsAdapter keeps whatever it held before.
        if (meeting.meetingPoints != null && meeting.meetingPoints.size() > 0) {
            pointsAdapter = new SmallMeetingPointAdapter(getActivity(), meeting.meetingPoints);
            meetingPointsList.setAdapter(pointsAdapter);
            // Each emission of selected groups opens a detail fragment for those groups.
            pointsAdapter.getSelectedGroups().subscribe(groups -> this.showMeetingPointsFragment(groups));
        }

        generalPointsList = (RecyclerView) rootView.findViewById(R.id.rvMeetingPointListGeneralSmallView);
        LinearLayoutManager layoutManager2 = new LinearLayoutManager(getActivity());
        generalPointsList.setLayoutManager(layoutManager2);

        minutesList = (RecyclerView) rootView.findViewById(R.id.rvMeetingPointListMinutesSmallView);
        LinearLayoutManager layoutManager3 = new LinearLayoutManager(getActivity());
        minutesList.setLayoutManager(layoutManager3);
        // Only the minutes list gets row dividers.
        minutesList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        // Must come after the two lists above are assigned, because setupAdapters attaches
        // adapters to them.
        setupAdapters();

        // revisionsAdapter is null when the meeting has no report, hence the guards before
        // subscribing.
        if (meetingPointsAdapter != null) {
            meetingPointsAdapter.getItemClicks().subscribe(this::openMeetingPoint);
        }
        if (revisionsAdapter != null) {
            revisionsAdapter.getItemClicks().subscribe(this::openRevision);
        }
    }

    /**
     * Sets isDetailOpen before committing, so the back-stack listener that fires on the add hides
     * the lists, and the one that fires on the pop shows them again.
     */
    private void showMeetingPointsFragment(List groups) throws Throwable {
        isDetailOpen = true;
        final FragmentTransaction tr = getFragmentManager().beginTransaction();
        // Enter slides in and pop-exit slides out, with no animation for the other two slots.
        tr.setCustomAnimations(
                slideInAnimation, 0,
                0, slideOutAnimation);
        tr.add(R.id.flBodyContainerSmallMeetingPoints, MeetingPointDetailFragment.newInstance(groups));
        // Putting the add on the back stack lets Back remove the detail and fire
        // backStackListener.
        tr.addToBackStack(null);
        tr.commit();
    }

    /**
     * Clears the selection in the minutes list so only one list shows a selected item, then asks
     * the activity to open the document with status 1 and "LOADNEWDOC:" followed by the item id.
     */
    private void openMeetingPoint(SubItemExpandable item) throws Throwable {
        if (revisionsAdapter != null) {
            revisionsAdapter.clearSelection();
        }
        ((StatusListener) getActivity()).onStatus(1, String.format("LOADNEWDOC:%s", item._id));
    }

    /**
     * Mirror of openMeetingPoint: clears the attachment list's selection before sending the same
     * LOADNEWDOC status.
     */
    private void openRevision(SubItemExpandable item) throws Throwable {
        if (meetingPointsAdapter != null) {
            meetingPointsAdapter.clearSelection();
        }
        ((StatusListener) getActivity()).onStatus(1, String.format("LOADNEWDOC:%s", item._id));
    }

    /**
     * Hides the lists if a detail was just opened, otherwise shows them, then clears the flag; so
     * after an add the lists go INVISIBLE, and after the later pop they go VISIBLE.
     */
    private void restoreVisibility() {
        meetingPointsList.setVisibility(isDetailOpen ? View.INVISIBLE : View.VISIBLE);
        generalPointsList.setVisibility(isDetailOpen ? View.INVISIBLE : View.VISIBLE);
        meetingPointsLabel.setVisibility(isDetailOpen ? View.INVISIBLE : View.VISIBLE);
        attachmentsLabel.setVisibility(isDetailOpen ? View.INVISIBLE : View.VISIBLE);
        isDetailOpen = false;
    }

    /**
     * The listener can fire while the fragment has no FragmentManager; then nothing is touched.
     */
    private void restoreViewsOnBackStack() {
        if (getFragmentManager() != null) {
            restoreVisibility();
        }
    }

    /**
     * Builds an adapter from the meeting and the current attachment id, attaches it to the given
     * list, refreshes it and scrolls to the highlighted row; reports is true only for the minutes
     * list.
     */
    private MeetingItemsAdapter createAdapter(RecyclerView view, boolean reports) {
        MeetingItemsAdapter adapter = MeetingItemsAdapter.createForMeeting(getActivity(), meeting, app.state.currentAttachment.atid, reports);
        view.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        adapter.scrollToHighlight();
        return adapter;
    }

    /**
     * The minutes adapter is created only when a draft or final report exists; otherwise its label
     * is hidden and revisionsAdapter keeps its previous value.
     */
    private void setupAdapters() {
        meetingPointsAdapter = createAdapter(generalPointsList, false);
        if (meeting.draftReport != null || meeting.finalReport != null) {
            revisionsAdapter = createAdapter(minutesList, true);
        } else {
            rootView.findViewById(R.id.tvLabelRevisionsMeetingPointListSmallView).setVisibility(View.GONE);
        }
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Returns 20 plus the button's layout width in landscape, for example 60 for a width of 40; in
     * portrait or before the view exists it returns 0.
     */
    public int getShowButtonWidth() {
        if (showPointsButton != null && isLandscape) {
            return 20 + showPointsButton.getLayoutParams().width;
        }
        return 0;
    }

    public boolean isPointsVisible() {
        return visibilityState == VisibilityState.VISIBILE;
    }

    /**
     * Resolves the meeting, then binds it, or starts a service request whose result returns
     * through onProgress.
     */
    public void loadMeeting() {
        hasError = false;
        if (!meetingRequested) {
            visibilityState = VisibilityState.VISIBILE;
            slideInAnimation = R.animator.slide_in_left_dialog;
            slideOutAnimation = R.animator.slide_out_left_dialog;
        }
        // The in-memory meeting is reused only if it has been synced and its id matches the
        // current attachment's meeting id.
        if (app.state.currentMeeting != null && app.state.currentMeeting.lastSyncDate != null
                && app.state.currentMeeting.mid.equals(app.state.currentAttachment.meetingId)) {
            meeting = app.state.currentMeeting;
        } else if (app.state.currentAttachment != null) {
            meeting = MeetingDataSource.getMeetingById(app.state.currentAttachment.meetingId);
        }
        if (meeting != null) {
            // Folders and attachments are filled only when one of them is missing.
            if (meeting.AttachmentFolders == null || meeting.Attachments == null) {
                meeting = MeetingDataSource.fillMeeting(meeting);
            }
            // Points are always reloaded from storage, and each one is filled before binding.
            meeting.meetingPoints = MeetingPointDataSource.getMeetingPointByMeetingId(meeting.mid);
            if (meeting.meetingPoints != null && meeting.meetingPoints.size() > 0) {
                for (int i = 0; i < meeting.meetingPoints.size(); i++) {
                    MeetingPointDataSource.FillMeetingPoint(meeting.meetingPoints.get(i));
                }
                // Stores the meeting in app state and checks principal pictures on a background
                // thread before binding.
                app.state.currentMeeting = meeting;
                new Thread(pictureLoader).start();
                bindMeeting(rootView);
            } else if (loadingFromResponse) {
                bindMeeting(rootView);
            } else {
                ServiceManager.getInstance().startService(
                        getActivity(),
                        ServiceManager.ServiceType.GET_MEETING_DETAIL);
                meetingRequested = true;
            }
        } else {
            ServiceManager.getInstance().startService(
                    getActivity(),
                    ServiceManager.ServiceType.GET_MEETING_DETAIL);
            meetingRequested = true;
        }
    }

    /**
     * Shows the lists and labels whatever isDetailOpen says.
     */
    public void showLists() {
        meetingPointsList.setVisibility(View.VISIBLE);
        generalPointsList.setVisibility(View.VISIBLE);
        meetingPointsLabel.setVisibility(View.VISIBLE);
        attachmentsLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing before onCreateView assigns the button, and then visibilityState is not updated
     * either; otherwise it swaps the back/next icon and shows or collapses the header and body.
     */
    public void applyVisibilityState(VisibilityState vibilityState) {
        if (showPointsButton != null) {
            boolean visible = vibilityState == VisibilityState.VISIBILE;
            showPointsButton.setImageResource(visible ? R.mipmap.ic_back : R.mipmap.ic_next);
            bodyContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            headerContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            this.visibilityState = vibilityState;
            bodyContainer.invalidate();
            headerContainer.invalidate();
        }
    }

    @Override
    public void onStatus(int progress, String msg) {

    }

    @Override
    public void onTaskStart() {

    }

    @Override
    public void onProgress(String response, String msg) {
        // The loader is hidden before the visibility check, so it disappears even when the result
        // is ignored.
        loadingContainer.setVisibility(View.GONE);
        if (!isVisible() || !isAdded()) {
            return;
        }
        // An earlier onError, a null response or an empty response all go to handleErrorResponse.
        if (hasError || response == null || response.isEmpty()) {
            handleErrorResponse(response);
            return;
        }
        Log.d("CDALOG", "GET_MEETING_BY_MID response:" + response);
        try {
            // The code then reads app.state.currentMeeting, and a null value there is handled as
            // an error.
            SyncResponseParser.saveMeeting(response);
            if (app.state.currentMeeting == null) {
                handleErrorResponse(response);
            } else {
                app.state.currentMeeting = MeetingDataSource.fillMeeting(app.state.currentMeeting);
                // Principal pictures are requested only when the server supports version 3.0.0.
                if (ServerVersionChecker.isVersionSupported("3.0.0")) {
                    ServiceManager.getInstance().startService(
                            getActivity(),
                            ServiceManager.ServiceType.LOAD_PRINCIPAL_PICTURES);
                }
                // The finally block resets the flag even if loadMeeting throws; the exception then
                // reaches the catch below.
                loadingFromResponse = true;
                try {
                    loadMeeting();
                } finally {
                    loadingFromResponse = false;
                }
            }
        } catch (Exception ex) {
            // The error response is shown only while the fragment is visible.
            Log.d("CDALOG", "ERROR: " + ex.getMessage());
            if (isVisible()) {
                handleErrorResponse(response);
            }
        }

    }

    @Override
    public void onFinish() {

    }

    /**
     * Only records the failure; the error path runs on the next onProgress.
     */
    @Override
    public void onError(Exception err) {
        hasError = true;
    }

    /**
     * Starts the picture service at most once per run, at the first principal whose stored picture
     * or its image data is missing; the break stops further requests.
     */
    Runnable pictureLoader = new Runnable() {
        @Override
        public void run() {
            if (meeting != null && meeting.principals != null && ServerVersionChecker.isVersionSupported("3.0.0")) {
                for (Principal p : meeting.principals) {
                    PrincipalPicture pp = PrincipalPictureDataSource.getPrincipalPictureById(p.pid);
                    if (pp == null || pp.b64Image == null) {
                        ServiceManager.getInstance().startService(
                                getActivity(),
                                ServiceManager.ServiceType.LOAD_PRINCIPAL_PICTURES);
                        break;
                    }
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    /**
     * The click listener is read here, so setClickListener must be called before the view is
     * created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_meeting_point_small, container, false);
        showPointsButton = (ImageButton) rootView.findViewById(R.id.buttonShowSmallMeetingPoints);
        showPointsButton.setOnClickListener(clickListener);
        headerContainer = rootView.findViewById(R.id.llContainerHeder);
        bodyContainer = rootView.findViewById(R.id.flBodyContainerSmallMeetingPoints);
        loadingContainer = rootView.findViewById(R.id.meetingSmallFragmentLoadingContainer);
        attachmentsLabel = rootView.findViewById(R.id.tvLabelAttachementsMeetingPointListSmallView);
        meetingPointsLabel = rootView.findViewById(R.id.tvLabelMeetingPointListSmallView);
        // Paired with the removal in onDestroyView, so each created view registers the listener
        // exactly once.
        getFragmentManager().addOnBackStackChangedListener(backStackListener);
        // isLandscape decides both the button's visibility in onResume and what getShowButtonWidth
        // returns.
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        getFragmentManager().removeOnBackStackChangedListener(backStackListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The show-points button is only shown in landscape.
        showPointsButton.setVisibility(isLandscape ? View.VISIBLE : View.GONE);
    }

    /**
     * loadMeeting runs here because bindMeeting needs the views set in onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadMeeting();
        // A point group is preselected only when the meeting was bound from local data: the
        // adapter exists, the fragment is visible and no request is pending.
        if (pointsAdapter != null && isVisible() && !meetingRequested) {
            String mpid = app.state.currentAttachment.meetingPointId;
            if (mpid != null) {
                pointsAdapter.selectGroupById(mpid);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * VISIBILE means the header and body are shown, and HIDE means they are collapsed.
     */
    public enum VisibilityState {
        VISIBILE,
        HIDE
    }
}
