/*
 * Runs an advanced text search screen. The query comes from a search box in the host activity's
 * toolbar, along with a date range and eight content-type flags. RequestManager sends the search,
 * and the results appear in a RecyclerView or in an empty-state panel. View clicks are dispatched
 * through tag strings of the form "KEY:value", and dialogs report back through onStatus hints in
 * the same form. Network and store replies arrive in onProgress keyed by topic; an attachment goes
 * from GetAttachmentByATID to a StoreTask ("StoreAttachment") and then to PrepareDocumentActivity,
 * with rotation locked in onTaskStart and unlocked in most reply branches.
 */
package com.dornetix.cda.Fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.CustomView.CDAButton;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.SearchOptionsDialog;
import com.dornetix.cda.Fragment.Home.HomeFragment;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.SearchResult;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.DatePickerFragment;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda.adapters.SearchResultAdapter;
import com.dornetix.cda.annotation.AttachmentNavigator;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own SyncCallback, both for RequestManager replies and for dialog hints, and as the
 * click listener for the toolbar controls and the results container.
 */
public class SearchFragment extends BaseFragment implements SyncCallback, View.OnClickListener {

    /**
     * Set to this in onResume and handed to StoreTask, so the store result comes back into
     * onProgress under the "StoreAttachment" topic; it stays null until the first onResume.
     */
    private SyncCallback interactionListener;

    private TextView noResultsText;
    private View noResultsLayout;
    private View resultsContainer;
    private RecyclerView resultsRecycler;
    private SearchResultAdapter resultsAdapter;
    private String searchQuery;
    /**
     * Replaced by each parsed search reply, or in onResume by the results cached in app.state when
     * a query is being restored.
     */
    private List<SearchResult> searchResults;
    /**
     * Defaulted in onCreateView to six months before now and one month after now, shown as "dd MMM
     * yyyy", and sent to the server through DateUtils.formatIsoUtc.
     */
    private Date fromDate,toDate;
    private CDAButton optionsButton;

    /**
     * Remembered from the last "ATID" click so the StoreAttachment branch can start a fetch again
     * when the stored attachment has no payload yet.
     */
    private String attachmentId;
    /**
     * Guards onClick against re-entry while a click is being dispatched.
     */
    private boolean clickBusy;
    private EditText searchEditText;

    private GenericDialog infoDialog;
    /**
     * Carries one GetAttachmentByATID reply to attachmentRunnable; it is written and read inside a
     * block synchronized on that runnable, and is nulled once the runnable finishes.
     */
    private String pendingResponse5;
    private LinearLayout startSearchButton;


    /**
     * All eight flags start enabled, are flipped one at a time by onStatus, are sent as the
     * strings "true"/"false" in startSearch, and are counted by updateOptionsLabel.
     */
    private boolean meetingsEnabled=true;
    private boolean minutesEnabled=true;
    private boolean documentsEnabled=true;
    private boolean meetingDocumentsEnabled=true;
    private boolean versionsEnabled=true;
    private boolean descriptionsEnabled=true;
    private boolean tagsEnabled=true;
    private boolean fullTextEnabled=true;



    public SearchFragment() {
        // Required empty public constructor
    }

    /**
     * Only builds infoDialog; the SEARCHINFO click shows it right afterwards. API 24+ uses the
     * list-item line-break flag, and older versions use the one-argument fromHtml. toString()
     * passes the dialog plain text without the HTML spans.
     */
    private void showSearchHelp(){
Spanned sp;
        if (Build.VERSION.SDK_INT >= 24) {
            sp = (Html.fromHtml(getString(R.string.message_search_helper),Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM));
        } else {
            sp = (Html.fromHtml(getString(R.string.message_search_helper)));
        }

        infoDialog=GenericDialog.newInstance(0
                , getString(R.string.label_general_information)
                , sp.toString()
                , null
                ,  getString(R.string.label_OK)
                ,  null
                , null
                , null
                , null, true);

    }


    /**
     * start attachment download, open loading window and set runnable to do pending operations
     * when loading is finished:  f.e. open attachment
     *
     * @param atid string containing attachment id
     */
    private void startAttachmentDownload(String atid) {

        // The loader builds the fetch from the base class's progress, update, action and pending
        // runnables, and it runs on its own thread so the download does not block the UI thread.
        Runnable attachmentFetch = loader.createAttachmentRunnable(atid,false,
                getProgressRunnable(getString(R.string.message_info_loading)), getUpdateRunnable(),
                getActionRunnable(getString(R.string.label_decryption_attachment)), getPendingRunnable(),null);
        Thread attachmentFetchThread = new Thread(attachmentFetch);
        attachmentFetchThread.start();

    }

    /**
     * Called on a background thread from the CONFIRMOPENATTACHMENT hint, because it reads the
     * attachment file from local storage. The two posts are ordered by delay: the document screen
     * opens after 50 ms and the refresh runs after 100 ms.
     */
    private void openAttachment() {

        app.state.currentAttachment.dataContent = LocalFileManager.readAttachmentContent(app.state.currentAttachment.atid, app.state.currentAttachment.extension);
        app.state.currentAttachment.loadNewerVersionContent();
        handler.postDelayed(getRefreshRunnable(),100);
        handler.postDelayed(() -> openPrepareDocument(), 50);

    }


    public static SearchFragment newInstance() {

        SearchFragment fragment = new SearchFragment();

        return fragment;

    }

    /**
     * The query stored here is read back in onCreate, and onResume then either restores cached
     * results for it or runs the search again.
     */
    public static SearchFragment newInstanceWithQuery(String q) {

        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString("SEARCH_QUERY", q);
        fragment.setArguments(args);

        return fragment;

    }


    /**
     * The date label lives in the activity's toolbar, not the fragment's layout, so it is looked
     * up through getActivity().
     */
    private void setFromDate(Date d) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", LocaleManager.locale);
        fromDate = d;
        ((TextView) getActivity().findViewById(R.id.tvFromDateSearch)).setText(sdf.format(fromDate));
    }

    private void setToDate(Date d) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", LocaleManager.locale);
        toDate = d;
        ((TextView) getActivity().findViewById(R.id.tvToDateSearch)).setText(sdf.format(toDate));

    }

    /**
     * Parses pendingResponse5 down the path DATA → Attachment and stores it with a StoreTask on
     * the shared thread pool; the result returns through interactionListener.onProgress. A parse
     * failure reports the error and refreshes. OutOfMemoryError is an Error, not an Exception, so
     * it has its own catch. Every outcome clears pendingResponse5.
     */
    private final Runnable attachmentRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                StoreTask storeTask = new StoreTask(interactionListener);
                JSONObject data = (new JSONObject(pendingResponse5)).getJSONObject("DATA").getJSONObject("Attachment");
                storeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "StoreAttachment", app, data);


            } catch (Exception e) {
                Log.d("CDALOG", "ERROR:" + e.getMessage());
                handleErrorResponse(pendingResponse5);
                handler.postDelayed(getRefreshRunnable(),10);
            } catch (OutOfMemoryError e) {
                Log.d("CDALOG", "ERROR:" + e.getMessage());
                handler.postDelayed(getRefreshRunnable(),10);
            }
            pendingResponse5 = null;
        }

    };


    /**
     * Showing the keyboard requests focus first, because showSoftInput acts on the focused view;
     * hiding uses the field's window token and then drops focus.
     */
    private void toggleKeyboard(boolean enable){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        if(enable){
            searchEditText.requestFocus();
            imm.showSoftInput(searchEditText, 0);
        } else {
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
            searchEditText.clearFocus();
        }


    }

    /**
     * The query is passed as MARKLABEL only when full-text search is on and the query is
     * non-empty, so the document screen has a label to mark.
     */
    private void openPrepareDocument(){
        Intent i;
        i = new Intent(getActivity(), PrepareDocumentActivity.class);
        if(fullTextEnabled && searchQuery!=null && !searchQuery.isEmpty()){
            i.putExtra("MARKLABEL",searchQuery);
        }

        startActivity(i);
    }


    /**
     * An invalid query only shows a toast. A valid one posts a progress indicator and sends the
     * request with this fragment as the callback; the reply arrives in onProgress as "SearchText".
     */
    private void startSearch(){
        toggleKeyboard(false);
        searchQuery=searchEditText.getText().toString();
        if(StringUtils.isValid(searchQuery)) {
            handler.post(getProgressRunnable(getString(R.string.message_download_content)));
            RequestManager.getInstance().searchText(this, searchEditText.getText().toString(), DateUtils.formatIsoUtc(fromDate), DateUtils.formatIsoUtc(toDate), String.valueOf(meetingsEnabled), String.valueOf(minutesEnabled), String.valueOf(documentsEnabled), String.valueOf(meetingDocumentsEnabled), String.valueOf(versionsEnabled), String.valueOf(descriptionsEnabled), String.valueOf(tagsEnabled), String.valueOf(fullTextEnabled));
        }
        else
            Toast.makeText(getActivity(),R.string.message_fill_text_search, Toast.LENGTH_LONG).show();

    }

    /**
     * Counts the enabled flags, from 0 to 8, into the options label; for example, with TAGS and
     * VERSIONS switched off, 6 is formatted into format_options. It returns early before
     * onCreateView has found the button.
     */
    private void updateOptionsLabel(){
    if(optionsButton==null)
        return;
    int count=0;
        if(meetingsEnabled)
            count++;
        if(documentsEnabled)
            count++;
        if(minutesEnabled)
            count++;
        if(meetingDocumentsEnabled)
            count++;
        if(fullTextEnabled)
            count++;
        if(versionsEnabled)
            count++;
        if(descriptionsEnabled)
            count++;
        if(tagsEnabled)
            count++;
optionsButton.setText(String.format(getString(R.string.format_options),count));

    }

    /**
     * Hints arrive as "KEY:value" and are split on ":"; a hint without a value throws on pieces[1]
     * and lands in the outer catch, and any text after a second ":" is ignored.
     */
    @Override
    public void onStatus(int status, String hint) {
        SimpleDateFormat sdf;
        String dates[];
        try {
        String pieces[]=hint.split(":");
        String key=pieces[0];
        String value=pieces[1];
        if(key==null || value==null)
            return;
        switch (key){
            case "SETDATEFROM":
            case "SETDATETO":
            {
                // Both date keys carry "from#to" in yyyy-MM-dd form; each half is parsed and
                // applied separately, so a bad first date does not stop the second from being set.
                dates=value.split("#");
                sdf = new SimpleDateFormat("yyyy-MM-dd", LocaleManager.locale);
                if(dates.length>0 && dates[0]!=null) {
                    try {
                        setFromDate(sdf.parse(dates[0]));
                    } catch (Exception ex) {
                    }
                }
                if(dates.length>1 && dates[1]!=null) {
                    try {
                        setToDate(sdf.parse(dates[1]));
                    } catch (Exception ex) {
                    }
                }

            }
                break;
            // Each option hint flips its flag rather than setting a value, so the flag only
            // matches the dialog's checkbox if every change is reported exactly once.
            case "MEETINGS":
                meetingsEnabled=!meetingsEnabled;
                updateOptionsLabel();
                break;
            case "MINUTES":
                minutesEnabled=!minutesEnabled;
                updateOptionsLabel();
                break;
            case "DOCUMENTS":
                documentsEnabled=!documentsEnabled;
                updateOptionsLabel();
                break;
            case "MEETINGDOCUMENTS":
                meetingDocumentsEnabled=!meetingDocumentsEnabled;
                updateOptionsLabel();
                break;
            case "VERSIONS":
                versionsEnabled=!versionsEnabled;
                updateOptionsLabel();
                break;
            case "DESCRIPTIONS":
                descriptionsEnabled=!descriptionsEnabled;
                updateOptionsLabel();
                break;
            case "TAGS":
                tagsEnabled=!tagsEnabled;
                updateOptionsLabel();
                break;
            case "FULLTEXT":
                fullTextEnabled=!fullTextEnabled;
                updateOptionsLabel();
                break;
            // Dismissing with NOTNOW needs no action.
            case "NOTNOW":
            break;

        // Only shows progress; the reply is handled by the InsertPresence branch of onProgress.
        case "PRESENCE":
            handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
            break;

                // The file read happens on a new thread while the progress indicator is posted to
                // the UI thread.
                case "CONFIRMOPENATTACHMENT":
            new Thread(() -> openAttachment()).start();
            handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
               break;
        }
        }
        catch (Exception ex){
            android.util.Log.e("CDALOG", "Error in fragment interactions to LoginActivity " + ex.getMessage());
        return;
        }
    }


    /**
     * Keeps the orientation fixed while a request runs; the onProgress branches unlock it, except
     * StoreMeetingDetail.
     */
    @Override
    public void onTaskStart() {
        applyRotationLock();
    }



    /**
     * Every reply first dismisses the loading dialog and posts a refresh, whatever its topic, and
     * then dispatches by topic.
     */
    @Override
    public void onProgress(String response, String topic) {

        RequestManager.getInstance().dismissLoadingDialog();
        handler.post(getRefreshRunnable());
        switch (topic) {
            case "StoreMeetingDetail":
                android.util.Log.i(HomeFragment.class.getSimpleName(), String.format("%s: %s", topic, response));
                // Reloads the meeting selected in app state through the loader.
                handler.post(loader.createMeetingRunnable(app.state.selectedMeeting.mid,false));
                break;
            case "InsertPresence":

                Log.d("CDALOG", "INSERT_PRESENCE response:" + response);
                try {
                    // A reply that is not OK is shown as an error; nothing else is done with it.
                    if(!SyncResponseParser.isResponseOk(response))
                        handleErrorResponse(response);

                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                }
                unlockOrientation();

                break;
            case "SearchText":

                Log.d("CDALOG", "SEARCH_TEXT response:" + response);
                try {
                    // A null parse result counts as an error reply; otherwise a non-empty list
                    // gets a fresh adapter and layout manager, and an empty list shows the
                    // no-result text.
                    searchResults= SyncResponseParser.parseSearchResults(response,app);
                    if(searchResults==null) {
                        handleErrorResponse(response);
                        unlockOrientation();
                        return;
                    }

                    if(searchResults.size()>0) {
                        resultsAdapter = new SearchResultAdapter(getActivity(), this, searchResults);
                        resultsAdapter.notifyDataSetChanged();
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        resultsRecycler.setLayoutManager(layoutManager);
                        resultsRecycler.setHasFixedSize(false);
                        resultsRecycler.setAdapter(resultsAdapter);
                        resultsRecycler.setVisibility(View.VISIBLE);
                        noResultsLayout.setVisibility(View.GONE);
                        noResultsText.setText(R.string.label_PERFORM_SEARCH);

                    }
                    else{
                        noResultsLayout.setVisibility(View.VISIBLE);
                        resultsRecycler.setVisibility(View.GONE);
                        noResultsText.setText(R.string.label_NO_RESULT);
                    }



                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handleErrorResponse(response);
                    noResultsLayout.setVisibility(View.VISIBLE);
                    resultsRecycler.setVisibility(View.GONE);
                    noResultsText.setText(R.string.label_NO_RESULT);

                }
                unlockOrientation();
                break;

            case "GetAttachmentByATID": {

                Log.d("CDALOG", "GET_ATTACH response:" + response);

                try {
                    // Cleared before storing, so the StoreAttachment branch can tell from null
                    // that storing failed.
                    app.state.currentAttachment = null;
                    handler.post(getProgressRunnable(getString(R.string.message_wait_a_sec)));
                    // The response reaches the worker thread through this field; answers take
                    // their turn on it.
                    new Thread(() -> {
                        // Assigning the field and running the store in one synchronized block
                        // keeps a second reply from overwriting pendingResponse5 while the first
                        // is parsed.
                        synchronized (attachmentRunnable) {
                            pendingResponse5 = response;
                            attachmentRunnable.run();
                        }
                    }).start();

                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());

                    handleErrorResponse(response);
                    unlockOrientation();
                }


                break;
            }
            // Reached after StoreTask finishes; orientation is unlocked here rather than in
            // GetAttachmentByATID.
            case "StoreAttachment":

                try {
                    if (app.state.currentAttachment == null) {
                        handleErrorResponse(response);
                        unlockOrientation();
                        return;
                    }
                    // check if attachment payload is ready
                    if (app.state.currentAttachment.b64Content != null) {
                        openPrepareDocument();
                    } else {
                        Runnable attachmentFetch = loader.createAttachmentRunnable(attachmentId,false,
                                 getProgressRunnable(getString(R.string.message_info_loading)), getUpdateRunnable(),
                                 getActionRunnable(getString(R.string.label_decryption_attachment)), getPendingRunnable(),null);
                        Thread attachmentFetchThread = new Thread(attachmentFetch);
                        attachmentFetchThread.start();
                    }

                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handleErrorResponse(response);
                }
                unlockOrientation();
                break;
            default:
                unlockOrientation();
                break;
        }

    }

    @Override
    public void onClick(View v) {

        // A click that arrives while another is still being dispatched is dropped.
        if (clickBusy) return;

        clickBusy = true;
        // Tapping the results area only hides the keyboard.
        if (v == resultsContainer) {

            ((CdaBaseActivity) getActivity()).hideKeyboard(v);

        } else {

            try {

                // obtain command and target from tag propery first ":" is terminator
                String pieces[] = v.getTag().toString().split(":");
                String key = pieces[0];
                String value = pieces[1];
                // An early return here still runs the finally block, so clickBusy is reset.
                if (key == null || value == null)
                    return;
                switch (key) {
                    case "SEARCHINFO":
                        showSearchHelp();
                        infoDialog.show(getFragmentManager(), getClass().getSimpleName());

                    break;
                    case "SEARCHOPTIONS":
                        // The button's screen position and width are passed so the dialog can be
                        // placed next to it, along with the current flags so the dialog starts in
                        // the same state; changes come back as onStatus toggles.
                        int top=ViewUtils.getTopRelativeTo(v, null);
                        int left=ViewUtils.getLeftRelativeTo(v, null);
                        int width=v.getWidth();
                        SearchOptionsDialog.newAdvancedInstance(2
                                , meetingsEnabled, minutesEnabled, documentsEnabled, meetingDocumentsEnabled, versionsEnabled, descriptionsEnabled, tagsEnabled, fullTextEnabled,top,left,width).show(getFragmentManager(), "optionsselection");

                        break;

                    case "DATEFROM":
                        // Both current bounds are passed to the picker together with the date
                        // being edited.
                        DatePickerFragment.newInstance(2, 1, fromDate, fromDate, toDate).show(getFragmentManager(), "FilterMeetingDatePicker");
                        break;
                    case "DATETO":
                        DatePickerFragment.newInstance(2, 2, toDate, fromDate, toDate).show(getFragmentManager(), "FilterMeetingDatePicker");
                        break;
                    case "STARTSEARCH":
                        startSearch();

                        break;

                    case "MID":
                        // Opens the meeting with that id through the loader.
                        handler.post(loader.createMeetingRunnable(value,false));

                        break;
                    case "ATID":
                        // The id is kept for a later fetch in the StoreAttachment branch.
                        attachmentId = value;
                        startAttachmentDownload(value);

                        break;


                }
            } catch (Exception e) {
                Log.d("CDALOG", "ERROR:" + e.getMessage());
                handler.post(getRefreshRunnable());
                showMessage(null);
            } finally {
                clickBusy = false;
            }
        }
        // Also resets the flag on the results-container path, which does not go through the try
        // block.
        clickBusy = false;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores a query passed through newInstanceWithQuery.
        Bundle bundle=getArguments();
        if(bundle!=null){
            searchQuery=bundle.getString("SEARCH_QUERY");

        }
        searchResults=new ArrayList<>();
        // The loader must exist before any click reaches startAttachmentDownload or a MID tag.
        loader=new AttachmentNavigator(getActivity(),this, handler);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

    }


    /**
     * Result views come from this fragment's layout, while the search box, date labels and buttons
     * come from MainActivity's active toolbar; without a toolbar, those toolbar fields stay null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle bundle) {

        // create view
        View sfv = inflater.inflate(R.layout.fragment_advanced_search, parent, false);
        View toolbar = ((MainActivity) getActivity()).getActiveToolbarView();

        resultsContainer = sfv.findViewById(R.id.rlContainerListSearchResult);
        resultsContainer.setOnClickListener(this);
        resultsRecycler = sfv.findViewById(R.id.rvSearchResult);
        noResultsLayout = sfv.findViewById(R.id.llNoSearchResults);
        noResultsText = sfv.findViewById(R.id.tvNosearchResults);

        // Starts in the empty "perform search" state until a reply or cached results fill the
        // list.
        noResultsLayout.setVisibility(View.VISIBLE);
        resultsRecycler.setVisibility(View.GONE);
        noResultsText.setText(R.string.label_PERFORM_SEARCH);

        // This bundle is the saved state, so a query survives recreation through
        // onSaveInstanceState.
        if(bundle!=null){
searchQuery=bundle.getString("SEARCH_QUERY");
            }


        if (toolbar != null) {
            toolbar.findViewById(R.id.searchToolbarInfo).setOnClickListener(this);
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", LocaleManager.locale);
            Calendar calendar=Calendar.getInstance();
            calendar.setTime(new Date());
            // Moving back six months and then forward seven leaves toDate one month after now;
            // existing dates are kept, so a restored range is not reset.
            calendar.add(Calendar.MONTH,-6);
            if(fromDate==null)
                fromDate=calendar.getTime();
            calendar.add(Calendar.MONTH,7);
            if(toDate==null)
            toDate=calendar.getTime();
            TextView fromDateTv = toolbar.findViewById(R.id.tvFromDateSearch);
            if(fromDateTv!=null) {
                fromDateTv.setText(sdf.format(fromDate));
                fromDateTv.setOnClickListener(this);
            }
            TextView toDateTv   = toolbar.findViewById(R.id.tvToDateSearch);
            if(toDateTv!=null) {
                toDateTv.setText(sdf.format(toDate));
                toDateTv.setOnClickListener(this);
            }
            optionsButton=toolbar.findViewById(R.id.tvSearchOptions);

            startSearchButton=toolbar.findViewById(R.id.llStartSearch);

            // The start button takes the theme's accent color.
            startSearchButton.setBackgroundColor(ThemeStorage.getAccentColor());
            searchEditText = toolbar.findViewById(R.id.etSearchText);
            // Cleared here; onResume refills it from searchQuery when one is valid.
            searchEditText.setText("");
            // Lets the keyboard's search key start a search.
            searchEditText.setOnEditorActionListener(editorActionListener);
            optionsButton.setOnClickListener(this);
            startSearchButton.setOnClickListener(this);

        }

        return sfv;
    }


    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onDestroy() {
        // The field belongs to the activity's toolbar and outlives this fragment, so its text is
        // cleared on destroy.
        if (searchEditText != null) searchEditText.setText("");

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        ((MainActivity) getActivity()).hideKeyboard(null);
        return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPause() {
        // Drops all pending handler posts, including the delayed refresh and open posted by
        // openAttachment if they have not run yet.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        // Rebinds the listener passed to later StoreTasks, and refreshes the options count in case
        // the button was found after the last update.
        app.state.currentScreen= "SEARCHADVANCED";

        interactionListener=this;
        updateOptionsLabel();

        // With a valid query, cached results in app.state are shown without a request, and an
        // empty cache starts a new search; without a query the keyboard is raised for typing.
        if (searchEditText != null  && StringUtils.isValid(searchQuery)){
            searchEditText.setText(searchQuery);
            List<SearchResult> results = app.state.searchResults;
            if (results != null && results.size()>0) {
                searchResults=app.state.searchResults;
            resultsAdapter = new SearchResultAdapter(getActivity(), this, searchResults);
            resultsAdapter.notifyDataSetChanged();
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            resultsRecycler.setLayoutManager(layoutManager);
            resultsRecycler.setHasFixedSize(false);
            resultsRecycler.setAdapter(resultsAdapter);
            resultsRecycler.setVisibility(View.VISIBLE);
            noResultsLayout.setVisibility(View.GONE);
            noResultsText.setText(R.string.label_PERFORM_SEARCH);
            }
            else{
                startSearch();
            }}
        else
        { toggleKeyboard(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Read back in onCreateView after the fragment is recreated.
        outState.putString("SEARCH_QUERY", searchQuery);

        super.onSaveInstanceState(outState);

    }

    @Override
    public boolean goBack() {
        // Pops the back stack at once and reports the back press as handled.
        getFragmentManager().popBackStackImmediate();
        return true;
    }

/**
 * The keyboard's search action is routed through a click on the start button, so it takes the same
 * onClick path as a tap; returning false lets the default editor handling continue.
 */
TextView.OnEditorActionListener  editorActionListener=new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH){
                if(startSearchButton!=null)
                    startSearchButton.performClick();
            }
            return false;
        }
    };

}
