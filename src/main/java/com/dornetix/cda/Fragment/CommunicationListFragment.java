/*
 * Lists communications for a search range and shows the body of a tapped one in an overlay.
 * requestCommunications sends the current search state (dates, services, category, search text) to
 * a service through ServiceManager. Results come back through the SyncCallback methods. A
 * "GetCommunications" payload is parsed on a new thread by loadCommunications, which falls back to
 * the local data source when the payload is empty and then swaps the list or the empty view on the
 * UI thread. Taps on the list set selectedCommunication and either request its detail or show it
 * directly. The search state is saved in onSaveInstanceState and read back by restoreState during
 * onCreate, before setupSearchToolbar reads it.
 */
package com.dornetix.cda.Fragment;

import android.content.Intent;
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
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.CustomView.CDAButton;
import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.DataSource.CommunicationDataSource;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.SearchOptionsDialog;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Communication;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.DateUtils2;
import com.dornetix.cda.Utils.DatePickerFragment;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda.adapters.CommunicationAdapter;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import io.reactivex.rxjava3.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CommunicationListFragment extends BaseFragment implements SyncCallback, View.OnClickListener {

    /**
     * Last loaded list, from the service payload or the local data source; onCategoryChanged
     * reuses it to rebuild the adapter without a new request.
     */
    private List<Communication> communications;
    private RecyclerView communicationList;
    private CommunicationAdapter adapter;
    /**
     * Set by communicationListener and read by requestCommunicationDetail, applyDetailJson,
     * showDetail and detailTask, which reads it from a background thread.
     */
    private Communication selectedCommunication;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout emptyView;
    private View detailBackground;
    private CDATextView detailName;
    private WebView messageBody;

    /**
     * Search range: restoreState sets it, setupSearchToolbar fills in any null end, and
     * parseDateRange overwrites it. It is sent formatted by DateUtils.formatDate and saved as ISO
     * strings with milliseconds.
     */
    private Date fromDate, toDate;
    private ArrayList<Integer> services;
    /**
     * Null means no category; onSaveInstanceState writes null as -1 and both restoreState and
     * onCategoryChanged map negatives back to null.
     */
    private Integer category;
    /**
     * restoreState always resets both paging values to null, so requests carry null PageSize and
     * PageNumber extras.
     */
    private Integer pageSize;
    private Integer pageNumber;
    /**
     * Holds the last non-empty search text that was sent, so it can be saved and written back into
     * the search field.
     */
    private String filter;

    private CDAButton optionsButton;
    private TextView fromDateView, toDateView;
    private EditText searchField;
    private GenericDialog infoDialog;
    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> requestCommunications();
    Consumer<Integer> optionsListener = selected -> onCategoryChanged(selected);
    private TextView.OnEditorActionListener searchActionListener = (v, actionId, event) -> onSearchAction(v, actionId, event);

    /**
     * Only builds infoDialog; the searchToolbarInfo click shows it right after calling this. From
     * API 24 (N) the flag adds line breaks between HTML list items.
     */
    private void showSearchInfo() {

        Spanned spanned = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            spanned = Html.fromHtml(this.getString(R.string.message_search_helper), Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM);
        else
            spanned = Html.fromHtml(this.getString(R.string.message_search_helper));

        // spanned.toString() keeps only the text of the HTML resource, so the dialog gets a plain
        // message without styling.
        infoDialog = GenericDialog.newInstance(0, getString(R.string.label_general_information), spanned.toString(), null, getString(R.string.label_OK), null,
        null, null, null, true);
    }

    /**
     * Does nothing without a selection. The service reply comes back to onProgress under
     * "GetCommunicationItemInfo" and is handled by applyDetailJson.
     */
    private void requestCommunicationDetail() {

        if (selectedCommunication == null)
            return;

        Intent intent = ServiceManager.getInstance().createServiceIntent(this.getActivity(), ServiceManager.ServiceType.GET_COMMUNCIATIONS_DETAIL);
        if (intent != null) {
            intent.putExtra("ItemId", selectedCommunication.ItemID);
            intent.putExtra("serviceType", selectedCommunication.MessageType);
            intent.putExtra("ShowError", true);
        }

        ServiceManager.getInstance().startServiceWithIntent(getActivity(), intent, ServiceManager.ServiceType.GET_COMMUNCIATIONS_DETAIL);
    }

    /**
     * Builds the request from the current field values. If no intent is created, nothing is
     * started.
     */
    private void requestCommunications() {

        Intent intent = ServiceManager.getInstance().createServiceIntent(this.getActivity(), ServiceManager.ServiceType.GET_COMMUNCIATIONS);
        if (intent != null) {
            intent.putExtra("ToDate", DateUtils.formatDate(toDate));
            intent.putExtra("FromDate", DateUtils.formatDate(fromDate));
            intent.putIntegerArrayListExtra("Services", services);
            intent.putExtra("Category", category);
            intent.putExtra("PageSize", pageSize);
            intent.putExtra("PageNumber", pageNumber);

            // When the search text is empty or not valid, no Filter extra is sent and the filter
            // field keeps whatever value it had before.
            if (searchField != null && StringUtils.isValid(searchField.getText().toString())) {
                filter = searchField.getText().toString();
                intent.putExtra("Filter", filter);
            }

            ServiceManager.getInstance().startServiceWithIntent(this.getActivity(), intent, ServiceManager.ServiceType.GET_COMMUNCIATIONS);
        }
    }

    /**
     * The local query is bounded only by the two dates; services, category and search text are not
     * applied here.
     */
    private List<Communication> loadLocalCommunications() {
        return CommunicationDataSource.getAllComunicationsBetweenDates(fromDate, toDate);
    }

    /**
     * Passes the raw payload to showDialog under the "StoreCommunications" key and then parses it.
     * A parse exception reaches loadCommunications, which logs it and leaves the view as it was.
     */
    private List<Communication> storeAndParseCommunications(String data) throws Exception {

        showDialog("StoreCommunications", data, null);
        List<Communication> communications = Communication.listFromJSON(data);
        return communications;
    }

    /**
     * Runs from onCreate, before setupSearchToolbar. With a bundle, the -1 that
     * onSaveInstanceState writes for a null category becomes null again. A missing "Category" key
     * reads as 0 and so restores category 0. Without a bundle, the range ends now and services
     * default to 0, 1 and 2.
     */
    private void restoreState(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            fromDate = DateUtils.parseIsoDate(savedInstanceState.getString("FromDate"));
            toDate = DateUtils.parseIsoDate(savedInstanceState.getString("ToDate"));
            services = savedInstanceState.getIntegerArrayList("Services");
            category = (savedInstanceState.getInt("Category") >= 0) ? savedInstanceState.getInt("Category") : null;
            filter = savedInstanceState.getString("Filter");
        }
        else {
            fromDate = DateUtils2.addToCurrentDate(-15, 0, 0);
            toDate = new Date();
            // The double-brace initializer builds an anonymous ArrayList subclass holding the
            // three default service codes.
            services = new ArrayList<Integer>() {{add(0); add(1); add(2);}};
            category = null;
            filter = null;
        }

        pageSize = null;
        pageNumber = null;
    }

    /**
     * Requires the host to be a MainActivity. With no active toolbar view it returns early,
     * leaving fromDateView, toDateView, optionsButton and searchField null; setDateLabel and
     * onCategoryChanged check for that.
     */
    private void setupSearchToolbar() {

        final MainActivity activity = (MainActivity)this.getActivity();
        View view = activity.getActiveToolbarView();
        if (view == null)
            return;

        view.findViewById(R.id.searchToolbarInfo).setOnClickListener(this);

        // Fallback range when restoreState left a null end: the calendar first moves six months
        // back for fromDate, then seven months forward, which puts toDate one month after today.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.add(Calendar.MONTH, -6);
        if (fromDate == null)
            fromDate = calendar.getTime();

        calendar.add(Calendar.MONTH, 7);
        if (toDate == null)
            toDate = calendar.getTime();

        fromDateView = (TextView)view.findViewById(R.id.tvFromDateSearch);
        if (fromDateView != null) {
            fromDateView.setText(DateUtils.formatDateWithPattern(fromDate, "dd/MM/yyyy"));
            fromDateView.setOnClickListener(this);
        }

        toDateView = (TextView)view.findViewById(R.id.tvToDateSearch);
        if (toDateView != null) {
            toDateView.setText(DateUtils.formatDateWithPattern(toDate, "dd/MM/yyyy"));
            toDateView.setOnClickListener(this);
        }

        optionsButton = (CDAButton) view.findViewById(R.id.tvSearchOptions);
        // The label counts services plus one, so the three default services display as 4;
        // onCategoryChanged uses the same formula.
        optionsButton.setText(String.format(this.getString(R.string.format_options), services.size() + 1));

        LinearLayout searchButton = (LinearLayout) view.findViewById(R.id.llStartSearch);
        searchButton.setBackgroundColor(ThemeStorage.getAccentColor());

        searchField = (EditText)view.findViewById(R.id.etSearchText);
        searchField.setOnEditorActionListener(searchActionListener);

        // Writes the saved filter back so a recreated fragment shows the previous search; an
        // invalid filter clears the field.
        if (searchField != null)
            if (StringUtils.isValid(filter))
                searchField.setText(filter);
            else
                searchField.setText("");

        optionsButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        view.findViewById(R.id.searchToolbarInfo).setOnClickListener(this);
    }

    /**
     * Runs on a worker thread from createLoadTask. A non-empty payload is parsed; null or empty
     * data reads local storage instead. View changes go through runOnUiThread. Any exception is
     * only logged, so the list or empty view stays as it was.
     */
    private void loadCommunications(String data) {

        try {

            if (StringUtils.isValid(data))
                this.communications = storeAndParseCommunications(data);
            else
                this.communications = loadLocalCommunications();

            if (this.communications != null && this.communications.size() > 0)
                showCommunicationList();
            else {
                showEmptyViewOnUiThread();
            }

        } catch (Exception e) {
            Log.e(CommunicationListFragment.class.getSimpleName(), String.valueOf(e.getMessage()));
        }

    }

    /**
     * Only the keyboard's search action starts a request and hides the keyboard. Returning true
     * consumes it; other actions return false so default editor handling continues.
     */
    private boolean onSearchAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            requestCommunications();
            CdaBaseActivity baseActivity = (CdaBaseActivity)this.getActivity();
            baseActivity.hideKeyboard(v);
            return true;
        }

        return false;
    }

    /**
     * Must run on the UI thread. It subscribes communicationListener to the click subject of
     * whichever adapter was just built.
     */
    private void showListView() {
        communicationList.setAdapter(adapter);
        adapter.getClickSubject().subscribe(communicationListener);
        communicationList.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
    }

    private void showEmptyView() {
        communicationList.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
    }

    private Runnable createLoadTask(String data) {
        return () -> loadCommunications(data);
    }

    /**
     * Guests get showDetail straight away, using the MessageBody already held. Other users first
     * request the detail, which reaches showDetail through onProgress and applyDetailJson.
     */
    Consumer<Communication> communicationListener = new Consumer<Communication>() {
        @Override
        public void accept(Communication communication) {
            Log.i(CommunicationListFragment.class.getSimpleName(), String.format("Commuication id: %s", communication.ItemID));

            CommunicationListFragment.this.selectedCommunication = communication;

            if (!CommunicationListFragment.this.app.state.isGuest)
                requestCommunicationDetail();
            else
                showDetail();
        }
    };

    /**
     * Arguments are empty; all search state comes from restoreState.
     */
    public static CommunicationListFragment newInstance() {

        Bundle arguments = new Bundle();

        CommunicationListFragment fragment = new CommunicationListFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * The adapter is built on the calling worker thread, and only attaching it and toggling
     * visibility is posted to the UI thread.
     */
    private void showCommunicationList() {
        this.adapter = new CommunicationAdapter(getActivity(), this.communications, this.services, this.category);
        getActivity().runOnUiThread(() -> showListView());
    }

    private void setDateLabel(TextView view, Date date) {

        if (view != null)
            view.setText(DateUtils.formatDateWithPattern(date, "dd/MM/yyyy"));
    }

    private void showEmptyViewOnUiThread() {
        getActivity().runOnUiThread(() -> showEmptyView());
    }

    /**
     * Rotation is locked while a service task runs; onProgress unlocks it at the end, whatever the
     * outcome.
     */
    @Override
    public void onTaskStart() {
        this.applyRotationLock();
    }

    /**
     * Expects "KEY:VALUE" with the value in "from#to" form, each part as yyyy-MM-dd. Both keys go
     * to parseDateRange, which applies every part it gets. Input without a colon throws an index
     * exception, which is caught and logged.
     */
    @Override
    public void onStatus(int serviceID, String data) {
        Log.i(CommunicationListFragment.class.getSimpleName(), data);

        try {

            String[] command = data.split(":");
            String key = command[0];
            String value = command[1];

            switch (key) {
                case "SETDATEFROM":
                case "SETDATETO":
                    parseDateRange(value);
                    break;
            }

        } catch (Exception e) {
            Log.e(CommunicationListFragment.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * The refresh runnable is posted and the swipe spinner stopped before any check, so both
     * happen on success and on failure. Results are dispatched only while the fragment is visible
     * and added and confirmAction accepts them. List payloads are parsed on a new thread; detail
     * JSON is parsed on the calling thread.
     */
    @Override
    public void onProgress(String data, String key) {
        this.handler.post(getRefreshRunnable());
        refreshLayout.setRefreshing(false);

        if (this.isVisible() && this.isAdded() && this.confirmAction(data, key, this.offline)) {

            Log.i(CommunicationListFragment.class.getSimpleName(), String.format("%s: %s", key, data));
            switch (key) {
                case "GetCommunications":
                    new Thread(createLoadTask(data)).start();
                    break;

                case "GetCommunicationItemInfo":
                    applyDetailJson((data));
                    break;
            }
        }
        else {
            // Clears the offline flag and message that onError recorded, so the next result starts
            // clean.
            this.offline = false;
            this.label = null;
            showMessage(getString(R.string.message_generic_error));
        }

        this.unlockOrientation();
    }

    /**
     * Needs a selection with a valid MessageBody. The body is loaded as HTML with an empty base
     * URL. Clicking the background routes to onClick, which hides the overlay again.
     */
    private void showDetail() {

        if (selectedCommunication == null || !StringUtils.isValid(selectedCommunication.MessageBody))
            return;


        this.detailBackground.setVisibility(View.VISIBLE);
        this.detailBackground.setOnClickListener(this);
        this.detailName.setText(selectedCommunication.CommunicationName);
        this.messageBody.loadDataWithBaseURL("", selectedCommunication.MessageBody, "text/html", "UTF-8", "");
    }

    /**
     * Skips the picker if any date is null. Type 1 edits the start and type 2 the end, and both
     * pickers are bounded by the current fromDate to toDate range.
     */
    private void showDatePicker(int type, Date current, Date minValue, Date maxValue) {

        if (current == null || minValue == null || maxValue == null)
            return;

        DatePickerFragment picker = DatePickerFragment.newInstance(2, type, current, minValue, maxValue);
        picker.show(getFragmentManager(), "FilterMeetingDatePicker");
    }

    /**
     * The dialog is anchored at the sender's top and left and matches its width. The chosen
     * category comes back through optionsListener to onCategoryChanged.
     */
    private void showOptionsDialog(View sender) {

        SearchOptionsDialog dialog = SearchOptionsDialog.newCommunicationInstance(2, this.services, this.category, ViewUtils.getTopRelativeTo(sender, null), ViewUtils.getLeftRelativeTo(sender, null), sender.getWidth());
        dialog.getResults().subscribe(optionsListener);
        dialog.show(getFragmentManager(), "optionsselection");
    }

    /**
     * Guests get a toast instead of a request. Otherwise the loading progress is posted first, and
     * the spinner is cleared again in onProgress.
     */
    private void onSearchClicked() {
        if (!app.state.isGuest) {
            this.handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
            requestCommunications();
        }
        else
            Toast.makeText(app, getString(R.string.message_cannot_perform_offline), Toast.LENGTH_SHORT).show();
    }

    /**
     * Only JSON that detailFromJSON accepts is applied. Persisting then runs on a new thread while
     * the overlay shows immediately.
     */
    private void applyDetailJson(String json) {

        if (selectedCommunication != null && selectedCommunication.detailFromJSON(json)) {
            new Thread(detailTask).start();
            showDetail();
        }
    }

    /**
     * Each part is parsed on its own, so a bad start date does not stop the end date from being
     * applied. The parameter hides the filter field, which is left unchanged.
     */
    private void parseDateRange(String filter) {

        String[] dateStrings = filter.split("#");
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        if (dateStrings.length > 0 && dateStrings[0] != null) {
            try {
                this.fromDate = formatter.parse(dateStrings[0]);
                setDateLabel(fromDateView, formatter.parse(dateStrings[0]));
            } catch (Exception e) {
                Log.e(CommunicationListFragment.class.getSimpleName(), String.format("Error during creation label date from: %s", e.getMessage()));
            }
        }

        if (dateStrings.length > 1 && dateStrings[1] != null) {
            try {
                this.toDate = formatter.parse(dateStrings[1]);
                setDateLabel(toDateView, formatter.parse(dateStrings[1]));
            } catch (Exception e) {
                Log.e(CommunicationListFragment.class.getSimpleName(), String.format("Error during creation label date to: %s", e.getMessage()));
            }
        }
    }

    private Runnable detailTask = new Runnable() {
        @Override
        public void run() {
            CommunicationDataSource.updateCommunicationDetail(selectedCommunication);
        }
    };

    /**
     * Negative values such as -1 become null, meaning no category. The adapter is rebuilt over the
     * current list without a new service request, and the click listener is subscribed to the new
     * adapter.
     */
    private void onCategoryChanged(Integer category) {

        if (optionsButton != null) {
            int count = (this.services != null) ? this.services.size() + 1 : 1;
            optionsButton.setText(String.format(this.getString(R.string.format_options), count));
        }

        this.category = (category >= 0) ? category : null;

        if (communicationList != null) {
            adapter = new CommunicationAdapter(getActivity(), this.communications, this.services, this.category);
            communicationList.setAdapter(adapter);
            adapter.getClickSubject().subscribe(communicationListener);
        }
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.communicationFragmentBackgorundViewDetail:
                this.detailBackground.setVisibility(View.GONE);
                this.detailBackground.setOnClickListener(null);
                break;

            case R.id.tvFromDateSearch:
                showDatePicker(1, fromDate, fromDate, toDate);
                break;

            case R.id.tvToDateSearch:
                showDatePicker(2, toDate, fromDate, toDate);
                break;

            case R.id.tvSearchOptions:
                showOptionsDialog(view);
                break;

            case R.id.llStartSearch:
                onSearchClicked();
                break;

            // The info dialog is rebuilt on every click before being shown.
            case R.id.searchToolbarInfo:
                showSearchInfo();
                infoDialog.show(this.getFragmentManager(), this.getClass().getSimpleName());
                break;
        }
    }

    /**
     * Records the failure for onProgress: confirmAction receives offline, and the failure branch
     * clears both values.
     */
    @Override
    public void onError(Exception error) {

        this.offline = true;
        this.label = error.getMessage();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        View view = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        this.refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeContainerSurveyList);
        this.communicationList = (RecyclerView)view.findViewById(R.id.rvSurveyListToComplete);
        this.detailBackground = (View)view.findViewById(R.id.communicationFragmentBackgorundViewDetail);
        this.detailName = (CDATextView)view.findViewById(R.id.communicationFragmentDetailName);
        this.messageBody = (WebView)view.findViewById(R.id.communicationFragmentContainerMessageBody);
        this.emptyView = (RelativeLayout)view.findViewById(R.id.rlContainerNoContent);

        setupSearchToolbar();

        return view;
    }

    /**
     * A null category is written as -1 because a Bundle int cannot hold null; restoreState
     * reverses this.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList("Services", services);
        outState.putInt("Category", (category == null) ? -1 : category);
        outState.putString("Filter", filter);
        outState.putString("FromDate", DateUtils.formatIsoDateTimeMillis(fromDate));
        outState.putString("ToDate", DateUtils.formatIsoDateTimeMillis(toDate));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (this.refreshLayout != null)
            this.refreshLayout.setOnRefreshListener(this.refreshListener);

        if (this.communicationList != null) {
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this.getActivity());
            this.communicationList.setLayoutManager(layoutManager);
            this.communicationList.setHasFixedSize(true);
        }

        // Restored state without a filter, or offline mode, uses the locally stored communications
        if ((savedInstanceState == null || StringUtils.isValid(filter)) && !app.state.isGuest)
            requestCommunications();
        else
            new Thread(createLoadTask(null)).start();
    }

    /**
     * An open detail overlay is closed first and false is returned; only when no overlay is
     * showing does the call go on to the base class.
     */
    @Override
    public boolean goBack() {

        if (this.detailBackground.getVisibility() == View.VISIBLE) {
            this.detailBackground.setVisibility(View.GONE);
            return false;
        }
        else {
            return super.goBack();
        }
    }
}
