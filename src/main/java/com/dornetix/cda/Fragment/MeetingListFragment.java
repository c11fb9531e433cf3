/*
 * Hosts one of three meeting views (list, timeline or calendar) in the MeetingListViews child
 * container, and drives them from toolbar controls for date range, company, categories and preview
 * mode. A list or timeline view filters on dateFrom/dateTo; the calendar view uses
 * monthFrom/monthTo. loadMeetings either starts the GET_MEETINGS service or only reapplies filters
 * through refreshRunnable, which calls applyFilter on the current child. onProgress receives
 * GetMeetingsList, hands it to StoreTask, and on the store reply saves local data and refreshes.
 * Child views and dialogs send "ACTION:params" strings to onStatus. Mode and dates are mirrored
 * into the arguments bundle.
 */
package com.dornetix.cda.Fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Dialog.CategoriesFilterDialog;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.MeetingsDayDialog;
import com.dornetix.cda.Fragment.Home.HomeFragment;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.CalendarDay;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Utils.DateUtils2;
import com.dornetix.cda.Utils.DatePickerFragment;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda.annotation.AttachmentNavigator;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MeetingListFragment extends BaseFragment
        implements View.OnClickListener, SyncCallback {

    /**
     * Bundle keys for the date bounds; onSaveInstanceState and restoreState use the same strings
     * as literals, so renaming a constant alone does not change the saved keys.
     */
    private static final String DATEFROM = "DATEFROM";
    private static final String DATETO = "DATETO";
    private static final String MONTHFROM = "MONTHFROM";
    private static final String MONTHTO = "MONTHTO";
    private static final String MEETINGLISTMODE = "MEETINGLISTMODE";
    /**
     * Values stored in listMode and in the MEETINGLISTMODE argument; any other value falls to the
     * list view in loadListForMode's default case.
     */
    private static final int MEETINGLIST_MODE_LIST = 0;
    private static final int MEETINGLIST_MODE_CALENDAR = 1;
    private static final int MEETINGLIST_MODE_TIMELINE = 2;
    /**
     * onStatus matches these values, "SETDATEFROM" and "SETDATETO", as action prefixes; either one
     * parses both dates from its parameters.
     */
    private static final String SETFROMDATE = "SETDATEFROM";
    private static final String SETTODATE = "SETDATETO";
    private static final String OFFLINEWARNING = "OFFLINEWARNING";

    /**
     * Range used by the list and timeline views; set by initDefaultDates, restoreState, the date
     * setters and SETDATEFROM/SETDATETO messages.
     */
    private Date dateFrom;
    private Date dateTo;
    /**
     * Range used by the calendar view, normally the first instant of a month and of the following
     * month; NEXTMONTH/PREVMONTH shift both by one month.
     */
    private Date monthFrom;
    private Date monthTo;
    /**
     * Raw GetMeetingsList response kept while StoreTask runs, so that a failed or null store
     * result can still be reported through handleErrorResponse; cleared after each store outcome.
     */
    private String pendingResponse4;
    /**
     * True when the user is a guest or no network was available in onCreate; passed to every child
     * view and checked before month navigation and loading.
     */
    private boolean offlineMode;
    /**
     * Created lazily by showEmptyState and reused until the list view is restored, when it is set
     * back to null.
     */
    private EmptyStateFragment emptyView;

    /**
     * Null means no company filter, shown as the "all" label and hiding the categories button.
     */
    private Company company;
    private boolean previewState = false;
    private int listMode = MEETINGLIST_MODE_LIST;

    private DatePickerFragment datePickerDialog;

    private TextView timelineViewButton;
    private TextView listViewButton;
    private TextView calendarViewButton;

    private View timelineSelector;
    private View listSelector;
    private View calendarSelector;

    private TextView companiesView;
    private TextView categoriesView;
    private TextView fromDateView;
    private TextView toDateView;
    private TextView togglePreviewView;
    private List<String> categories;
    /**
     * The child view currently in the container; refreshRunnable filters it and showEmptyState
     * puts it back after the empty view.
     */
    private FilterableFragment meetingListFragment;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Second handler, separate from the inherited handler: this one runs child swaps and
     * refreshRunnable, while the inherited one runs progress and base refresh runnables.
     */
    private Handler handler7 = new Handler();

    /**
     * Only mode and preview go in the arguments here; initDefaultDates later writes the date keys
     * into the same bundle, so instances must come from this factory or getArguments() is null
     * there.
     */
    public static MeetingListFragment newInstance(boolean previewState, int listMode) {
        Bundle args = new Bundle();
        args.putBoolean("PREVIEWSTATE", previewState);
        args.putInt("MEETINGLISTMODE", listMode);
        MeetingListFragment fragment = new MeetingListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Dates are stored as epoch milliseconds and categories joined with ";", so ["A","B"] is saved
     * as "A;B" and split back in restoreState. Every date field must be non-null at this point.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("DATEFROM", dateFrom.getTime());
        outState.putLong("DATETO", dateTo.getTime());
        outState.putLong("MONTHFROM", monthFrom.getTime());
        outState.putLong("MONTHTO", monthTo.getTime());
        outState.putString("CATEGORIES", StringUtils.join(categories, ";"));
        super.onSaveInstanceState(outState);
    }

    /**
     * Reverses onSaveInstanceState; mode and preview are not in this bundle and come from the
     * arguments instead.
     */
    private void restoreState(Bundle savedInstanceState) {
        dateFrom = new Date(savedInstanceState.getLong("DATEFROM"));
        dateTo = new Date(savedInstanceState.getLong("DATETO"));
        monthFrom = new Date(savedInstanceState.getLong("MONTHFROM"));
        monthTo = new Date(savedInstanceState.getLong("MONTHTO"));
        categories = StringUtils.split(savedInstanceState.getString("CATEGORIES"), ";");
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // The mode read here comes from the arguments that the mode buttons rewrite, so a
        // recreated fragment reopens in the last chosen view.
        if (getArguments() != null) {
            previewState = getArguments().getBoolean("PREVIEWSTATE");
            listMode = getArguments().getInt("MEETINGLISTMODE");
        }

        offlineMode = (App.getInstance().state.isGuest || !RequestManager.getInstance().isNetworkAvailable());

        // Defaults only on first creation; afterwards the saved bounds and categories are kept.
        if (savedState == null)
            initDefaultDates();
        else
            restoreState(savedState);

        // The navigator opens meeting details through runnables posted on the inherited handler
        // (see openMeetingDetail and onProgress).
        loader =  new AttachmentNavigator(getActivity(), this, this.handler);
    }

    /**
     * Pops the child back stack and always reports the back press as handled.
     */
    @Override
    public boolean goBack() {
        getChildFragmentManager().popBackStack();
        return true;
    }

    /**
     * Drops the from-date picker so it is not left open across a pause; onClick builds a new one
     * on demand.
     */
    @Override
    public void onPause() {
        if (datePickerDialog != null) {
            datePickerDialog.dismiss();
            datePickerDialog = null;
        }
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_meetings_list, container, false);
        // All toolbar controls live in the activity's active toolbar; if it has none, these fields
        // stay null and updateModeSelection is not called.
        View tb = ((MainActivity)getActivity()).getActiveToolbarView();

        if (tb != null) {

            final SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", LocaleManager.locale);

            listViewButton = tb.findViewById(R.id.tvListMeetingList);
            listSelector = tb.findViewById(R.id.toolbarMeetingListSelector);
            if (listViewButton != null)
                listViewButton.setOnClickListener(this);

            calendarViewButton = tb.findViewById(R.id.tvCalendarMeetingList);
            calendarSelector = tb.findViewById(R.id.toolbarMeetingCalendarSelector);
            if (calendarViewButton != null)
                calendarViewButton.setOnClickListener(this);

            timelineViewButton = tb.findViewById(R.id.tvTimelineMeetingList);
            timelineSelector = tb.findViewById(R.id.toolbarMeetingTimelineSelector);
            if (timelineViewButton != null)
                timelineViewButton.setOnClickListener(this);

            fromDateView = tb.findViewById(R.id.tvFromDateMeetingList);
            if (fromDateView != null) {
                fromDateView.setText(df.format(dateFrom));
                fromDateView.setOnClickListener(this);
            }

            toDateView = tb.findViewById(R.id.tvToDateMeetingList);
            if (toDateView != null) {
                toDateView.setText(df.format(dateTo));
                toDateView.setOnClickListener(this);
            }

            togglePreviewView = tb.findViewById(R.id.tvTogglePreviewMeetingList);
            if (togglePreviewView != null) {
                if (previewState)
                    togglePreviewView.setText(R.string.label_AllMeetings);
                else
                    togglePreviewView.setText(R.string.label_PreviewMeetings);
                togglePreviewView.setBackgroundColor(ThemeStorage.getAccentColor());
                togglePreviewView.setOnClickListener(this);
            }

            // A blank CPID on the first company entry is treated as no company filter.
            company = App.getInstance().state.companies.get(0);

            if (StringUtils.isBlank(company.CPID))
                company = null;

            companiesView = tb.findViewById(R.id.tvCompaniesMeetingList);
            updateCompaniesView();

            categoriesView = tb.findViewById(R.id.tvCategoriesMeetingList);
            updateCategoriesView();

            updateModeSelection();

        }

        swipeRefresh = v.findViewById(R.id.swipe_container);
        // A swipe always forces a server reload when the user is not a guest (see
        // onRefreshRequested).
        swipeRefresh.setOnRefreshListener(this::onRefreshRequested);

        // Posting defers the first child transaction until after this method has returned the
        // inflated layout that holds MeetingListViews.
        handler7.post(this::loadListForMode);

        return v;
    }

    /**
     * Calendar children get the month bounds, unlike the list and timeline builders below, which
     * pass dateFrom/dateTo.
     */
    private void showCalendarList() {
        String companyId = "";

        if (company != null)
            companyId = company.CPID;

        meetingListFragment = CalendarMeetingFragment.newInstance(
                2, previewState, companyId,
                categories, monthFrom.getTime(), monthTo.getTime(), offlineMode);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.MeetingListViews, meetingListFragment);
        transaction.commit();
    }

    private void showListFragment() {
        String companyId = "";
        FragmentManager fm = getChildFragmentManager();

        if (company != null)
            companyId = company.CPID;

        meetingListFragment = ListMeetingFragment.newInstance(
                2, previewState, companyId,
                categories, dateFrom.getTime(), dateTo.getTime(), offlineMode);

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.MeetingListViews, meetingListFragment);
        transaction.commit();
    }

    private void showTimelineList() {
        String companyId = "";
        FragmentManager fm = getChildFragmentManager();

        if (company != null)
            companyId = company.CPID;

        meetingListFragment = TimelineMeetingFragment.newInstance(
                2, previewState, companyId,
                categories, dateFrom.getTime(), dateTo.getTime(), offlineMode);

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.MeetingListViews, meetingListFragment);
        transaction.commit();
    }

    /**
     * Categories are taken from the company only when the server supports version 4.5.4 and a
     * company is set; otherwise the filter is reset to an empty list. Both toolbar labels are
     * refreshed afterwards.
     */
    public void setCompany(Company company) {
        this.company = company;

        if (this.company != null && ServerVersionChecker.isVersionSupported("4.5.4"))
            this.categories = this.company.Categories;
        else
            this.categories = new ArrayList<>();

        updateCompaniesView();
        updateCategoriesView();
    }

    /**
     * The label shows the count, so three categories give "<categories> (3)". categoriesView must
     * already exist when this is called.
     */
    public void setCategories(List<String> categories) {
        this.categories = categories;

        categoriesView.setText(String.format(Locale.ITALY, "%s (%d)", getString(R.string.categories), this.categories.size()));
    }

    /**
     * Showing swaps the empty-state fragment into the shared container. Hiding only acts if an
     * empty view was shown, and puts back meetingListFragment, which must be non-null then.
     */
    public void showEmptyState(boolean showEmptyView) {

        if (showEmptyView) {
            if (emptyView == null)
                emptyView = EmptyStateFragment.newInstance(getString(R.string.label_empty_meeting), R.drawable.ic_meetings_big);

            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.MeetingListViews, emptyView);
            transaction.commit();
        } else {
            if (emptyView != null) {
                emptyView = null;

                FragmentManager fm = getChildFragmentManager();
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.replace(R.id.MeetingListViews, meetingListFragment);
                transaction.commit();
            }
        }
    }

    /**
     * Builds the child for the current listMode with the current filters; an unknown mode builds
     * the list view.
     */
    private void loadListForMode() {
        FragmentManager fm = getChildFragmentManager();
        String companyId = "";

        if (this.company != null)
            companyId = this.company.CPID;

        switch (listMode) {
            case MEETINGLIST_MODE_LIST:
            default:
                meetingListFragment = ListMeetingFragment.newInstance(
                        2, this.previewState,
                        companyId, this.categories, this.dateFrom.getTime(),
                        this.dateTo.getTime(), offlineMode);
                break;
            case MEETINGLIST_MODE_TIMELINE:
                meetingListFragment = TimelineMeetingFragment.newInstance(
                        2, this.previewState,
                        companyId, this.categories, this.dateFrom.getTime(),
                        this.dateTo.getTime(), offlineMode);
                break;
            case MEETINGLIST_MODE_CALENDAR:
                meetingListFragment = CalendarMeetingFragment.newInstance(
                        2, this.previewState,
                        companyId, this.categories, this.monthFrom.getTime(),
                        this.monthTo.getTime(), offlineMode);
        }

        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.MeetingListViews, meetingListFragment);
        transaction.commit();
    }

    /**
     * Every button is dimmed to half opacity and every selector hidden first, then only the active
     * mode is highlighted. In calendar mode the date labels are dimmed too, because onClick
     * ignores them in that mode.
     */
    private void updateModeSelection() {
        timelineSelector.setVisibility(View.GONE);
        listSelector.setVisibility(View.GONE);
        calendarSelector.setVisibility(View.GONE);

        timelineViewButton.setAlpha(.5f);
        listViewButton.setAlpha(.5f);
        calendarViewButton.setAlpha(.5f);
        fromDateView.setAlpha(1f);
        toDateView.setAlpha(1f);

        switch (listMode) {
            case MEETINGLIST_MODE_LIST:
                listSelector.setVisibility(View.VISIBLE);
                listViewButton.setAlpha(1f);
                break;
            case MEETINGLIST_MODE_TIMELINE:
                timelineSelector.setVisibility(View.VISIBLE);
                timelineViewButton.setAlpha(1f);
                break;
            case MEETINGLIST_MODE_CALENDAR:
                fromDateView.setAlpha(.5f);
                toDateView.setAlpha(.5f);
                calendarSelector.setVisibility(View.VISIBLE);
                calendarViewButton.setAlpha(1f);
                break;
        }
    }

    /**
     * Messages have the form "ACTION:params", for example "MEETINGDAY:12" gives action
     * "MEETINGDAY" and params "12". A message without ":" fails on raw[1], and the outer catch
     * then posts the base refresh and logs the error.
     */
    @Override
    public void onStatus(int category, String action) {
        String[] raw;
        try {
            raw = action.split(":");
            action = raw[0];
            String params = raw[1];

            if (action == null || params == null)
                return;

            switch (action) {
                case "NEXTMONTH":
                case "PREVMONTH":

                    // Offline, the month bounds stay put, but loadMeetings still runs below.
                    // Example: bounds at the start of month M and M+1 become M+1 and M+2 on
                    // NEXTMONTH.
                    if (!offlineMode) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(monthTo);

                        if (action.equals("PREVMONTH"))
                            cal.add(Calendar.MONTH, -1);
                        else
                            cal.add(Calendar.MONTH, 1);

                        monthTo = cal.getTime();
                        getArguments().putLong("MONTHTO", monthTo.getTime());

                        cal.setTime(monthFrom);

                        if (action.equals("PREVMONTH"))
                            cal.add(Calendar.MONTH, -1);
                        else
                            cal.add(Calendar.MONTH, 1);

                        monthFrom = cal.getTime();
                        getArguments().putLong("MONTHFROM", monthFrom.getTime());
                    }

                    loadMeetings(false);
                    return;
                case "MEETINGDAY":

                    try {
                        // params is the index passed to the calendar view's getCalendarDay; the
                        // dialog date takes the year and month from monthFrom and the day from the
                        // returned CalendarDay. Any failure here, including a current child that
                        // is not a calendar view, is swallowed and no dialog appears.
                        int day = Integer.parseInt(params);
                        CalendarMeetingFragment f = (CalendarMeetingFragment) meetingListFragment;
                        CalendarDay cd = f.getCalendarDay(day);
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(monthFrom);
                        cal.set(Calendar.DAY_OF_MONTH, cd.dayNumber);

                        MeetingsDayDialog d = MeetingsDayDialog.newInstance(2, cal.getTime());
                        d.show(getChildFragmentManager(), "mmcd");
                    } catch (Exception e) {
                    }

                    return;
                case "MID":
                    openMeetingDetail(params);
                    break;
                case MeetingListFragment.SETFROMDATE:
                case MeetingListFragment.SETTODATE:
                    // Expects "yyyy-MM-dd#yyyy-MM-dd"; a part that fails to parse leaves that
                    // bound unchanged. These setters do not write the arguments bundle, unlike
                    // setFromDate/setToDate.
                    String[] dates = params.split("#");
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                    if (dates.length > 0 && dates[0] != null)
                        try {
                            setFromDateValue(df.parse(dates[0]));
                        } catch (Exception e) {
                        }

                    if (dates.length > 1 && dates[1] != null)
                        try {
                            setToDateValue(df.parse(dates[1]));
                        } catch (Exception e) {
                        }

                    loadMeetings(false);
                    break;
                case "LOADENDED":
                    // A child reporting that its loading ended triggers a filter pass after 10 ms.
                    handler7.postDelayed(refreshRunnable, 10);
                    break;
                case "offline_open_meeting":
                    // Opens whichever meeting is current in app state rather than one named in
                    // params.
                    handler.post(loader.createMeetingRunnable(app.state.currentMeeting.mid, false));
            }

        } catch (Exception e) {
            handler.post(getRefreshRunnable());
            Log.e("CDALOG", "Error in fragment interactions to LoginActivity " + e.getMessage());
        }
    }

    private void openMeetingDetail(String mid) {
        handler.post(loader.createMeetingRunnable(mid, false));
    }

    /**
     * List range runs from 15 days before now to 2 months after now; on day 20 of a month,
     * dateFrom is day 5. The calendar range is midnight on the 1st of this month up to midnight on
     * the 1st of next month. Only null fields are set, and each value is also written into the
     * arguments.
     */
    private void initDefaultDates() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_MONTH, -15);

        if (dateFrom == null) {
            dateFrom = cal.getTime();
            getArguments().putLong(MeetingListFragment.DATEFROM, dateFrom.getTime());
        }

        cal.setTime(new Date());
        cal.add(Calendar.MONTH, 2);

        if (dateTo == null) {
            dateTo = cal.getTime();
            getArguments().putLong(MeetingListFragment.DATETO, dateTo.getTime());
        }

        cal.setTime(new Date());
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        if (monthFrom == null) {
            monthFrom = cal.getTime();
            getArguments().putLong(MeetingListFragment.MONTHFROM, monthFrom.getTime());
        }

        if (monthTo == null) {
            cal.add(Calendar.MONTH, 1);
            monthTo = cal.getTime();
            getArguments().putLong(MeetingListFragment.MONTHTO, monthTo.getTime());
        }

        if (company != null && ServerVersionChecker.isVersionSupported("4.5.4"))
            categories = company.Categories;
        else
            categories = new ArrayList<>();
    }

    /**
     * The rotation lock taken here is released by unlockOrientation in onProgress. The
     * GetMeetingsList success path keeps it, so the lock spans the store step as well.
     */
    @Override
    public void onTaskStart() {
        applyRotationLock();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the meetings screen as current in shared app state on every resume.
        app.state.currentScreen = "MEETINGS";
    }

    @Override
    public void onProgress(String result, String operation) {
        switch (operation) {
            // Reached with the result of a store operation. A non-null result means the offline
            // user data is saved and a filter pass runs after 50 ms. A null result reports the
            // held GetMeetingsList response as an error instead.
            case "StoreMeetingList":
            case "StoreMeetings":
                if (result != null) {
                    Log.e("CDALOG", "STORE_MEETING_LIST response:" + result);

                    // Salva lo stato revisionato di localdata
                    app.secureStore.saveOfflineUser(
                            getActivity().getApplicationContext(),
                            app.state.localData);

                    try {
                        handler7.postDelayed(refreshRunnable, 50);
                    } catch (Exception e) {
                        Log.d("CDALOG", "ERROR:" + e.getMessage());
                        handleErrorResponse(pendingResponse4);
                        handler7.postDelayed(refreshRunnable, 50);
                    }

                    unlockOrientation();
                    pendingResponse4 = null;

                } else {
                    Log.d("CDALOG", "STORE_MEETING_LIST NULL RESPONSE!");
                    handleErrorResponse(pendingResponse4);
                    unlockOrientation();
                    pendingResponse4 = null;
                }

                break;
            case "GetMeetingsList":
                Log.d("CDALOG", "GET_MEETINGS response:" + result);
                try {
                    // Keep the raw response before starting the store, so either store branch
                    // above can report it.
                    pendingResponse4 = result;

                    new StoreTask(MeetingListFragment.this).executeOnExecutor(
                            AsyncTask.THREAD_POOL_EXECUTOR, "StoreMeetingList",
                            app, result);
                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handleErrorResponse(result);
                    unlockOrientation();
                    handler7.postDelayed(refreshRunnable, 50);
                    pendingResponse4 = null;
                }
                break;
            case "StoreMeetingDetail":
            // Both operations reopen the meeting held in app state; the orientation lock is not
            // released on this path.
            case "GetMeetingByMID":
                Log.i(HomeFragment.class.getSimpleName(), String.format("%s: %s", operation, result));
                handler.post(loader
                        .createMeetingRunnable(app.state.currentMeeting.mid, false));
                break;

            case "InsertPresence":
                Log.d("CDALOG", "INSERT_PRESENCE response:" + result);
                try {
                    // Verifica solo che la scrittura è andata liscia
                    SyncResponseParser.isResponseOk(result);

                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handleErrorResponse(result);
                }

                unlockOrientation();
                break;

            // Any other operation only releases the rotation lock.
            default:
                unlockOrientation();
        }
    }

    /**
     * Empty, so errors delivered through this callback cause no change in this fragment.
     */
    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onFinish() {

    }

    /**
     * Each control is matched by identity. The first chain handles the dates, preview, company,
     * categories and timeline; a second chain handles calendar and list. Since a view equals at
     * most one of these fields, only one branch acts per click.
     */
    @Override
    public void onClick(View v) {
        if (v.equals(fromDateView)) {
            if (datePickerDialog != null) {
                datePickerDialog.dismiss();
                datePickerDialog = null;
            }

            if (listMode == MEETINGLIST_MODE_CALENDAR)
                return;

            // The picker is kept in datePickerDialog so onPause and the next click can dismiss it;
            // the current range is passed along with the bound being edited.
            datePickerDialog = DatePickerFragment.newInstance(
                    2,
                    1, dateFrom, dateFrom, dateTo);
            datePickerDialog.show(getChildFragmentManager(), "FilterMeetingDatePicker");
        } else if (v.equals(toDateView)) {
            if (datePickerDialog != null) {
                datePickerDialog.dismiss();
                datePickerDialog = null;
            }

            if (listMode == MEETINGLIST_MODE_CALENDAR)
                return;

            DatePickerFragment.newInstance(
                    2,
                    2, dateTo, dateFrom, dateTo)
                    .show(getChildFragmentManager(), "FilterMeetingDatePicker");
        } else if (v.equals(togglePreviewView)) {
            // The label names the other choice: in preview it offers all meetings. Only a local
            // filter pass follows, with no server request.
            previewState = !previewState;
            if (previewState)
                togglePreviewView.setText(R.string.label_AllMeetings);
            else
                togglePreviewView.setText(R.string.label_PreviewMeetings);

            handler.post(getProgressRunnable(getString(R.string.message_updating_view)));
            handler.post(refreshRunnable);
        } else if (v.equals(companiesView)) {
            String compId;

            if (company != null)
                compId = company.CPID;
            else
                compId = "";

            // Company and categories selection share CategoriesFilterDialog, anchored at the
            // tapped view's position and width; the flag passed is true here and false for the
            // categories button.
            final CategoriesFilterDialog dialog = CategoriesFilterDialog.newInstance(
                    compId, StringUtils.join(categories, ";"),
                    true, ViewUtils.getTopRelativeTo(v, null),
                    ViewUtils.getLeftRelativeTo(v, null), v.getWidth());
            dialog.show(getChildFragmentManager(), "categoriesSelection");
        } else if (v.equals(categoriesView)) {
            // Apri la scelta con la lista delle categorie
            if (ServerVersionChecker.isVersionSupported("4.5.4")) {
                String compId;

                if (company != null)
                    compId = company.CPID;
                else
                    compId = "";

                final CategoriesFilterDialog dialog = CategoriesFilterDialog.newInstance(
                        compId, StringUtils.join(categories, ";"),
                        false, ViewUtils.getTopRelativeTo(v, null),
                        ViewUtils.getLeftRelativeTo(v, null), v.getWidth());
                dialog.show(getChildFragmentManager(), "categoriesSelection");

            } else {
                // Per le versioni inferiori alla 4.5.4 il pulsante riporta l'intervallo di date
                // a partire da oggi
                Calendar cal = Calendar.getInstance();
                // setFromDate/setToDate keep the current time of day, so the list range becomes
                // now to two months from now. Unlike initDefaultDates, it does not start 15 days
                // back.
                cal.setTime(new Date());
                setFromDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                cal.setTime(new Date());
                cal.add(Calendar.MONTH, 2);
                setToDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                cal.setTime(new Date());
                cal.set(Calendar.DAY_OF_MONTH, 1);
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                monthFrom = cal.getTime();
                getArguments().putLong(MeetingListFragment.MONTHFROM, monthFrom.getTime());
                cal.add(Calendar.MONTH, 1);
                monthTo = cal.getTime();
                getArguments().putLong(MeetingListFragment.MONTHTO, monthTo.getTime());

                // The reload runs on a new thread rather than the UI thread.
                new Thread(() -> {
                    reloadMeetings();
                }).start();
            }
        } else if (v.equals(timelineViewButton)) {
            // Reselecting the active mode does nothing. Otherwise the mode is saved into the
            // arguments for recreation, and the child swap is posted on handler7.
            if (listMode == MEETINGLIST_MODE_TIMELINE)
                return;

            listMode = MEETINGLIST_MODE_TIMELINE;
            getArguments().putInt(MeetingListFragment.MEETINGLISTMODE, listMode);

            handler.post(getProgressRunnable(getString(R.string.message_updating_view)));
            updateModeSelection();

            handler7.post(() -> {
                showTimelineList();
            });
        }

        if (v.equals(calendarViewButton)) {
            if (listMode == MEETINGLIST_MODE_CALENDAR)
                return;

            listMode = MEETINGLIST_MODE_CALENDAR;
            getArguments().putInt(MeetingListFragment.MEETINGLISTMODE, listMode);

            updateModeSelection();
            handler.post(getProgressRunnable(getString(R.string.message_updating_view)));
            handler7.post(() -> {
                showCalendarList();
            });
        } else if (v.equals(listViewButton)) {
            if (listMode == MEETINGLIST_MODE_LIST)
                return;

            listMode = MEETINGLIST_MODE_LIST;
            getArguments().putInt(MeetingListFragment.MEETINGLISTMODE, listMode);

            updateModeSelection();
            handler.post(getProgressRunnable(getString(R.string.message_updating_view)));
            handler7.post(() -> {
                showListFragment();
            });
        }
    }

    /**
     * Hidden entirely on servers below 4.5.4; the click listener and accent color are applied
     * either way.
     */
    private void updateCompaniesView() {
        if (companiesView != null) {

            if (ServerVersionChecker.isVersionSupported("4.5.4")) {
                companiesView.setVisibility(View.VISIBLE);

                if (company == null)
                    companiesView.setText(getActivity().getString(R.string.label_all));
                else
                    companiesView.setText(company.companyName);
            } else {
                companiesView.setVisibility(View.GONE);
            }

            companiesView.setOnClickListener(this);
            companiesView.setBackgroundColor(ThemeStorage.getAccentColor());
        }
    }

    private void updateCategoriesView() {
        if (categoriesView != null) {

            if (ServerVersionChecker.isVersionSupported("4.5.4")) {
                // Invisible rather than gone when no company is set, so the toolbar layout keeps
                // its space. The count is formatted with a fixed Italian locale.
                categoriesView.setVisibility(company == null ? View.INVISIBLE : View.VISIBLE);
                categoriesView.setText(String.format(
                        Locale.ITALY, "%s (%d)", getString(R.string.categories), categories.size()));
            } else {
                // On older servers this button is relabelled "today" and its click resets the date
                // ranges (see onClick).
                categoriesView.setText(getString(R.string.label_Today));
            }

            categoriesView.setOnClickListener(this);
            categoriesView.setBackgroundColor(ThemeStorage.getAccentColor());
        }
    }

    /**
     * A guest in offline mode gets a warning dialog and no load. offlineMode is then cleared, so
     * the next call proceeds past this check.
     */
    public void loadMeetings(boolean refreshFlag) {
        if (app.state.isGuest && offlineMode) {
            GenericDialog dialog = GenericDialog.newInstance(
                    0,
                    getString(R.string.title_warning), getString(R.string.message_offline_mode_enabled_search_local),
                    null, getString(R.string.label_OK), null,
                    null, null, null, true);
            dialog.show(getChildFragmentManager(), "offlineMode");

            offlineMode = false;
            getArguments().putBoolean(MeetingListFragment.OFFLINEWARNING, offlineMode);

            if (meetingListFragment != null)
                meetingListFragment.setLoading(offlineMode);

            return;
        }

        handler.post(getProgressRunnable(getString(R.string.message_updating_view)));
        if (!refreshFlag) {
            // The requested range is compared with the widest range cached in app state
            // (lastSeenDate to lastModifiedDate), and that cached range only grows. For example,
            // with a cached range of day 1 to day 60, a request for day 10 to day 40 changes
            // nothing and only filters locally. A request starting at day -5 moves lastSeenDate
            // and forces a fetch.
            app.state.lastOpenedDate = (listMode == MEETINGLIST_MODE_CALENDAR ? DateUtils2.getRangeStart(monthFrom) : dateFrom);
            app.state.lastLoginDate = (listMode == MEETINGLIST_MODE_CALENDAR ? DateUtils2.getRangeEnd(monthTo) : dateTo);

            if (app.state.lastSeenDate == null || app.state.lastOpenedDate.before(app.state.lastSeenDate)) {
                app.state.lastSeenDate = app.state.lastOpenedDate;
                refreshFlag = true;
            }

            if (app.state.lastModifiedDate == null || app.state.lastLoginDate.after(app.state.lastModifiedDate)) {
                app.state.lastModifiedDate = app.state.lastLoginDate;
                refreshFlag = true;
            }
        }

        // A server fetch needs the refresh flag, a non-guest user and network; otherwise the
        // already stored data is simply refiltered.
        if (refreshFlag && !app.state.isGuest && RequestManager.getInstance().isNetworkAvailable()) {

            ServiceManager.getInstance()
                    .startService(getActivity(), ServiceManager.ServiceType.GET_MEETINGS);

        } else {

            handler7.post(refreshRunnable);

        }
    }

    /**
     * Shows progress and reapplies filters after 50 ms without contacting the server.
     */
    @Override
    public void onRetry() {
        handler.post(getProgressRunnable(getString(R.string.message_updating_view)));
        handler7.postDelayed(refreshRunnable, 50);
    }

    /**
     * Pushes the current toolbar state into the child: preview, company ID ("" for none),
     * categories, and the month or day range depending on mode. It then updates the date labels 10
     * ms later.
     */
    Runnable refreshRunnable = new Runnable() {
        private void updateDateLabels() {
            final SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", LocaleManager.locale);

            if (fromDateView != null)
                fromDateView.setText(df.format(dateFrom));
            if (toDateView != null)
                toDateView.setText(df.format(dateTo));

            // After the labels change, the base fragment's own refresh runnable runs.
            handler.post(getRefreshRunnable());
        }

        @Override
        public void run() {
            if (meetingListFragment != null) {

                // Call frammento per applicare le scelte fatte su questi bottoni dalla barra
                meetingListFragment.applyFilter(previewState, company != null ? company.CPID : "",
                        categories, listMode == MEETINGLIST_MODE_CALENDAR ? monthFrom : dateFrom,
                        listMode == MEETINGLIST_MODE_CALENDAR ? monthTo : dateTo);

                // The swipe spinner is only stopped when a child view exists.
                swipeRefresh.setRefreshing(false);
            }

            handler.postDelayed(() -> updateDateLabels(), 10);
        }
    };

    private void reloadMeetings() {
        loadMeetings(false);
    }

    /**
     * month is zero-based as in Calendar. Hour, minute and seconds stay at the current time
     * because the Calendar starts from now. The new bound is also written to the arguments.
     */
    private void setFromDate(int year, int month, int day) {
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", LocaleManager.locale);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        dateFrom = cal.getTime();

        getArguments().putLong(MeetingListFragment.DATEFROM, dateFrom.getTime());

        if (fromDateView != null)
            fromDateView.setText(df.format(dateFrom));
    }

    private void setToDate(int year, int month, int day) {
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", LocaleManager.locale);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        dateTo = cal.getTime();

        getArguments().putLong(MeetingListFragment.DATETO, dateTo.getTime());

        if (toDateView != null)
            toDateView.setText(df.format(dateTo));
    }

    /**
     * Sets the bound and its label only; the arguments bundle keeps the previous value.
     */
    private void setFromDateValue(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", LocaleManager.locale);

        dateFrom = date;

        if (fromDateView != null)
            fromDateView.setText(df.format(dateFrom));
    }

    private void setToDateValue(Date date) {
        SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", LocaleManager.locale);

        dateTo = date;

        if (toDateView != null)
            toDateView.setText(df.format(dateTo));
    }

    /**
     * Guests cannot fetch from the server, so they get a toast and the spinner is stopped at once.
     * Others force a reload via loadMeetings(true).
     */
    private void onRefreshRequested() {
        if (!app.state.isGuest) {
            swipeRefresh.setRefreshing(true);

            loadMeetings(true);

        } else {
            Toast.makeText(getActivity(), R.string.message_refresh_available_online, Toast.LENGTH_LONG)
                    .show();

            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Safe to call before onCreateView; until then swipeRefresh is null and the call does nothing.
     */
    public void setRefreshEnabled(boolean enabled) {
        if (swipeRefresh != null)
            swipeRefresh.setEnabled(enabled);
    }

}
