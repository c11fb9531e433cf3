/*
 * Shows news items read from the local database, with six type filters and one time filter, either
 * as a full screen whose filter controls sit in the main activity's toolbar or inside the news
 * dialog. A refresh asks the server for news, choosing the request by server version, and the
 * server response is stored by a StoreTask whose result comes back through onProgress. Every list
 * load, whether from resume, the apply button or a finished store, runs loadNewsTask on a new
 * thread, then posts the view update to the handler. Filter changes arrive as "NOTICE:data" tags
 * in onStatus and only change state and icons until the list is reloaded. Clicking an item marks
 * it read and opens a NewsDetailFragment inline or in the dialog.
 */
package com.dornetix.cda.Fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.NewsDataSource;
import com.dornetix.cda.Dialog.NewsDialog;
import com.dornetix.cda.Dialog.TimeFilterDialog;
import com.dornetix.cda.Dialog.TypeFilterDialog;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.News;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda.adapters.NewsAdapter;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Acts as the SyncCallback for both the server requests and the StoreTask, so onProgress
 * dispatches on the option string to tell fetch results from store results.
 */
public class NewsFragment extends BaseFragment implements View.OnClickListener, SyncCallback {
    private RecyclerView recyclerView;
    private TextView emptyView;

    private SwipeRefreshLayout swipeRefresh;

    private List<News> news;

    private NewsAdapter newsAdapter;

    private FragmentManager fragmentManager;

    /**
     * Set to true for all six types by newInstance and flipped one at a time by onStatus; all true
     * and all false both mean no type filtering in hasActiveFilter.
     */
    private boolean filterGeneric;
    private boolean filterPriority;
    private boolean filterGenDoc;
    private boolean filterMeeting;
    private boolean filterUsers;
    private boolean filterSystem;

    /**
     * Taken from the activity toolbar only outside dialog mode; in dialog mode they stay null,
     * which setViewVisible tolerates.
     */
    private View genericFilterView;
    private View priorityFilterView;
    private View genDocFilterView;
    private View meetingFilterView;
    private View usersFilterView;
    private View systemFilterView;

    /**
     * Null in dialog mode, hence the null checks before each label change in onStatus.
     */
    private TextView timeFilterText;

    /**
     * Null means no date limit; any non-null value makes hasActiveFilter true even when every type
     * is selected.
     */
    private Date filterDate = null;

    private boolean dialogMode;
    private boolean unreadOnly;
    /**
     * Reset to false in onCreate and set to true in onCreateView when the inflated layout has a
     * detail container, which decides where item details are shown.
     */
    private boolean detailInContainer;

    /**
     * Set per instance in onCreate, from the dialog mode of this instance.
     */
    private int enterAnimRes;
    /**
     * Used as the enter and pop-exit animations of the detail transaction; layoutRes picks the
     * layout inflated in onCreateView.
     */
    private int exitAnimRes;
    private int layoutRes;

    /**
     * Kept in a field so that the same listener object added in onResume can be removed in
     * onPause.
     */
    private final FragmentManager.OnBackStackChangedListener dialogBackStackListener = this::onDialogBackStackChanged;

    /**
     * Holds the fetch response until the store step finishes, so the store's failure paths can
     * report the server's response; cleared on each store outcome.
     */
    private String lastResponse;

    /**
     * -1 for no time filter, or 0, 1 or 2 as understood by computeFilterDate; also passed to
     * TimeFilterDialog so it knows the current choice.
     */
    private int timeFilterType = -1;

    /**
     * Shows the "all types" indicator when no type filter is selected,
     * hides it otherwise.
     */
    private void updateAllButtonVisibility() {
        // No view exists before onCreateView or after the view is destroyed, and a filter tag can
        // arrive at either time.
        if(getView() == null) {
            return;
        }
        View tv = getView().findViewById(R.id.OTNAll);
        if(tv == null) {
            return;
        }
        if(!filterGeneric && !filterPriority && !filterGenDoc && !filterMeeting && !filterUsers && !filterSystem) {
            tv.setVisibility(View.VISIBLE);
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true if only part of the type filters is selected
     * or a date filter is set.
     * @return True if the filtered query must be used
     */
    private boolean hasActiveFilter() {
        // Some but not all types, or a date, makes it true. For example, only GENERIC set gives
        // true; all six set with no date gives false; none set with no date gives false; all six
        // set plus a date gives true.
        return (!(filterGeneric && filterPriority && filterGenDoc && filterMeeting && filterUsers && filterSystem) &&
                (filterGeneric || filterPriority || filterGenDoc || filterMeeting || filterUsers || filterSystem)) ||
                (filterDate != null);
    }

    /**
     * Applies the theme primary color to the
     * header bar of the news view.
     */
    private void applyHeaderColor() {
        // getView() is not checked here; it is called from onResume, after onCreateView has
        // returned the view.
        View view = getView().findViewById(R.id.bgNewsHeaderBar);
        if(view != null) {
            view.setBackgroundColor(ThemeStorage.getPrimaryColor());
        }
    }

    /**
     * Helper method for setting view visibility
     * @param v View to set visibility
     * @param visible Visibility
     */
    private void setViewVisible(View v, boolean visible) {
        if(v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Computes the filter date based on given predefined
     * filter, in this fashion:
     * <ul>
     *     <li>0: First day of current month at 00:00:00</li>
     *     <li>1: Current date minus 30 days at 00:00:00</li>
     *     <li>2: Current date minus 3 months at 00:00:00</li>
     * </ul>
     *
     * @param selectedFilter Predefined filter type
     * @return Start date of the filter, or null for an unknown filter type
     */
    private Date computeFilterDate(int selectedFilter) {
        Date date = new Date();
        Calendar cal = new GregorianCalendar();

        // The time of day is zeroed in every case. For example, at 14:20 on day 15 of a month,
        // case 0 gives day 1 at 00:00 and case 1 gives 00:00 thirty days earlier. Case 2 moves the
        // month back three, and Calendar clamps the day to that month's last day when it does not
        // exist there.
        switch(selectedFilter) {
            case 0: // Current month
                // Case 0 takes a fresh calendar for now instead of the Date above; both hold the
                // current time, so the result is the same.
                cal = Calendar.getInstance();
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.DAY_OF_MONTH, 1);
                return cal.getTime();
            case 1: // Last 30 days
                cal.setTime(date);
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.add(Calendar.DAY_OF_MONTH, -30);
                return cal.getTime();
            case 2: // Last 3 months
                cal.setTime(date);
                cal.set(Calendar.MILLISECOND, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.add(Calendar.MONTH, -3);
                return cal.getTime();
        }
        return null;
    }

    /**
     * Issue the refresh call.
     */
    private void refreshNews () {
        // Guests cannot fetch from the server, so the spinner started by the swipe is stopped and
        // a toast says refresh needs to be online.
        if(!app.state.isGuest) {
            swipeRefresh.setRefreshing(true);
            requestNewsUpdate();
        } else {
            Toast.makeText(getActivity(), R.string.message_refresh_available_online, Toast.LENGTH_LONG).show();
            swipeRefresh.setRefreshing(false);
        }
    }

    private void onDialogBackStackChanged() {
        // Runs on each back-stack change of the dialog; when exactly one entry remains, the dialog
        // header is reset to the list title.
        int pendingSize = NewsDialog.getInstance().getChildFragmentManager().getBackStackEntryCount();
        if(pendingSize == 1) {
            setDialogTitleNews();
        }
    }

    /**
     * Creates a new instance of NewsFragment.
     * Does not support dialog initialization.
     *
     * @return NewsFragment instance
     */
    public static NewsFragment newDefaultInstance() {
        // All six types are on, dialog mode is off and the list is not limited to unread items.
        return newInstance(false, false);
    }

    /**
     * Creates a new instance of NewsFragment.
     *
     * @param dialogMode Dialog mode.
     * @return NewsFragment instance
     */
    public static NewsFragment newInstance(boolean dialogMode, boolean unreadOnly) {
        // Every type filter starts on, which hasActiveFilter treats as no filter, so the first
        // load shows all news.
        NewsFragment frag = new NewsFragment();

        Bundle args = new Bundle();
        frag.setArguments(args);

        args.putBoolean("GENERIC", true);
        args.putBoolean("PRIORITY", true);
        args.putBoolean("GENDOC", true);
        args.putBoolean("MEETING", true);
        args.putBoolean("USERS", true);
        args.putBoolean("SYSTEM", true);
        args.putBoolean("DIALOG", dialogMode);
        args.putBoolean("UNREAD", unreadOnly);

        return frag;
    }

    @Override
    public void onFinish() {}

    private void requestNewsUpdate() {
        handler.post(getProgressRunnable(getString(R.string.message_download_content)));

        // Servers that support this version get the latest-news request, passing 10; others get
        // the recent-home-changes request. onProgress accepts either option name.
        String newsVersion = "3.0.0";
        if(ServerVersionChecker.isVersionSupported(newsVersion)) {
            RequestManager.getInstance().getLatestNews(this, 10);
        } else {
            RequestManager.getInstance().getRecentHomeChanges(this);
        }
    }

    private void setDialogTitleNews() {
        NewsDialog dialog = NewsDialog.getInstance();
        TextView tv = (TextView) dialog.findView(R.id.tvTitleDialogNews);
        // The title is fixed text; the show-all label is shown and the back arrow hidden, as the
        // list view is the one in front.
        String title = "News";
        tv.setText(title);
        tv = (TextView) dialog.findView(R.id.tvNewsShowAll);
        tv.setVisibility(View.VISIBLE);
        ImageView iv = (ImageView) dialog.findView(R.id.ivArrowBackDialogNews);
        iv.setVisibility(View.GONE);
    }

    /**
     * Processes tags that may come from:
     * <ul>
     *     <li>Filter dialogs (GENERIC, PRIORITY, GENDOC, MEETING, USERS, SYSTEM)</li>
     *     <li>Time filter dialog (NOFILTER, CURRENTMONTH, LAST30DAYS, LAST3MONTHS, NOTNOW)</li>
     *     <li>Self issued (PRESENCE)</li>
     * </ul>
     *
     * @param type Information type
     * @param text Tag in the form NOTICE:data
     */
    @Override
    public void onStatus(int type, String text) {
        boolean isChecked;

        try {
            // A text without a colon leaves split with one element, so reading split[1] throws and
            // the catch below handles it. For example, "GENERIC:1" gives notice "GENERIC".
            String[] split = text.split(":");
            String notice = split[0];
            String data = split[1];

            if(notice == null || data == null) {
                return;
            }

            switch (notice) {
                // The time cases set timeFilterType and filterDate together and update the label,
                // but do not reload; the new date applies on the next load.
                case "NOFILTER":
                    timeFilterType = -1;
                    filterDate = null;
                    if (timeFilterText != null) {
                        timeFilterText.setText(getString(R.string.label_no_filter));
                    }
                    break;
                case "CURRENTMONTH":
                    timeFilterType = 0;
                    filterDate = computeFilterDate(timeFilterType);
                    if(timeFilterText != null) {
                        timeFilterText.setText(getString(R.string.label_current_month));
                    }
                    break;
                case "LAST30DAYS":
                    timeFilterType = 1;
                    filterDate = computeFilterDate(timeFilterType);
                    if(timeFilterText != null) {
                        timeFilterText.setText(getString(R.string.label_last_30_days));
                    }
                    break;
                case "LAST3MONTHS":
                    timeFilterType = 2;
                    filterDate = computeFilterDate(timeFilterType);
                    if(timeFilterText != null) {
                        timeFilterText.setText(getString(R.string.label_last_3_months));
                    }
                    break;
                // NOTNOW leaves the time filter as it was.
                case "NOTNOW":
                    break;
                case "GENERIC":
                    // Type tags toggle rather than set, so the same tag received twice restores
                    // the earlier state. The toolbar icon and the all-types indicator change at
                    // once, but the list waits for APPLYFILTER or the next resume.
                    isChecked = !filterGeneric;
                    filterGeneric = isChecked;
                    setViewVisible(genericFilterView, isChecked);
                    updateAllButtonVisibility();
                    break;
                case "PRIORITY":
                    isChecked = !filterPriority;
                    filterPriority = isChecked;
                    setViewVisible(priorityFilterView, isChecked);
                    updateAllButtonVisibility();
                    break;
                case "GENDOC":
                    isChecked = !filterGenDoc;
                    filterGenDoc = isChecked;
                    setViewVisible(genDocFilterView, isChecked);
                    updateAllButtonVisibility();
                    break;
                case "MEETING":
                    isChecked = !filterMeeting;
                    filterMeeting = isChecked;
                    setViewVisible(meetingFilterView, isChecked);
                    updateAllButtonVisibility();
                    break;
                case "USERS":
                    isChecked = !filterUsers;
                    filterUsers = isChecked;
                    setViewVisible(usersFilterView, isChecked);
                    updateAllButtonVisibility();
                    break;
                case "SYSTEM":
                    isChecked = !filterSystem;
                    filterSystem = isChecked;
                    setViewVisible(systemFilterView, isChecked);
                    updateAllButtonVisibility();
                    break;

                case "PRESENCE":
                    // PRESENCE only shows the loading progress; its result comes back to
                    // onProgress as "InsertPresence".
                    handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                    break;
            }
        } catch (Exception e) {
            // Any failure, including a malformed tag, posts the refresh runnable and logs; the
            // filter state stays as it was before the failing tag.
            handler.post(getRefreshRunnable());
            Log.e("CDALOG", "Error in fragment interactions to LoginActivity " + e.getMessage());
        }
    }

    @Override
    public void onTaskStart() {
        // The rotation lock taken here is released by unlockOrientation on each onProgress path
        // except a successful fetch, which leaves the lock for the store step.
        applyRotationLock();
    }

    @Override
    public void onProgress(String response, String option) {
        // Posted first on every callback, before the option is inspected.
        handler.post(getRefreshRunnable());

        switch (option) {
            case "GetRecentHomeChanges":
            case "GetLatestNews":
                Log.d("HOME_CHANGES response:", response);

                try {
                    // Saved before the store starts, so the store's outcome can refer back to this
                    // response.
                    lastResponse = response;
                    handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                    StoreTask task = new StoreTask(this);
                    // The store option follows the fetch option: "GetLatestNews" stores as
                    // "StoreLatesNews", the other fetch as "StoreRecentHomeChanges". The task
                    // reports with that option and lands in the case below, so these names must
                    // match.
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, option.equals("GetLatestNews") ? "StoreLatesNews" : "StoreRecentHomeChanges", app, response);
                } catch (Exception e) {
                    // If the store task cannot be started, the response is reported and the UI is
                    // unlocked. The list is still reloaded from the database, so it shows whatever
                    // was stored before.
                    handler.post(getRefreshRunnable());
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handleErrorResponse(response);
                    unlockOrientation();
                    swipeRefresh.setRefreshing(false);
                    new Thread(loadNewsTask).start();
                    lastResponse = null;
                }
                break;
            case "StoreRecentHomeChanges":
            case "StoreLatesNews":
                // A non-null result counts as a completed store: the theme is reapplied from the
                // server info and the list is reloaded from the database.
                if (response != null) {
                    ThemeStorage.setTheme(getActivity().getApplicationContext(), app.state.serverInfo);
                    Log.d("CDALOG", "STORE_RECENTHOMECHANGES terminated:" + response);

                    try {
                        swipeRefresh.setRefreshing(false);
                        handler.post(getProgressRunnable(getString(R.string.message_wait_a_sec)));
                        new Thread(loadNewsTask).start();
                    } catch (Exception e) {
                        handler.post(getRefreshRunnable());

                        Log.d("CDALOG", "ERROR: " + e.getMessage());
                        handleErrorResponse(lastResponse);
                        swipeRefresh.setRefreshing(false);
                        new Thread(loadNewsTask).start();
                    }

                    // Reached after both the normal path and the catch, so the lock is released
                    // and the saved response dropped once per store.
                    unlockOrientation();
                    lastResponse = null;
                } else {
                    // A null store result is reported using the saved fetch response, not the null
                    // one, and the list is not reloaded.
                    Log.d("CDALOG", "STORE_RECENTHOMECHANGES NULL RESPONSE!");
                    handleErrorResponse(lastResponse);
                    unlockOrientation();
                    swipeRefresh.setRefreshing(false);
                    lastResponse = null;
                }

                break;
            case "InsertPresence":
                Log.d("CDALOG", "INSERT_PRESENCE response:" + response);

                try {
                    // A good presence response is silent; a bad one, or one that fails to parse,
                    // is reported the same way.
                    if(!SyncResponseParser.isResponseOk(response)) {
                        handleErrorResponse(response);
                    }
                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handleErrorResponse(response);
                }
                unlockOrientation();
                break;
            // Any other option releases the rotation lock and stops the refresh spinner.
            default:
                unlockOrientation();
                swipeRefresh.setRefreshing(false);
                break;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Processes tag that may come from:
     * <ul>
     *     <li>Filter buttons of top action bar (OPENTYPES, OPENTIME, APPLYFILTER)</li>
     * </ul>
     * @param view The clicked view
     */
    @Override
    public void onClick(View view) {
        try{
            String[] split = view.getTag().toString().split(":");
            String notice = split[0];
            String data = split[1];

            if(notice == null || data == null) {
                return;
            }

            switch (notice) {
                case "OPENTYPES":
                    // The clicked view's bottom, left and width, as computed by ViewUtils, are
                    // passed to the dialog along with 2 and the current flags; the dialog is shown
                    // in the child fragment manager.
                    int top = ViewUtils.getBottomRelativeTo(view, null),
                            left = ViewUtils.getLeftRelativeTo(view, null),
                            width = view.getWidth();
                    TypeFilterDialog.newInstance(2, filterGeneric, filterPriority, filterGenDoc,
                            filterMeeting, filterUsers, filterSystem, top, left, width).show(getChildFragmentManager(), "typeFilter");
                    break;
                case "OPENTIME":
                    top = ViewUtils.getBottomRelativeTo(view, null);
                    left = ViewUtils.getLeftRelativeTo(view, null);
                    width = view.getWidth();
                    // Passes timeFilterType, which is -1 when no time filter is chosen.
                    TimeFilterDialog.newInstance(2, top, left, width, timeFilterType)
                            .show(getChildFragmentManager(), "timeFilter");
                    break;
                case "APPLYFILTER":
                    // The only click that reloads, so type and time changes made since the last
                    // load take effect here, off the UI thread.
                    new Thread(loadNewsTask).start();
                    break;
            }
        } catch (Exception e) {
            // A view with no tag, or a tag without a colon, ends here.
            showMessage(null);

            Log.d("CDALOG", "ERROR:" + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        if(args != null) {
            // Bundle.getBoolean returns false for a missing key, so a bundle built elsewhere
            // without these keys leaves every filter off, which hasActiveFilter also treats as no
            // filter.
            filterGeneric = args.getBoolean("GENERIC");
            filterPriority = args.getBoolean("PRIORITY");
            filterGenDoc = args.getBoolean("GENDOC");
            filterMeeting = args.getBoolean("MEETING");
            filterUsers = args.getBoolean("USERS");
            filterSystem = args.getBoolean("SYSTEM");
            dialogMode = args.getBoolean("DIALOG");
            unreadOnly = args.getBoolean("UNREAD");
        }

        detailInContainer = false;
        // Both are taken from the host activity, which is attached by the time onCreate runs.
        app = (App) getActivity().getApplication();
        fragmentManager = getActivity().getSupportFragmentManager();

        // Uses the dialog animations and layout if in dialog mode
        enterAnimRes = dialogMode ? R.animator.slide_in_left_dialog : R.animator.slide_in_left;
        exitAnimRes = dialogMode ? R.animator.slide_out_left_dialog : R.animator.slide_out_left;
        layoutRes = dialogMode ? R.layout.fragment_news_dialog : R.layout.fragment_news;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(layoutRes, container, false);

        // Detail container defined, details are shown inline
        if(view.findViewById(R.id.flContainerDetailNews) != null) {
            detailInContainer = true;
        }

        recyclerView = (RecyclerView) view.findViewById(R.id.rvNewsContainer);
        emptyView = (TextView) view.findViewById(R.id.tvNoNews);
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Pull-to-refresh is disabled in dialog mode, and its listener is attached only in the
        // other branch.
        swipeRefresh.setEnabled(!dialogMode);

        if(dialogMode) {
            LinearLayout main = view.findViewById(R.id.llMainContainerNews);
            // Padding values are raw pixels, not density-scaled.
            main.setPadding(5, 5, 5, 5);

            View headerBar = view.findViewById(R.id.bgNewsHeaderBar);
            View filterBar = view.findViewById(R.id.llContainerTypeNews);

            headerBar.setVisibility(View.GONE);
            filterBar.setVisibility(View.GONE);
        } else {
            // Outside dialog mode, the host must be a MainActivity, or this cast fails; the filter
            // controls are looked up in its active toolbar, not in this fragment's layout.
            View filterToolbar = ((MainActivity) getActivity()).getActiveToolbarView();

            View timeFilter = filterToolbar.findViewById(R.id.rlNewsTimeFilter);
            timeFilter.setOnClickListener(this);
            timeFilter.setBackgroundColor(ThemeStorage.getAccentColor());

            timeFilterText = filterToolbar.findViewById(R.id.OTNTime);

            View typeFilter = filterToolbar.findViewById(R.id.rlNewsTypeFilter);
            typeFilter.setOnClickListener(this);
            typeFilter.setBackgroundColor(ThemeStorage.getAccentColor());

            View filterApply = filterToolbar.findViewById(R.id.tvApplyFilter);
            filterApply.setOnClickListener(this);
            filterApply.setBackgroundColor(ThemeStorage.getAccentColor());

            genericFilterView = filterToolbar.findViewById(R.id.OTNGeneric);
            priorityFilterView = filterToolbar.findViewById(R.id.OTNPriority);
            genDocFilterView = filterToolbar.findViewById(R.id.OTNGenDoc);
            meetingFilterView = filterToolbar.findViewById(R.id.OTNMeeting);
            usersFilterView = filterToolbar.findViewById(R.id.OTNUsers);
            systemFilterView = filterToolbar.findViewById(R.id.OTNSystem);

            // A swipe runs refreshNews, which starts a server request or, for guests, stops the
            // spinner.
            swipeRefresh.setOnRefreshListener(this::refreshNews);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onError(Exception ex) {
        handler.post(getRefreshRunnable());
    }

    @Override
    public void onPause() {
        // Drops any pending callbacks and messages on uiHandler.
        if(uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
        if(dialogMode) {
            // Paired with the add in onResume, so the dialog listener is registered only while
            // this fragment is resumed and is not added twice.
            NewsDialog.getInstance().getChildFragmentManager().removeOnBackStackChangedListener(dialogBackStackListener);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        applyHeaderColor();

        if(dialogMode) {
            NewsDialog.getInstance().getChildFragmentManager().addOnBackStackChangedListener(dialogBackStackListener);
        }

        // Each resume reloads the list from the database on a new thread, so returning from a
        // detail view shows updated read states.
        new Thread(loadNewsTask).start();
    }

    /**
     * Thread executing the news loading and UI update
     * against DB
     */
    Runnable loadNewsTask = new Runnable() {

        // Runs from the handler after a load. It resyncs the toolbar icons with the flags, then
        // either builds a new adapter and layout manager for the loaded list or shows the empty
        // text.
        private void updateUi() {

            // Updates filter icons
            setViewVisible(genericFilterView, filterGeneric);
            setViewVisible(priorityFilterView, filterPriority);
            setViewVisible(genDocFilterView, filterGenDoc);
            setViewVisible(meetingFilterView, filterMeeting);
            setViewVisible(usersFilterView, filterUsers);
            setViewVisible(systemFilterView, filterSystem);

            updateAllButtonVisibility();

            if (news != null && news.size() > 0) {
                emptyView.setVisibility(View.GONE);
                newsAdapter = new NewsAdapter(getActivity(), news, false);

                LinearLayoutManager llm = new LinearLayoutManager(getActivity());
                recyclerView.setLayoutManager(llm);
                recyclerView.setHasFixedSize(true);
                recyclerView.setAdapter(newsAdapter);
                // Each new adapter gets the same click consumer, so clicks keep working after
                // every reload.
                newsAdapter.getNewsClicks().subscribe(newsClickListener);
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                // No news to show
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }

            // The refresh runnable is posted 100 ms after the views are updated.
            handler.postDelayed(getRefreshRunnable(), 100);
        }

        @Override
        public void run() {
            try {
                // Unread-only mode wins over every filter; otherwise the filtered query is used
                // only when hasActiveFilter says some filter is set, else all news is read.
                if(unreadOnly) {
                    news = NewsDataSource.getAllNewsUnread(true);
                } else if(hasActiveFilter()) {
                    // If all filters are active or none is active do not apply them.
                    news = NewsDataSource.getFilteredNews(filterGeneric, filterPriority, filterGenDoc,
                            filterMeeting, filterUsers, filterSystem, filterDate);
                } else {
                    news = NewsDataSource.getAllNews(true);
                }

                // The database read happens on the thread that runs this, and the view update is
                // handed to the handler after 100 ms; the result passes between them through the
                // news field.
                handler.postDelayed(() -> updateUi(), 100);
            } catch(Exception e) {
                // A failed read leaves news and the views as they were and only posts the refresh
                // runnable.
                handler.postDelayed(getRefreshRunnable(), 100);
                Log.e("CDALOG", "Error updating news page!");
            }
        }
    };

    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that constructs
     * the fragment.
     */
    Handler uiHandler = new Handler();

    io.reactivex.rxjava3.functions.Consumer<News> newsClickListener = new io.reactivex.rxjava3.functions.Consumer<News>() {
        @Override
        public void accept(News current) {
            // The read state is saved to the database before the detail opens, and
            // notifyDataSetChanged at the end redraws the list with it.
            current.isRead = true;
            NewsDataSource.updateNews(current);

            // The validity date goes to the detail as a yyyy-MM-dd string formatted in the app
            // locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", LocaleManager.locale);
            String stringDate = sdf.format(current.validityDate);

            Fragment newsDetailFragment = new NewsDetailFragment();
            Bundle args = new Bundle();
            args.putString("TITLE", current.shortDescr);
            args.putString("DATE", stringDate);
            args.putString("DESCR", current.longDescr);
            args.putInt("INFOTYPE", current.infoType);
            args.putBoolean("DIALOG", dialogMode);
            newsDetailFragment.setArguments(args);

            // If the detail container exists show the detail there, else add it to the news dialog
            if(detailInContainer) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // The arguments are enter, exit, pop-enter and pop-exit, so only the arriving
                // detail and its removal on back are animated.
                transaction.setCustomAnimations(enterAnimRes, 0, 0, exitAnimRes);
                transaction.replace(R.id.flContainerDetailNews,newsDetailFragment);
                transaction.commit();
            } else {
                NewsDialog dialog = NewsDialog.getInstance();
                // Added to the back stack so that back returns to the news list
                FragmentTransaction transaction = dialog.getChildFragmentManager().beginTransaction();
                transaction.setCustomAnimations(enterAnimRes, 0, 0, exitAnimRes);
                // Uses the dialog's child fragment manager, whose back-stack changes trigger
                // onDialogBackStackChanged.
                transaction.add(com.pspdfkit.R.id.container,newsDetailFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
            // newsAdapter is the adapter from the latest updateUi, the one whose click stream
            // delivered this item.
            newsAdapter.notifyDataSetChanged();
        }
    };
}
