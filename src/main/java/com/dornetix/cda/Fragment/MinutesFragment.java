/*
 * Shows meeting minutes filtered by a date range, a set of company ids and optional search text.
 * The list is fetched through the GET_MEETING_MINUTES service when the user is not a guest and the
 * network is up; otherwise it is read from the local data source on a background thread. Service
 * results come back through the SyncCallback methods, where onProgress routes each status string
 * to parsing, meeting loading or attachment storage. The filter fields are shared by
 * refreshMinutes, the local query and saved state. restoreState in onCreate must fill them before
 * onCreateView builds the toolbar from them.
 */
package com.dornetix.cda.Fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.CustomView.CDAButton;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.DataSource.MeetingMinutesDataSource;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.SearchOptionsDialog;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Models.MeetingMinutes;
import com.dornetix.cda.Utils.DatePickerFragment;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.DateUtils2;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda.adapters.MinutesAdapter;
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

import org.json.JSONObject;

/**
 * Minutes module screen
 */
public class MinutesFragment extends BaseFragment implements View.OnClickListener, SyncCallback {

    /**
     * List of minutes; the adapter is rebuilt from it each time showMinutesList runs.
     */
    private RecyclerView minutesList;
    /**
     * Set by loadMinutesData on a background thread and read on the UI thread once the runnable it
     * posts runs.
     */
    private List<MeetingMinutes> minutes;
    private SwipeRefreshLayout swipeContainer;
    private RelativeLayout containerNoMinutes;
    private MinutesAdapter minutesAdapter;
    /**
     * Lower bound of the filter; also the minimum date offered by both date pickers.
     */
    private Date dateFrom;
    /**
     * Upper bound of the filter; also the maximum date offered by both date pickers.
     */
    private Date dateTo;
    private EditText etSearchText;
    /**
     * Company ids used to filter; a fresh start fills it with every stored company's CPID.
     * refreshMinutes calls toArray on it, so it must not be null when the service path runs.
     */
    private List<String> companyList;
    /**
     * Null or blank means no text filter is sent to the service.
     */
    private String searchText;
    private CDAButton btnSearchOptions;
    private TextView tvFromDateSearch;
    private TextView tvToDateSearch;
    private GenericDialog infoDialog;
    /**
     * Raw GetAttachmentByATID response handed to loadAttachmentTask; it is set and consumed under
     * the task's lock and cleared after each run.
     */
    private String pendingResponse6;

    /**
     * Handles clicks on a minute's attachment
     */
    private io.reactivex.rxjava3.functions.Consumer<String> attachmentRequestListener = MinutesFragment.this::requestAttachment;

    /**
     * Reloads the minutes on pull-to-refresh
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = MinutesFragment.this::refreshMinutes;

    /**
     * Rebuilds the help dialog on every call; onClick shows it right after, so infoDialog is
     * non-null by then.
     */
    private void showSearchHelp() {
        Spanned formattedHelper;
        // API 24 and later use the overload that takes flags; older releases only have the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 24)
            formattedHelper = Html.fromHtml(getString(R.string.message_search_helper), 4);
        else
            formattedHelper = Html.fromHtml(getString(R.string.message_search_helper));

        infoDialog = GenericDialog.newInstance(0, getString(R.string.label_general_information), formattedHelper.toString(), null, getString(R.string.label_OK), null, null, null, null, true);
    }

    /**
     * Search key on the soft keyboard triggers the same search as the search button.
     */
    private TextView.OnEditorActionListener editorActionListener = MinutesFragment.this::onSearchEditorAction;

    public static MinutesFragment newInstance() {
        Bundle args = new Bundle();
        MinutesFragment fragment = new MinutesFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stores the attachment contained in the pending response.
     */
    private Runnable loadAttachmentTask = new Runnable() {
        // Runs on a worker thread started from onProgress while holding this object's lock, so
        // only one pending response is parsed at a time.
        @Override
        public void run() {
            JSONObject data, jsonObject;
            AsyncTask localTask;
            try {
                localTask = new StoreTask(MinutesFragment.this);
                // Expects a DATA object holding an Attachment object; a missing key throws and
                // takes the error path below.
                jsonObject = new JSONObject(pendingResponse6);
                data = jsonObject.getJSONObject("DATA");
                jsonObject = data.getJSONObject("Attachment");
                // StoreTask receives this fragment and is run with the StoreAttachment command and
                // the attachment JSON.
                localTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "StoreAttachment", app, jsonObject);
            } catch (Exception e) {
                // On a parse or start failure the error handler gets the raw response, and the
                // refresh runnable is posted to end the loading state.
                Log.d("CDALOG", "ERROR:" + e.getMessage());
                handleErrorResponse(pendingResponse6);
                handler.postDelayed(getRefreshRunnable(), 10L);
            } catch (OutOfMemoryError me) {
                Log.d("CDALOG", "ERROR:" + me.getMessage());
                handler.postDelayed(getRefreshRunnable(), 10L);
            }
            // Cleared in both success and failure so a later run cannot reuse a stale response.
            pendingResponse6 = null;
        }
    };

    /**
     * Requires the host to be MainActivity; if it has no active toolbar view, no search controls
     * are wired.
     */
    private void setupToolbarViews() {
        MainActivity mainActivity = (MainActivity) getActivity();
        View vToolbar = mainActivity.getActiveToolbarView();

        if (vToolbar != null) {
            vToolbar.findViewById(R.id.searchToolbarInfo).setOnClickListener(this);

            // Defaults apply only to null dates. The calendar first moves six months back, then
            // seven forward, so it ends one month ahead of today: from is six months ago and to is
            // one month from now.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            cal.add(Calendar.MONTH, -6);   // subtract 6 months
            if (dateFrom == null) {
                dateFrom = cal.getTime();
            }
            cal.add(Calendar.MONTH, 7);   // add 7 months
            if (dateTo == null) {
                dateTo = cal.getTime();
            }

            tvFromDateSearch = (TextView) vToolbar.findViewById(R.id.tvFromDateSearch);
            if (tvFromDateSearch != null) {
                tvFromDateSearch.setText(DateUtils.formatDateWithPattern(dateFrom, "dd/MM/yyyy"));
                tvFromDateSearch.setOnClickListener(this);
            }

            tvToDateSearch = (TextView) vToolbar.findViewById(R.id.tvToDateSearch);
            if (tvToDateSearch != null) {
                tvToDateSearch.setText(DateUtils.formatDateWithPattern(dateTo, "dd/MM/yyyy"));
                tvToDateSearch.setOnClickListener(this);
            }

            btnSearchOptions = (CDAButton) vToolbar.findViewById(R.id.tvSearchOptions);
            // Button label shows how many companies are selected, 0 when the list is null.
            btnSearchOptions.setText(String.format(getString(R.string.format_options), companyList != null ? companyList.size() : 0));

            LinearLayout llStartSearch = (LinearLayout) vToolbar.findViewById(R.id.llStartSearch);
            llStartSearch.setBackgroundColor(ThemeStorage.getAccentColor());

            // Restores any previous search text so it survives view recreation.
            etSearchText = (EditText) vToolbar.findViewById(R.id.etSearchText);
            etSearchText.setOnEditorActionListener(editorActionListener);
            if (etSearchText != null) {
                if (StringUtils.isValid(searchText))
                    etSearchText.setText(searchText);
                else
                    etSearchText.setText("");
            }

            btnSearchOptions.setOnClickListener(this);
            llStartSearch.setOnClickListener(this);

            vToolbar.findViewById(R.id.searchToolbarInfo).setOnClickListener(this);
        }
    }

    /**
     * Shows the loading indicator, then either starts the service with the filters as extras or
     * queries local data on a new thread. Service results come back through onProgress as
     * MeetingMinuteList.
     */
    private void refreshMinutes() {
        handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
        if (!app.state.isGuest && RequestManager.getInstance().isNetworkAvailable()) {
            ServiceManager sm = ServiceManager.getInstance();
            Intent intent = sm.createServiceIntent(getActivity(), ServiceManager.ServiceType.GET_MEETING_MINUTES);
            if (intent != null) {
                intent.putExtra("ToDate", DateUtils.formatDate(dateTo));
                intent.putExtra("FromDate", DateUtils.formatDate(dateFrom));
                // Passed as an Object array built from the company id list.
                intent.putExtra("CompanyList", companyList.toArray());
                if (!StringUtils.isBlank(searchText))
                    intent.putExtra("SearchText", searchText);
                ServiceManager.getInstance().startServiceWithIntent(getActivity(), intent, ServiceManager.ServiceType.GET_MEETING_MINUTES);
            }
        } else {
            Thread thread = new Thread(createLoadRunnable(null));
            thread.start();
        }
    }

    /**
     * Handles date-range updates sent as COMMAND:value. Both SETDATEFROM and SETDATETO call
     * applyDateRange, so either one can set both bounds.
     */
    @Override
    public void onStatus(int statusCode, String status) {
        Log.i(MinutesFragment.class.getSimpleName(), status);

        try {
            // A status with no colon has no second part; the index error is caught and logged
            // below.
            String parts[] = status.split(":");
            String command = parts[0];
            String value = parts[1];

            if (command != null && value != null) {
                switch (command) {
                    case "SETDATEFROM":
                    case "SETDATETO":
                        applyDateRange(value);
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(MinutesFragment.class.getSimpleName(), e.getMessage());
        }

    }

    /**
     * Parses a non-empty response, otherwise loads local data. If parsing throws, it calls itself
     * once with null so the local list is shown instead; a null call does not recurse again.
     */
    private void loadMinutesData(String response) {
        try {
            minutes = StringUtils.isValid(response) ? parseMinutesResponse(response) : loadLocalMinutes();
            // Display is posted to the UI thread because this method runs on a worker thread.
            app.getCurrentActivity().runOnUiThread(() -> showMinutesList());
        } catch (Exception e) {
            Log.e(MinutesFragment.class.getSimpleName(), String.valueOf(e.getMessage()));
            if (StringUtils.isValid(response))
                loadMinutesData(null);
        }
    }

    private List<MeetingMinutes> loadLocalMinutes() {
        return MeetingMinutesDataSource.getMeetingMinutesFilter(dateFrom, dateTo, companyList, searchText);
    }

    /**
     * Passes the response to showDialog under StoreMeetingMinutes before building the list from
     * the same JSON; an exception here sends loadMinutesData to the local fallback.
     */
    private List<MeetingMinutes> parseMinutesResponse(String response) throws Exception {
        showDialog("StoreMeetingMinutes", response, null);
        return MeetingMinutes.listFromJSON(response);
    }

    /**
     * Captures the response so the same runnable serves both the service and the local path (null
     * response).
     */
    private Runnable createLoadRunnable(String response) {
        return () -> {
            loadMinutesData(response);
        };
    }

    @Override
    public void onTaskStart() {
        applyRotationLock();
    }

    @Override
    public void onFinish() {
    }

    /**
     * Records the failure; onProgress then passes the offline flag to confirmAction, and resets
     * flag and label in its error branch.
     */
    @Override
    public void onError(Exception e) {
        offline = true;
        label = e.getMessage();
    }

    /**
     * Always ends the refresh spinner first, then acts on the status only if the fragment is shown
     * and confirmAction accepts it.
     */
    @Override
    public void onProgress(String obj, String status) {
        handler.post(getRefreshRunnable());
        swipeContainer.setRefreshing(false);
        if (isVisible() && isAdded() && confirmAction(obj, status, offline)) {
            Log.d(MinutesFragment.class.getSimpleName(), String.format("%s: %s", status, obj));
            switch (status) {
                case "StoreMeetingDetail":
                    handler.post(getRefreshRunnable());
                    handler.post(loader.createMeetingRunnable(app.state.currentMeeting.mid, false));
                    break;
                // Parsing and the local fallback run off the UI thread; the list is shown from
                // there when done.
                case "MeetingMinuteList":
                    handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                    Thread thread = new Thread(createLoadRunnable(obj));
                    thread.start();
                    break;
                // The current attachment is cleared so the StoreAttachment branch can tell whether
                // a new one was set after this point.
                case "GetAttachmentByATID":
                    try {
                        app.state.currentAttachment = null;
                        handler.post(getProgressRunnable(getString(R.string.message_wait_a_sec)));
                        new Thread(() -> {
                            // Holding the lock keeps a second response from overwriting
                            // pendingResponse6 between assignment and use.
                            synchronized (loadAttachmentTask) {
                                pendingResponse6 = obj;
                                loadAttachmentTask.run();
                            }
                        }).start();
                    } catch (Exception e) {
                        Log.d("CDALOG", "ERROR:" + e.getMessage());
                        handleErrorResponse(obj);
                    }
                    break;
                // Opens the document screen only when an attachment was set; otherwise the
                // response goes to the error handler.
                case "StoreAttachment":
                    try {
                        if (app.state.currentAttachment == null) {
                            handleErrorResponse(obj);
                            break;
                        }

                        Intent intent = new Intent(getActivity(), PrepareDocumentActivity.class);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.d("CDALOG", "ERROR:" + e.getMessage());
                        handleErrorResponse(obj);
                    }
                    break;
                default:
                    Log.e(getClass().getSimpleName(), "Command urecognized");
                    break;
            }
        } else {
            offline = false;
            label = null;
            showMessage(getString(R.string.message_generic_error));
        }
        // Pairs with applyRotationLock in onTaskStart.
        unlockOrientation();
    }

    /**
     * Bound to meeting clicks in the adapter; loads the meeting with the shared loader on the
     * handler.
     */
    private void requestCommunication(String id) throws Throwable {
        Log.i(getClass().getSimpleName(), String.format("Commuication id: %s", id));
        handler.post(loader.createMeetingRunnable(id, false));
    }

    /**
     * Bound to attachment clicks; the loader runs on its own thread and uses the progress, update,
     * action and pending runnables to report its stages.
     */
    private void requestAttachment(String id) throws Throwable {
        Log.i(getClass().getSimpleName(), String.format("Commuication id: %s", id));
        Thread thread = new Thread(loader.createAttachmentRunnable(id, false, getProgressRunnable(getString(R.string.message_info_loading)), getUpdateRunnable(), getActionRunnable(getString(R.string.label_decryption_attachment)), getPendingRunnable(),null));
        thread.start();
    }

    /**
     * Posts the refresh runnable, then shows the list when there are minutes, or the empty view
     * when the list is null or empty.
     */
    private void showMinutesList() {
        handler.post(getRefreshRunnable());
        if (minutes != null && minutes.size() > 0) {
            // A new adapter is created each time, so both click streams are subscribed again to
            // the new instance.
            minutesAdapter = new MinutesAdapter(getActivity(), minutes);
            minutesList.setAdapter(minutesAdapter);
            minutesAdapter.getMeetingClicks().subscribe(communicationListener);
            minutesAdapter.getAttachmentClicks().subscribe(attachmentRequestListener);
            minutesList.setVisibility(View.VISIBLE);
            containerNoMinutes.setVisibility(View.GONE);
        } else {
            minutesList.setVisibility(View.GONE);
            containerNoMinutes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles clicks on a minute's meeting
     */
    private io.reactivex.rxjava3.functions.Consumer<String> communicationListener = MinutesFragment.this::requestCommunication;

    /**
     * Sets up the list and starts the first load; the online check matches the one in
     * refreshMinutes.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (swipeContainer != null)
            swipeContainer.setOnRefreshListener(refreshListener);

        if (minutesList != null) {
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            minutesList.setLayoutManager(mLayoutManager);
            minutesList.setHasFixedSize(true);
        }

        if (!app.state.isGuest && RequestManager.getInstance().isNetworkAvailable()) {
            refreshMinutes();
        } else {
            handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
            Thread thread = new Thread(createLoadRunnable(null));
            thread.start();
        }
    }

    /**
     * Expects from#to in yyyy-MM-dd form. Each part is parsed and applied on its own, so a bad to
     * part leaves a valid from in place, and a value without # changes only from.
     */
    private void applyDateRange(String dateRange) {
        String[] dates = dateRange.split("#");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        if (dates.length > 0 && dates[0] != null) {
            try {
                dateFrom = format.parse(dates[0]);
                setDateLabel(tvFromDateSearch, format.parse(dates[0]));
            } catch (Exception e) {
                Log.e(MinutesFragment.class.getSimpleName(), String.format("Error during creation label date from: %s", e.getMessage()));
            }
        }
        if (dates.length > 1 && dates[1] != null) {
            try {
                dateTo = format.parse(dates[1]);
                setDateLabel(tvToDateSearch, format.parse(dates[1]));
            } catch (Exception e) {
                Log.e(MinutesFragment.class.getSimpleName(), String.format("Error during creation label date to: %s", e.getMessage()));
            }
        }
    }

    /**
     * The from picker is type 1 and the to picker is type 2; both are bounded by the current from
     * and to dates.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvSearchOptions:
                showOptionsSelection(v);
                break;
            case R.id.llStartSearch:
                submitSearch();
                break;
            case R.id.tvFromDateSearch:
                showDatePicker(1, dateFrom, dateFrom, dateTo);
                break;
            case R.id.tvToDateSearch:
                showDatePicker(2, dateTo, dateFrom, dateTo);
                break;
            case R.id.searchToolbarInfo:
                showSearchHelp();
                infoDialog.show(getFragmentManager(), getClass().getSimpleName());
                break;
        }
    }

    /**
     * The selection value is not used; the refresh reads companyList as it stands when it runs.
     */
    private void onFilterChanged(Integer selection) {
        refreshMinutes();
    }

    /**
     * Places the options dialog at the button's position and width, and passes the current company
     * list to it.
     */
    private void showOptionsSelection(View origin) {
        int top = ViewUtils.getTopRelativeTo(origin, null);
        int left = ViewUtils.getLeftRelativeTo(origin, null);
        SearchOptionsDialog cod = SearchOptionsDialog.newCompanyInstance(2, companyList, SearchOptionsDialog.SearchType.MINUTES, top, left, origin.getWidth());
        cod.getResults().subscribe(filterChangedListener);
        cod.show(getFragmentManager(), "optionsselection");
    }

    private io.reactivex.rxjava3.functions.Consumer<Integer> filterChangedListener = MinutesFragment.this::onFilterChanged;

    /**
     * Takes the trimmed text from the field, then reloads; an empty field clears the text filter
     * in refreshMinutes.
     */
    private void submitSearch() {
        if (etSearchText != null)
            searchText = etSearchText.getText().toString().trim();

        refreshMinutes();
    }

    /**
     * Shows nothing if any of the three dates is null.
     */
    private void showDatePicker(int pickerType, Date selectedDate, Date from, Date to) {
        if (selectedDate != null && from != null && to != null) {
            DatePickerFragment datePicker = DatePickerFragment.newInstance(2, pickerType, selectedDate, from, to);
            datePicker.show(getFragmentManager(), "FilterMeetingDatePicker");
        }
    }

    /**
     * Returning true marks the search action as handled; other actions fall through to default
     * handling.
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            submitSearch();
            ((CdaBaseActivity) getActivity()).hideKeyboard(v);
            return true;
        }
        return false;
    }

    private void setDateLabel(TextView label, Date labelDate) {
        if (label != null)
            label.setText(DateUtils.formatDateWithPattern(labelDate, "dd/MM/yyyy"));
    }

    /**
     * Needs setupToolbarViews to have set btnSearchOptions; a null selection shows a count of 0.
     */
    public void setCompanyFilter(List<String> selected) {
        companyList = selected;
        btnSearchOptions.setText(String.format(getString(R.string.format_options), selected != null ? selected.size() : 0));
    }

    /**
     * Company ids are saved as one comma-joined string and dates as ISO strings with millis;
     * restoreState reverses both.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("CompanyList", companyList == null ? "" : StringUtils.join(companyList, ","));
        savedInstanceState.putString("SearchText", searchText);
        savedInstanceState.putString("FromDate", DateUtils.formatIsoDateTimeMillis(dateFrom));
        savedInstanceState.putString("ToDate", DateUtils.formatIsoDateTimeMillis(dateTo));
    }

    /**
     * Restores the filters from saved state, or builds the defaults on first start: a range from
     * six months back, with every stored company's CPID selected.
     */
    private void restoreState(Bundle savedInstance) {
        if (savedInstance != null) {
            dateFrom = DateUtils.parseIsoDate(savedInstance.getString("FromDate"));
            dateTo = DateUtils.parseIsoDate(savedInstance.getString("ToDate"));
            companyList = StringUtils.split(savedInstance.getString("CompanyList"), ",");
            searchText = savedInstance.getString("SearchText", "");
        } else {
            dateFrom = DateUtils2.addToCurrentDate(0, -6, 0);
            dateTo = DateUtils2.addToCurrentDate(0, 1, 0);
            companyList = new ArrayList<>();
            searchText = null;
            List<Company> companies = CompanyDataSource.getAllCompany();
            for (Company company : companies) {
                companyList.add(company.CPID);
            }
        }
    }

    /**
     * The loader is created before the filters are restored, and both are ready before
     * onCreateView uses them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loader = new AttachmentNavigator(getActivity(), this, handler);
        restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_minutes, container, false);
        swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainerMinutes);
        minutesList = (RecyclerView) v.findViewById(R.id.rvMinutes);
        containerNoMinutes = (RelativeLayout) v.findViewById(R.id.rlContainerNoMinutes);
        // Toolbar controls are wired here, so the filter fields must already be set by onCreate.
        setupToolbarViews();
        return v;
    }

}
