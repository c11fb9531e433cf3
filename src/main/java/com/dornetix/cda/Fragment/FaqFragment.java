package com.dornetix.cda.Fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.CustomView.CDAButton;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.DataSource.ConversationDataSource;
import com.dornetix.cda.DataSource.ConversationMessageDataSource;
import com.dornetix.cda.Dialog.SearchOptionsDialog;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Models.Conversation;
import com.dornetix.cda.Models.QuestionAnswer;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda.adapters.FaqAdapter;
import com.dornetix.cda.annotation.AttachmentNavigator;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.comparator.ConversationMessageComparator;
import com.dornetix.cda3.R;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Lists FAQ conversations for one company as question/answer pairs. Data comes from the server
 * through SyncCallback.onProgress, or from the local database.
 */
public class FaqFragment extends BaseFragment implements View.OnClickListener, SyncCallback {

    // Class fields
    private FaqAdapter adapter;

    private List<Conversation> conversations;

    private String companyId;

    private SwipeRefreshLayout refreshLayout;

    private RelativeLayout noFaqContainer;

    private CDAButton searchOptionsButton;

    private RecyclerView recyclerView;

    private List<String> companyIds;

    private SwipeRefreshLayout.OnRefreshListener refreshListener = this::loadConversations;

    private Consumer<Integer> selectionCallback = FaqFragment.this::onSelectionChanged;

    // Constructor
    public FaqFragment() {
        // Nothing to do here
    }

    // Private methods
    /**
     * Load the conversations for the selected company
     */
    private void loadConversations() {
        // The loading indicator is posted before either the database path or the server path is
        // taken.
        handler.post(getProgressRunnable(getString(R.string.message_info_loading)));

        // Load from the database if no company is selected, the app is offline or no network is available
        if (companyId.isEmpty() || app.state.isGuest || !RequestManager.getInstance().isNetworkAvailable()) {
            // Execute on another thread to not block UI
            new Thread(createLoadTask(null)).start();
            return;
        }

        // Get conversations from server
        ServiceManager manager = ServiceManager.getInstance();
        Intent intent = manager.createServiceIntent(getActivity(), ServiceManager.ServiceType.GET_CONVERSATIONS);
        // If no intent can be created, no request is started.
        if (intent != null) {
            // These extras key the server request by company.
            intent.putExtra("TargetTableName", "Company");
            intent.putExtra("TargetTableKeyValue", companyId);
            ServiceManager.getInstance().startServiceWithIntent(getActivity(), intent, ServiceManager.ServiceType.GET_CONVERSATIONS);
        }
    }

    private List<Conversation> getConversationsFromDatabase() {
        return ConversationDataSource.getConversationsByType("Company", companyId, 3);
    }

    /**
     * Expects a response of the form {"DATA":{"Conversations":[...]}}. A missing key throws, and
     * populateConversations only logs it.
     */
    private List<Conversation> parseConversations(String response) throws Exception {
        showDialog("StoreConversations", response, null);
        JSONObject json = new JSONObject(response);
        JSONObject dataObject = json.getJSONObject("DATA");
        return Conversation.fromJSON(dataObject.getJSONArray("Conversations"));
    }

    /**
     * A saved company takes priority. Otherwise the first FAQ-enabled company is used, or an empty
     * id when there is none.
     */
    private void restoreCompany(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            companyId = savedInstanceState.getString("Company");
        } else {
            // Get all companies with FAQ enabled and select the first one
            // to be displayed in the search options button
            List<Company> companies = CompanyDataSource.getAllCompanyWithFaqEnabled();
            companyId = (companies != null && companies.size() > 0) ? companies.get(0).CPID : "";
        }
    }

    /**
     * Requires the host to be MainActivity. The button shows the company that
     * restoreCompany picked, so the label and companyId agree.
     */
    private void setupSearchBar() {
        // Hide the search info layout
        View toolbar = ((MainActivity) getActivity()).getActiveToolbarView();
        if (toolbar != null) {
            toolbar.findViewById(R.id.searchToolbarInfo).setVisibility(View.GONE);
            toolbar.findViewById(R.id.llFromDateSearch).setVisibility(View.GONE);
            toolbar.findViewById(R.id.llToDateSearch).setVisibility(View.GONE);
            searchOptionsButton = toolbar.findViewById(R.id.tvSearchOptions);
            // Show the selected company in the search options button
            Company selected = CompanyDataSource.getCompanyById(companyId);
            searchOptionsButton.setText(selected != null ? selected.companyName : getString(R.string.no_company_selected));
            toolbar.findViewById(R.id.llStartSearch).setVisibility(View.GONE);
            ((TextView) toolbar.findViewById(R.id.etSearchText)).setVisibility(View.GONE);
            searchOptionsButton.setOnClickListener(this);
        }
    }

    /**
     * Runs on a worker thread. Views are only touched through runOnUiThread.
     */
    private void populateConversations(String response) {
        try {
            List<Conversation> loaded;
            if (companyId.isEmpty()) {
                loaded = new ArrayList<>();
            } else {
                // If no provided response load conversations from database
                loaded = StringUtils.isValid(response) ? parseConversations(response) : getConversationsFromDatabase();
            }

            // Create QuestionAnswer store for display
            // Iterate over a copy to allow removal from the original list
            List<Conversation> conversationList = new ArrayList<>(loaded);

            for (Conversation conversation : conversationList) {
                // Messages are filled from the database only on the database path. For a server
                // response, a conversation without messages is dropped below.
                if (!StringUtils.isValid(response) && conversation.conversationMessages.size() <= 0) {
                    conversation.conversationMessages = ConversationMessageDataSource.getAllConversationMessages(conversation.conversationID);
                }

                if (conversation.conversationMessages == null || conversation.conversationMessages.size() <= 0) {
                    loaded.remove(conversation);
                    continue;
                }

                // Order conversation messages
                Collections.sort(conversation.conversationMessages, new ConversationMessageComparator());
                // Sorted messages are paired in turn. For m0..m4 this gives (m0,m1), (m2,m3),
                // (m4,"").
                int count = conversation.conversationMessages.size();
                // Pair each message with the following one as question and answer
                for (int i = 0; i < count; i++) {
                    QuestionAnswer questionAnswer;
                    if (i + 1 < count)
                        questionAnswer = new QuestionAnswer(conversation.conversationMessages.get(i).message, conversation.conversationMessages.get(i + 1).message);
                    else
                        questionAnswer = new QuestionAnswer(conversation.conversationMessages.get(i).message, "");
                    conversation.questionAnswers.add(questionAnswer);
                    // Together with the loop's own i++, this advances by two each pass.
                    i++;
                }
            }

            // Display new content
            conversations = loaded;
            app.getCurrentActivity().runOnUiThread(this::updateList);
        } catch (Exception ex) {
            // On any failure the list is left as it was and an error is shown.
            Log.e(FaqFragment.class.getSimpleName(), "Loading conversations failed", ex);
            handler.post(getRefreshRunnable());
            handler.post(() -> {
                if (isAdded()) showMessage(getString(R.string.message_generic_error));
            });
        }
    }

    /**
     * Must run on the UI thread. A new adapter is built on every update.
     */
    private void updateList() {
        handler.post(getRefreshRunnable());

        // Update content
        if (conversations != null && conversations.size() > 0) {
            adapter = new FaqAdapter(getActivity(), conversations);
            recyclerView.setAdapter(adapter);
            // Make the RecyclerView visible
            recyclerView.setVisibility(View.VISIBLE);
            noFaqContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            noFaqContainer.setVisibility(View.VISIBLE);
        }
    }

    private Runnable createLoadTask(String response) {
        return () -> populateConversations(response);
    }

    // Static methods
    /**
     * Creates a new fragment instance with empty arguments
     */
    public static FaqFragment newInstance() {
        Bundle args = new Bundle();

        FaqFragment fragment = new FaqFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows company selection options
     *
     * @param view View
     */
    private void showOptions(View view) {
        // Show options dialog
        SearchOptionsDialog searchOptionsDialog = SearchOptionsDialog.newCompanyInstance(
                2,
                companyIds,
                SearchOptionsDialog.SearchType.FAQ,
                ViewUtils.getTopRelativeTo(view, null),
                ViewUtils.getLeftRelativeTo(view, null),
                view.getWidth());
        // Only reloads. The chosen index is ignored and the load uses the current companyId.
        searchOptionsDialog.getResults().subscribe(selectionCallback);
        searchOptionsDialog.show(getFragmentManager(), "optionsselection");
    }

    /**
     * Callback method called from the SearchOptionsDialog to inform that the company selection is
     * changed
     *
     * @param index Integer
     */
    private void onSelectionChanged(Integer index) {
        // Reload conversations
        loadConversations();
    }

    // Public methods
    public void selectCompany(String companyId) {
        // Does not reload. searchOptionsButton is set only if setupSearchBar found a toolbar.
        this.companyId = companyId;
        Company comp = CompanyDataSource.getCompanyById(companyId);
        searchOptionsButton.setText(comp != null ? comp.companyName : "");
    }

    // Inherited methods
    @Override
    public void onTaskStart() {
        // Orientation stays locked until unlockOrientation at the end of onProgress.
        applyRotationLock();
    }

    @Override
    public void onProgress(String response, String command) {
        // The refresh spinner stops whatever the outcome.
        handler.post(getRefreshRunnable());
        refreshLayout.setRefreshing(false);
        // The response is handled only while the fragment is visible and attached. offline is set
        // by onError.
        if (isVisible() && isAdded() && confirmAction(response, command, offline)) {
            Log.d(FaqFragment.class.getSimpleName(), String.format("%s: %s", command, response));

            switch (command) {
                case "GetConversations":
                    handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                    // Execute on another thread to not block UI
                    new Thread(createLoadTask(response)).start();
                    break;

                default:
                    Log.e(getClass().getSimpleName(), "Command urecognized");
                    break;
            }
        } else {
            // Clears the error state recorded by onError before showing the generic message.
            offline = false;
            label = null;
            showMessage(getString(R.string.message_generic_error));
        }

        unlockOrientation();
    }

    @Override
    public void onStatus(int id, String command) {
        // not used
    }

    @Override
    public void onFinish() {
        // not used
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tvSearchOptions) {
            showOptions(view);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set callback
        loader = new AttachmentNavigator(getActivity(), this, handler);

        // companyIds keeps the database order and is handed to the options dialog.
        List<Company> companies = CompanyDataSource.getAllCompanyWithFaqEnabled();
        companyIds = new ArrayList<>();
        for (Company company : companies) {
            companyIds.add(company.CPID);
        }

        restoreCompany(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_general_faq, container, false);

        refreshLayout = view.findViewById(R.id.swipeContainerFaq);
        recyclerView = view.findViewById(R.id.rvFaq);
        noFaqContainer = view.findViewById(R.id.rlContainerNoFaq);

        setupSearchBar();

        return view;
    }

    @Override
    public void onError(Exception exception) {
        // Recorded here and read by the next onProgress.
        offline = true;
        label = exception.getMessage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by restoreCompany.
        outState.putString("Company", companyId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Configure refresh listener
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(refreshListener);
        }

        if (recyclerView != null) {
            // Configure RecyclerView
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
        }

        // Load locally saved conversations when restoring or when the app is offline
        if (savedInstanceState != null || app.state.isGuest) {
            handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
            // Execute on another thread to not block UI
            new Thread(createLoadTask(null)).start();
        } else {
            // Load conversations from server
            loadConversations();
        }
    }
}
