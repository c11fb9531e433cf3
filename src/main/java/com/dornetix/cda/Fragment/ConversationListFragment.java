/*
 * Shows a filterable list of conversations, loaded either from the local database or through a
 * remote service, and reacts to the service and storage callbacks that follow. The filter state
 * (date range, search text, company, type, status, only-new flag) is built in onCreate by
 * restoreState, bound to the activity's toolbar views in onCreateView, collected in applySearch
 * and written back in onSaveInstanceState. applySearch picks the source. For a guest or with no
 * network, a worker thread queries ConversationDataSource and posts the adapter to the UI thread.
 * Otherwise a GET_CONVERSATIONS_LIST service starts, and its results come back through onProgress,
 * keyed by action name. onProgress also drives attachment storage, archive folder opening and
 * meeting document loading, and tapping a conversation opens the activity's conversation drawer.
 */
package com.dornetix.cda.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.CustomView.CDAButton;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.AttachmentFolderDataSource;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.DataSource.ConversationDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Dialog.DiscussionsOptionsDialog;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Models.Conversation;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Utils.ConversationNotifier;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.DateUtils2;
import com.dornetix.cda.Utils.DatePickerFragment;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda.adapters.DiscussionAdapter;
import com.dornetix.cda.annotation.AttachmentNavigator;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as click listener for the toolbar search controls and as SyncCallback for service and store
 * results; the search controls sit in the MainActivity toolbar, not in this fragment's layout.
 */
public class ConversationListFragment extends BaseFragment implements
        View.OnClickListener, SyncCallback {

    private CDAButton searchOptionsButton;
    private EditText searchEditText;
    private TextView fromDateView, toDateView;
    private RecyclerView conversationList;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RelativeLayout noConversationsContainer;
    private DiscussionAdapter conversationAdapter;

    /**
     * Stays null until the options button is first pressed; after that, applySearch reads type,
     * status, only-new and company from it instead of from the fields below.
     */
    private DiscussionsOptionsDialog optionsDialog;
    private GenericDialog generalInfoDialog;
    /**
     * -1 is the value restoreState and onSaveInstanceState use when nothing is stored.
     */
    private Integer conversationType, conversationStatus;
    private Boolean onlyNew;
    private Date fromDate;
    private Date toDate;
    private String filter;
    private String company;
    /**
     * Written by the loader on a worker thread; holds the latest local query result.
     */
    private List<Conversation> conversations;
    /**
     * Raw response handed from the GetAttachmentByATID branch of onProgress to attachmentRunnable,
     * which clears it after each run.
     */
    private String responseData;
    /**
     * Created in onResume, so downloadAttachment and loadDocument depend on onResume having run.
     */
    private AttachmentNavigator attachmentLoader;
    private ConversationNotifier appSettings;

    /**
     * Only builds the dialog; the searchToolbarInfo branch of onClick shows it straight after. The
     * helper text is parsed as HTML, with a flags argument on API 24 and later, where the
     * one-argument overload is deprecated.
     */
    private void showHelpDialog() {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(getString(R.string.message_search_conversations_helper), 4);
        } else {
            spanned = Html.fromHtml(getString(R.string.message_search_conversations_helper));
        }
        generalInfoDialog = GenericDialog.newInstance(0, getString(R.string.label_general_information), spanned.toString(), null, getString(R.string.label_OK),
                null, null, null, null, true);
    }

    /**
     * Starts the spinner and progress message; onProgress stops them when the service answers. The
     * dates become a whole-day range, from midnight of the from-day to the last second of the
     * to-day. The extra keys match those used by restoreState and onSaveInstanceState.
     */
    private void requestConversations() {
        swipeRefreshLayout.setRefreshing(true);
        handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
        ServiceManager serviceManager = ServiceManager.getInstance();
        ServiceManager.ServiceType serviceType = ServiceManager.ServiceType.GET_CONVERSATIONS_LIST;
        Intent intent = serviceManager.createServiceIntent(getActivity(), serviceType);
        if (intent != null) {
            intent.putExtra("FromDate", DateUtils.formatDate(fromDate) + "T00:00:00");
            intent.putExtra("ToDate", DateUtils.formatDate(toDate) + "T23:59:59");
            intent.putExtra("ConversationStatus", conversationStatus);
            intent.putExtra("ConversationType", conversationType);
            intent.putExtra("Company", company);
            intent.putExtra("OnlyNew", onlyNew);
            intent.putExtra("Filter", filter);
            ServiceManager.getInstance().startServiceWithIntent(getActivity(), intent, serviceType);
        }
    }

    /**
     * With a saved bundle, each value comes back with a fallback: dates that fail to parse become
     * 15 days ago and now, and missing ints become -1. Without one, the defaults are 15 days ago
     * to now, status -1, only-new off and an empty filter. The company is the first company's
     * CPID, or "" when the list is null. The type is 0 when that first company has enableFAQ off,
     * and -1 otherwise.
     */
    private void restoreState(Bundle savedInstanceState){
        if (savedInstanceState != null) {
            fromDate = DateUtils.parseIsoDate(savedInstanceState.getString("FromDate"));
            if(fromDate == null) {
                fromDate = DateUtils2.addToCurrentDate(-15, 0, 0);
            }
            toDate = DateUtils.parseIsoDate(savedInstanceState.getString("ToDate"));
            if (toDate == null){
                toDate = new Date();
            }
            conversationStatus = savedInstanceState.getInt("ConversationStatus", -1);
            conversationType = savedInstanceState.getInt("ConversationType", -1);
            filter = savedInstanceState.getString("Filter", "");
            company = savedInstanceState.getString("Company");
            onlyNew = savedInstanceState.getBoolean("OnlyNew", false);
        } else{
            fromDate = DateUtils2.addToCurrentDate(-15, 0,0);
            toDate = new Date();
            conversationStatus = -1;
            onlyNew = false;
            filter = "";
            List<Company> companies = CompanyDataSource.getAllCompany();
            if(companies != null){
                String cid = companies.get(0).CPID;
                company = cid;
            }
            else{
                company = "";
            }
            if(companies !=null && !companies.get(0).enableFAQ){
                conversationType = 0;
            }
            else{
                conversationType = -1;
            }
        }
    }

    /**
     * The fallbacks below apply only when a date is still null, because restoreState normally sets
     * both first. The calendar moves 6 months back for the from-date, then 7 forward, so the
     * to-date fallback is one month after today.
     */
    private void setupSearchViews() {
        View toolbar = ((MainActivity)getActivity()).getActiveToolbarView();
        if (toolbar != null) {
            toolbar.findViewById(R.id.searchToolbarInfo).setOnClickListener(this);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            calendar.add(Calendar.MONTH, -6);
            if (fromDate == null) {
                fromDate = calendar.getTime();
            }
            calendar.add(Calendar.MONTH, 7);
            if (toDate == null) {
                toDate = calendar.getTime();
            }

            fromDateView = (TextView) toolbar.findViewById(R.id.tvFromDateSearch);
            if (fromDateView != null) {
                fromDateView.setText(DateUtils.formatDateWithPattern(fromDate, "dd/MM/yyyy"));
                fromDateView.setOnClickListener(this);
            }
            toDateView = (TextView) toolbar.findViewById(R.id.tvToDateSearch);
            if (toDateView != null) {
                toDateView.setText(DateUtils.formatDateWithPattern(toDate, "dd/MM/yyyy"));
                toDateView.setOnClickListener(this);
            }
            searchOptionsButton = (CDAButton) toolbar.findViewById(R.id.tvSearchOptions);
            // Needs searchOptionsButton assigned on the line above, since updateCompanyLabel
            // writes into it.
            updateCompanyLabel(company);
            LinearLayout linearLayout = (LinearLayout) toolbar.findViewById(R.id.llStartSearch);
            linearLayout.setBackgroundColor(ThemeStorage.getAccentColor());
            searchEditText = (EditText) toolbar.findViewById(R.id.etSearchText);
            searchEditText.setOnEditorActionListener(editorActionListener);
            if (searchEditText != null) {
                if(StringUtils.isValid(filter)) {
                    searchEditText.setText(filter);
                }
                else{
                    searchEditText.setText("");
                }
            }
            searchOptionsButton.setOnClickListener(this);
            linearLayout.setOnClickListener(this);
            toolbar.findViewById(R.id.searchToolbarInfo).setOnClickListener(this);
        }
    }

    /**
     * Any exception while querying connectivity yields false, which sends applySearch down the
     * local-database path.
     */
    private boolean isNetworkAvailable(){
        boolean result = false;
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            result = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        } catch (Exception ex){

        }
        return result;
    }

    /**
     * A swipe reruns the full search with the current filter values, not just a reload.
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = () -> applySearch();

    private TextView.OnEditorActionListener editorActionListener = (TextView v, int actionId, KeyEvent event) -> onSearchEditorAction(v,actionId, event);

    /**
     * Consumes only the IME search action, running the search and hiding the keyboard; any other
     * action returns false so the default handling still runs.
     */
    private boolean onSearchEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean result = false;
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            applySearch();
            ((CdaBaseActivity)getActivity())
                    .hideKeyboard(v);
            result = true;
        }
        return result;
    }

    /**
     * A null adapter means the query found nothing, so the empty-state container replaces the
     * list. Each new adapter gets its own subscription for row clicks.
     */
    private void showConversations(DiscussionAdapter adapter) {
        if(adapter != null) {
            conversationList.setVisibility(View.VISIBLE);
            noConversationsContainer.setVisibility(View.GONE);
            conversationList.setAdapter(adapter);
            adapter.getClicks().subscribe(conversationConsumer);
        }
        else {
            conversationList.setVisibility(View.GONE);
            noConversationsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs off the UI thread and reads the filter fields as they are when it starts. A null or
     * empty result gives a null adapter, which shows the empty state. Exceptions are only logged,
     * so the list keeps what it showed before.
     */
    private Runnable createConversationsLoader() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    final String dateStart = DateUtils.formatDate(fromDate) + "T00:00:00";
                    final String dateEnd = DateUtils.formatDate(toDate)+ "T23:59:59";
                    conversations = ConversationDataSource.getConversationsFromFilter(
                            filter, company, conversationType, conversationStatus,
                            onlyNew, dateStart, dateEnd);
                    if (conversations != null && conversations.size() > 0) {
                        conversationAdapter = new DiscussionAdapter(getActivity(), conversations);
                    } else {
                        conversationAdapter = null;
                    }
                    updateConversationList(conversationAdapter);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(ConversationListFragment.class.getSimpleName(), String.valueOf(e.getMessage()));
                }
            }
        };
        return runnable;
    }

    /**
     * Passes an empty arguments bundle; all filter state comes from restoreState.
     */
    public static ConversationListFragment newInstance() {
        Bundle args = new Bundle();
        ConversationListFragment fragment = new ConversationListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needed because the loader runs on a worker thread, and views may only be changed on the UI
     * thread.
     */
    private void updateConversationList(final DiscussionAdapter adapter) {
        getActivity().runOnUiThread(() -> showConversations(adapter));
    }

    private void setDateLabel(TextView textView, Date date) {
        if (textView != null) {
            textView.setText(DateUtils.formatDateWithPattern(date, "dd/MM/yyyy"));
        }
    }

    /**
     * Shows nothing if any of the three dates is null. onClick passes 1 for the from-date and 2
     * for the to-date as which.
     */
    private void showDatePicker(int which, Date default1, Date default2, Date default3) {
        if (default1 != null && default2 != null && default3 != null) {
            DatePickerFragment.newInstance(2, which, default1, default2, default3)
                    .show(getFragmentManager(), "FilterDiscussionsDatePicker");
        }
    }

    /**
     * Positions the dialog at the options button's top and left, matching its width, and seeds it
     * with the current filter values so applySearch can read the user's choice back.
     */
    private void showOptionsDialog(View view) {
        optionsDialog = DiscussionsOptionsDialog.newInstance(
                conversationStatus, conversationType, company, onlyNew,
                ViewUtils.getTopRelativeTo(view, null),
                ViewUtils.getLeftRelativeTo(view, null),
                view.getWidth());
        optionsDialog.show(getFragmentManager(), "optionsselection");
    }

    /**
     * The search text is trimmed. Once the options dialog exists, its selections replace the
     * stored type, status, only-new and company, even if the dialog was dismissed unchanged.
     */
    private void applySearch() {
        filter = (searchEditText != null) ?
                searchEditText.getText().toString().trim() : filter;

        conversationType = (optionsDialog != null) ?
                optionsDialog.typeFilter : conversationType;

        conversationStatus = (optionsDialog != null) ?
                optionsDialog.statusFilter : conversationStatus;

        onlyNew = (optionsDialog != null) ?
                optionsDialog.onlyNew : onlyNew;

        company = (optionsDialog != null) ?
                optionsDialog.companyId : company;

        // Offline mode or no connection: read the conversations from the local database
        if (app.state.isGuest || !isNetworkAvailable()) {
            new Thread(createConversationsLoader()).start();
        } else {
            requestConversations();
        }
    }

    // Value has the form "yyyy-MM-dd#yyyy-MM-dd" (from date, to date)
    private void restoreDateLabels(String value) {
        String[] date = value.split("#");
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd",
                Locale.getDefault());
        if((date.length > 0) && (date[0] != null)) {
            try {
                fromDate = simpleDate.parse(date[0]);
                setDateLabel(fromDateView,
                        simpleDate.parse(date[0]));
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(),
                        String.format("Error during creation label date from: %s", e.getMessage()));
            }
        }
        if((date.length > 1) && (date[1] != null)) {
            try {
                toDate = simpleDate.parse(date[1]);
                setDateLabel(toDateView,
                        simpleDate.parse(date[1]));
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(),
                        String.format("Error during creation label date to: %s", e.getMessage()));
            }
        }
    }

    /**
     * Looks the id up locally. An unknown id shows the generic options text, and a known one shows
     * the company name; both use the same count of 4.
     */
    public void updateCompanyLabel(String company) {
        Company selectedCompany = CompanyDataSource.getCompanyById(company);
        if(selectedCompany == null) {
            searchOptionsButton.setText(String.format(getString(R.string.format_options), 4));
        }
        else {
            searchOptionsButton.setText(String.format(LocaleManager.locale, "%s (%d)",
                    selectedCompany.companyName, 4));
        }
    }

    public String getCompany() {
        return company;
    }

    /**
     * Expects statusText as "PARAMETER:VALUE". For "SETDATEFROM:<from>#<to>", parameter is
     * SETDATEFROM and value is the date pair. Text without a colon throws on index 1, which is
     * caught and logged. Both date parameters refresh both dates through restoreDateLabels.
     */
    @Override
    public void onStatus(int statusId, String statusText) {
        Log.i(getClass().getSimpleName(), statusText);
        try {
            String[] statusTextArray = statusText.split(":");
            String parameter = statusTextArray[0];
            String value = statusTextArray[1];
            if((parameter != null) && (value != null)) {
                switch (parameter) {
                    case "SETDATEFROM":
                    case "SETDATETO":
                        restoreDateLabels(value);
                        break;
                    default: break;
                }
            }
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Marks the fragment offline with the error text. onProgress passes this flag to
     * confirmAction, and its failure branch clears it again.
     */
    @Override
    public void onError(Exception e) {
        offline = true;
        label = e.getMessage();
    }

    @Override
    public void onFinish() {

    }

    /**
     * The spinner stops before any check, so it ends even when the response is rejected. Action
     * branches run only while the fragment is visible and added and confirmAction accepts the
     * response; otherwise the offline state resets and a generic error shows. Orientation is
     * unlocked at the end, except where a branch returns early.
     */
    @Override
    public void onProgress(String response, String action) {
        handler.post(getRefreshRunnable());
        swipeRefreshLayout.setRefreshing(false);
        if(isVisible() && isAdded() && confirmAction(response, action, offline)) {
            switch (action) {
                // When the conversation drawer is active, the drawer is refreshed instead of the
                // list being reloaded.
                case "StoreConversations":
                    if(appSettings.isConversationActive()) {
                        ((MainActivity) getActivity()).refreshConversationDrawer();
                    } else {
                        new Thread(createConversationsLoader()).start();
                    }
                    break;
                case "StoreArchive": {
                    // openAttachmentFolder saved the wanted folder id here before requesting
                    // archives. It is cleared so that it is used once. A folder still missing
                    // after the download reports an error and does not start another download.
                    String folderId = app.state.searchQuery;
                    app.state.searchQuery = null;
                    if(folderId == null || AttachmentFolderDataSource.getAttachmentFolderById(folderId) == null) {
                        handleErrorResponse(response);
                        return;
                    }
                    openAttachmentFolder(folderId);
                    break;
                }
                case "GetAttachmentByATID":
                    try {
                        // Cleared so the later StoreAttachment branch can tell whether storing
                        // produced an attachment.
                        app.state.currentAttachment = null;
						handler.post(getProgressRunnable(getString(R.string.message_wait_a_sec)));
                        new Thread(() -> {
                            // Holding the runnable's lock keeps a second response from replacing
                            // responseData while a run is using it.
                            synchronized (attachmentRunnable) {
                                responseData = response;
                                attachmentRunnable.run();
                            }
                        }).start();
                    }
                    catch (Exception e)
                    {
                        Log.d("CDALOG", "ERROR:"+ e.getMessage());
                        handleErrorResponse(response);
                    }
                    break;
                case "StoreAttachment":
                    try {
                        // A null currentAttachment here means storing did not produce one, so an
                        // error is shown and the preparation screen is not opened.
                        if (app.state.currentAttachment == null)
                        {
                            handleErrorResponse(response);
                            unlockOrientation();
                            return;
                        }
                        startActivity(new Intent(getActivity(), PrepareDocumentActivity.class));
                    }
                    catch (Exception e)
                    {
                        Log.d("CDALOG", "ERROR:"+ e.getMessage());
                        handleErrorResponse(response);
                    }
                    break;
                case "StoreMeetingDetail":
                    // Relies on app.state.currentMeeting being set when this action arrives.
                    handler.post(getRefreshRunnable());
                    loadDocument(app.state.currentMeeting.mid);
                    break;

                default:
                    break;
            }
        }
        else {
            offline = false;
            label = null;
            showMessage(getString(R.string.message_generic_error));
        }
        unlockOrientation();

    }

    /**
     * Runs the navigator's attachment runnable on a new thread, passing progress, update, action
     * and pending runnables for its stages. attachmentLoader must already exist from onResume.
     */
    public void downloadAttachment(String attachmentId) {
        Thread thread = new Thread(attachmentLoader.createAttachmentRunnable(
                attachmentId, false,
                getProgressRunnable(getString(R.string.message_info_loading)),
                getUpdateRunnable(),
                getActionRunnable(getString(R.string.label_decryption_attachment)),
                getPendingRunnable(), null));
        thread.start();
    }

    @Override
    public void onTaskStart(){
        // A task start is handled the same way as a retry.
        onRetry();
    }

    // Stores the attachment contained in the last response in the background
    private Runnable attachmentRunnable = new Runnable() {
        @Override
        public void run() {
            try
            {
                AsyncTask<Object, Void, String> task = new StoreTask(ConversationListFragment.this);
                JSONObject dataObject = new JSONObject(responseData).getJSONObject("DATA").getJSONObject("Attachment");
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "StoreAttachment", app, dataObject);
            }
            catch (Exception e)
            {
                Log.d("CDALOG", "ERROR:"+ e.getMessage());
                handleErrorResponse(responseData);
                handler.postDelayed(getRefreshRunnable(), 10);
            } catch (OutOfMemoryError e){
                Log.d("CDALOG", "ERROR:"+ e.getMessage());
                handler.postDelayed(getRefreshRunnable(), 10);
            }
            responseData = null;
        }
    };


    /**
     * A locally stored folder opens in FileExplorerFragment, with the parent's name when the
     * parent is also stored. Otherwise the folder id is saved and archives are requested, and the
     * StoreArchive branch of onProgress opens the folder once they are stored.
     */
    public void openAttachmentFolder(String folderId) {
        AttachmentFolder attachmentFolder = AttachmentFolderDataSource.getAttachmentFolderById(folderId);
        if(attachmentFolder != null) {
            String parentFolderName = null;
            AttachmentFolder parentAttachmentFolder = AttachmentFolderDataSource.getAttachmentFolderById(attachmentFolder.parentId);
            if(parentAttachmentFolder != null) {
                parentFolderName = parentAttachmentFolder.name;
            }
            ((MainActivity)getActivity()).showFragment(
                    FileExplorerFragment.newInstance(company,
                            attachmentFolder.fid, attachmentFolder.name,
                            attachmentFolder.parentId, parentFolderName,
                            1, true),
                    "DOC");
        } else {
            // Folder not stored locally yet: download the archives and open it afterwards
            handler.post(((CdaBaseActivity) getActivity()).createLoadingTask(getString(R.string.message_info_loading)));
            app.state.searchQuery = folderId;
            ServiceManager.getInstance().startService(getActivity(), ServiceManager.ServiceType.GET_ARCHIVES);
        }
    }
    /**
     * Posts the navigator's meeting runnable onto the handler; depends on attachmentLoader from
     * onResume.
     */
    public void loadDocument(String meetingId) {
        handler.post(attachmentLoader.createMeetingRunnable(meetingId, false));
    }

    /**
     * The help dialog is rebuilt on every tap before it is shown. Both date pickers receive
     * fromDate and toDate. The from picker gets mode 1 with fromDate as its first date, and the to
     * picker gets mode 2 with toDate.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.llStartSearch:
                applySearch();
                break;
            case R.id.searchToolbarInfo:
                showHelpDialog();
                generalInfoDialog.show(getFragmentManager(), getClass().getSimpleName());
                break;

            case R.id.tvSearchOptions:
                showOptionsDialog(view);
                break;

            case R.id.tvFromDateSearch:
                showDatePicker(1, fromDate, fromDate, toDate);
                break;

            case R.id.tvToDateSearch:
                showDatePicker(2, toDate, fromDate, toDate);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateView, because setupSearchViews fills the toolbar from these
        // fields.
        restoreState(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list views are looked up before setupSearchViews, which touches only toolbar views.
        View view = inflater.inflate(R.layout.fragment_discussions, container, false);
        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeContainerConversationList);
        conversationList = (RecyclerView)view.findViewById(R.id.rvConversationList);
        noConversationsContainer = (RelativeLayout)view.findViewById(R.id.rlContainerNoConversations);
        setupSearchViews();
        return view;
    }

    @Override
    public void onDestroy() {
        // The right drawer is locked when the fragment is destroyed.
        super.onDestroy();
        ((MainActivity)getActivity()).lockRightDrawer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both helpers are fetched again on every resume, so they exist before any callback that
        // uses them after resume.
        attachmentLoader = new AttachmentNavigator(getActivity(), this, handler);
        appSettings = ConversationNotifier.getInstance();
    }

    /**
     * Nulls are saved as "" and -1, matching what restoreState reads back. Dates are saved as ISO
     * strings, which restoreState parses with parseIsoDate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("Filter", filter != null ? filter : "");
        outState.putString("Company", company != null ? company : "");
        outState.putInt("ConversationType", conversationType != null ? conversationType : -1);
        outState.putInt("ConversationStatus", conversationStatus != null ? conversationStatus : -1);
        outState.putString("FromDate", DateUtils.formatIsoDateTimeMillis(fromDate));
        outState.putString("ToDate", DateUtils.formatIsoDateTimeMillis(toDate));
        outState.putBoolean("OnlyNew", onlyNew);
    }

    /**
     * The first search runs here, after the layout manager is set, so results always have a
     * laid-out list to fill.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(refreshListener);
        }
        if(conversationList != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            conversationList.setLayoutManager(layoutManager);
            conversationList.setHasFixedSize(true);
        }
        applySearch();
    }

    /**
     * An open right drawer is closed first, and only otherwise does back go to the base class. It
     * returns true in both cases.
     */
    @Override
    public boolean goBack() {
        if (((MainActivity) getActivity()).isRightDrawerOpen()) {
            ((MainActivity) getActivity()).toggleRightDrawer();
        } else {
            super.goBack();
        }
        return true;
    }
    /**
     * Resolves a display name for the conversation's target record based on its table. Meetings
     * use their subject, and folders and attachments use their name; other tables fall back to the
     * conversation topic. A record missing locally leaves the name as "". The drawer is set up
     * with the current company, then opened for the conversation's type.
     */
    io.reactivex.rxjava3.functions.Consumer<Conversation> conversationConsumer = new io.reactivex.rxjava3.functions.Consumer<Conversation>() {

        @Override
        public void accept(Conversation conversation) {
            String targetTable = conversation.targetTableName;
            String targetTableName = "";
            String targetTableKeyValue = conversation.targetTableKeyValue;
            String companyCpid = company;
            switch (targetTable) {
                case "Meeting":
                    Meeting meeting = MeetingDataSource.getMeetingById(targetTableKeyValue);
                    if(meeting != null){
                        targetTableName = meeting.subject;
                    }
                    break;
                case "AttachmentFolder":
                    AttachmentFolder folder = AttachmentFolderDataSource.getAttachmentFolderById(targetTableKeyValue);
                    if(folder != null){
                        targetTableName = folder.name;
                    }
                    break;
                case "Attachment":
                    Attachment attachment = AttachmentDataSource.getAttachmentById(targetTableKeyValue, false);
                    if(attachment != null){
                        targetTableName = attachment.name;
                    }
                    break;
                default:
                    targetTableName = conversation.topic;
                    break;
            }
            ((MainActivity) getActivity()).setupConversationDrawer(companyCpid, targetTable, targetTableKeyValue, targetTableName);
            ((MainActivity) getActivity()).openConversationDrawer(conversation.type);
        }
    };
}
