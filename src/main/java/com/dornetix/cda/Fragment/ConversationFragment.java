/*
 * Shows either the list of conversation topics for one record or the messages of one conversation,
 * by swapping the single child of conversationContainer. conversationId decides which view
 * refreshConversation builds: null or empty gives the topic list, otherwise the message list.
 * onClick reads the clicked view's tag ("KIND:id") to create a topic, store a new unsynced
 * message, jump to the bottom or go back to the topics. After a new message is stored, a
 * background thread hands this fragment to RequestManager as the SyncCallback, and onProgress
 * writes the unsynced messages back on an OK response. onCreateView must run before any show
 * method, because those methods use the views it binds.
 */
package com.dornetix.cda.Fragment;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.ConversationDataSource;
import com.dornetix.cda.DataSource.ConversationMessageDataSource;
import com.dornetix.cda.Dialog.ConversationWarningDialog;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Conversation;
import com.dornetix.cda.Models.ConversationMessage;
import com.dornetix.cda.Utils.ConversationNotifier;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.adapters.ConversationAdapter;
import com.dornetix.cda.adapters.ConversationTopicAdapter;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import io.reactivex.rxjava3.functions.Consumer;

public class ConversationFragment extends Fragment implements View.OnClickListener, SyncCallback {

    /**
     * Only 0 (discussion) shows the message input in a conversation and the discussion hint; any
     * other value gets the FAQ hint, and -1 is kept when onCreate finds neither arguments nor
     * saved state.
     */
    private int conversationType;
    private String companyId;
    private String tableName;
    /**
     * Key value of the record the conversations belong to; it is used to query topics and is
     * stored as targetTableKeyValue on new topics.
     */
    private String recordId;
    /**
     * Selected conversation; null or empty means the topic list is the current view.
     */
    private String conversationId;

    private TextView topicLabel;
    private FrameLayout conversationContainer;
    private RelativeLayout newConversationLayout;
    private EditText messageInput;
    private ImageButton sendButton;
    private ConversationAdapter messageAdapter;

    private App app;
    private ImageView scrollDownButton;
    /**
     * Updated by the message list's scroll listener; when false, refreshConversation leaves the
     * list alone so the user's position is kept, and it shows the scroll-down button instead.
     */
    private boolean atBottom = true;
    /**
     * Stored message count taken when the message view was last built; refreshConversation
     * compares it with the stored count to detect new messages.
     */
    private int messageCount = 0;

    private ConversationNotifier conversationState;

    /**
     * Runs on a plain background thread from syncAndShowMessages, so the request call does not run
     * on the UI thread.
     */
    private Runnable refreshTask = () -> registerResponseListener();

    /**
     * Subscribed to each topic adapter's click stream. Guests and offline users get the
     * conversation drawn here through refreshConversation; otherwise this listener only publishes
     * the choice to conversationState and does not redraw anything itself.
     */
    private Consumer<Conversation> topicClickListener = new Consumer<Conversation>() {
        @Override
        public void accept(Conversation conversation) {
            conversationId = conversation.conversationID;
            if (app.state.isGuest || !isNetworkAvailable()) {
                refreshConversation();
            } else {
                conversationState.setCurrentConversation(conversation);
            }
        }
    };

    /**
     * Any exception, such as a null activity when the fragment is detached, is reported as no
     * network.
     */
    private boolean isNetworkAvailable() {
        boolean result = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected())
                result = true;
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Passes this fragment as the callback; the "InsertConversationMessage" branch of onProgress
     * handles the outcome.
     */
    private void registerResponseListener() {
        RequestManager.getInstance().insertUnsyncedMessages(this);
    }

    /**
     * Builds a fresh message view each time; with no selected conversation it shows the topics
     * instead.
     */
    private void showConversation() {

        if (conversationId == null || conversationId.isEmpty()) {
            showTopics();
            return;
        }

        //inflate conversation view
        View conversationView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_conversation_messages, conversationContainer, false);

        //get components references
        TextView topic = (TextView) conversationView.findViewById(R.id.tvBackToTopics);
        LinearLayout messagesContainer = (LinearLayout) conversationView.findViewById(R.id.llMessagesContainer);
        RecyclerView messagesList = (RecyclerView) conversationView.findViewById(R.id.rvMessagesContainer);
        TextView textView = (TextView) conversationView.findViewById(R.id.tvNoMessages);
        scrollDownButton = (ImageView) conversationView.findViewById(R.id.ivScrollDown);
        scrollDownButton.setOnClickListener(this);

        //apply theme color
        messagesContainer.setBackgroundColor(ThemeStorage.getPrimaryColor());

        //set current conversation
        Conversation conversation = ConversationDataSource.getConversationById(conversationId);

        // A missing conversation or state 255 opens the warning dialog and clears the selection;
        // returning here, before removeAllViews, leaves the previous view in the container.
        if (conversation == null || conversation.state == 255) {
            showWarningDialog();
            return;
        }

        topic.setText(conversation.topic);

        //set color based on conversation state
        if (conversation.state == 0) {
            topic.setTextColor(ContextCompat.getColor(requireContext(), R.color.CDAOrange));
        } else {
            topic.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        }

        // Snapshot of the count shown now, used later by refreshConversation.
        messageCount = conversation.messagesCount;

        topic.setBackgroundColor(ThemeStorage.getAccentColor());
        topic.setOnClickListener(this);

        // show new message layout only for discussions when the user has the required capability
        if (conversationType == 0 && CapabilityDataSource.canUserPerformAction("CanAddDiscussionMessages", companyId)) {
            newConversationLayout.setVisibility(View.VISIBLE);
            sendButton.setTag("NEWMESSAGE:" + conversationId);
        } else
            newConversationLayout.setVisibility(View.GONE);


        messageInput.setHint(getString(R.string.hint_new_message));

        // With no messages, the list is hidden and the "no messages" text is shown; messageAdapter
        // then keeps whatever it held before.
        List<ConversationMessage> messages = ConversationMessageDataSource.getAllConversationMessages(conversationId);

        if (messages != null && messages.size() > 0) {
            messageAdapter = new ConversationAdapter(getActivity(), messages);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

            // Lays the items out from the bottom, so a newly built list opens at the last message.
            layoutManager.setStackFromEnd(true);

            messagesList.setHasFixedSize(true);
            messagesList.setLayoutManager(layoutManager);
            messagesList.setAdapter(messageAdapter);

            messagesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerview, int newState) {
                    super.onScrollStateChanged(recyclerview, newState);

                    // canScrollVertically(1) is false only when the list cannot move further down,
                    // so this is true exactly at the bottom; it changes only on scroll state
                    // changes.
                    atBottom = !recyclerview.canScrollVertically(1);
                }
            });
        } else {
            messagesList.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }

        //add messages to layout
        conversationContainer.removeAllViews();
        conversationContainer.addView(conversationView);

        // The external topic label belongs to the topic list view, so it is hidden while messages
        // are shown.
        if (topicLabel != null) {
            topicLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resets the selection both here and in the notifier, and sets atBottom to true so the next
     * conversation opened gets a full redraw.
     */
    private void showTopics() {

        conversationState.clearCurrentConversation();
        conversationId = null;
        atBottom = true;

        //inflate topics view
        View topicsView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_conversation_topic, conversationContainer, false);

        //get components references
        LinearLayout topicsContainer = (LinearLayout) topicsView.findViewById(R.id.llTopicContainer);
        RecyclerView topicsList = (RecyclerView) topicsView.findViewById(R.id.rvTopicContainer);
        TextView textView = (TextView) topicsView.findViewById(R.id.tvNoTopic);

        //apply theme color
        topicsContainer.setBackgroundColor(ThemeStorage.getPrimaryColor());

        //topics view
        newConversationLayout.setVisibility(View.GONE);

        if (conversationType == 0)
            messageInput.setHint(getString(R.string.hint_new_discussion));
        else
            messageInput.setHint(getString(R.string.hint_new_faq));

        // Topics are looked up by the target table, record key and conversation type given at
        // creation.
        List<Conversation> topics = ConversationDataSource.getConversationsByType(tableName, recordId, conversationType);
        if (topics != null && topics.size() > 0) {
            ConversationTopicAdapter topicAdapter = new ConversationTopicAdapter(getActivity(), topics);
            // Each rebuild creates a new adapter, and the same listener is subscribed to its
            // clicks.
            topicAdapter.getClicks().subscribe(topicClickListener);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            topicsList.setHasFixedSize(true);
            topicsList.setLayoutManager(layoutManager);
            topicsList.setAdapter(topicAdapter);

            topicsList.setVisibility(View.VISIBLE);
            textView.setVisibility(View.GONE);
        } else {
            topicsList.setVisibility(View.GONE);
            textView.setVisibility(View.VISIBLE);
        }

        conversationContainer.removeAllViews();
        conversationContainer.addView(topicsView);
        if (topicLabel != null)
            topicLabel.setVisibility(View.VISIBLE);

    }

    public ConversationFragment() {
        // Required empty public constructor
    }

    /**
     * The keys written here are the same ones onSaveInstanceState writes and onCreate reads back.
     */
    public static ConversationFragment newInstance(int type, String cpid, String tableName, String ID) {
        ConversationFragment fragment = new ConversationFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        args.putString("cpid", cpid);
        args.putString("tableName", tableName);
        args.putString("ID", ID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Guests skip the network sync. The view is rebuilt at once from local storage without waiting
     * for the thread, and atBottom is set afterwards so a later refresh redraws the list.
     */
    private void syncAndShowMessages() {

        if (!app.state.isGuest) {
            new Thread(refreshTask).start();
        }

        showConversation();
        atBottom = true;
    }

    /**
     * Clearing the id makes the next refreshConversation fall back to the topic list.
     */
    private void showWarningDialog() {
        ConversationWarningDialog.getInstance().show(getFragmentManager(), "conversation_warning");
        conversationState.clearCurrentConversation();
        conversationId = null;
    }

    /**
     * Example: the user has scrolled up, messageCount is 4 and the stored count is 5, so only the
     * scroll-down button appears and the list is not rebuilt.
     */
    public void refreshConversation() {
        if (conversationId == null || conversationId.isEmpty()) {
            showTopics();
        } else {

            if (atBottom)
                showConversation();
            else {
                Conversation conversation = ConversationDataSource.getConversationById(conversationId);
                if (conversation != null) {
                    if (conversation.messagesCount != messageCount) {
                        scrollDownButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Arguments take precedence; saved state is read only when there are no arguments, with the
     * same four keys.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = App.getInstance();
        conversationState = ConversationNotifier.getInstance();

        Bundle args = getArguments();
        conversationType = -1;

        if (args != null) {
            conversationType = args.getInt("type");
            companyId = args.getString("cpid");
            tableName = args.getString("tableName");
            recordId = args.getString("ID");
        } else if (savedInstanceState != null) {
            conversationType = savedInstanceState.getInt("type");
            companyId = savedInstanceState.getString("cpid");
            tableName = savedInstanceState.getString("tableName");
            recordId = savedInstanceState.getString("ID");
        }
    }

    /**
     * Binds the container and input views that the show methods need, then always starts on the
     * topic list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //inflate main fragment layout
        View rootView = inflater.inflate(R.layout.fragment_conversation, container, false);

        //get references to the components
        RelativeLayout mainLayout = (RelativeLayout) rootView.findViewById(R.id.rlFragmentConversation);
        conversationContainer = (FrameLayout) rootView.findViewById(R.id.flConversation);
        newConversationLayout = (RelativeLayout) rootView.findViewById(R.id.rlConversationNew);
        messageInput = (EditText) rootView.findViewById(R.id.etConversationNew);
        sendButton = (ImageButton) rootView.findViewById(R.id.ibConversationNewSave);

        //apply theme palette color
        mainLayout.setBackgroundColor(ThemeStorage.getPrimaryColor());

        //add listeners to buttons
        sendButton.setOnClickListener(this);

        //show topic layout
        showTopics();

        return rootView;
    }

    /**
     * The decor view's token is used so the keyboard can be hidden whatever view has focus.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // use the decor view to get a window token
        View view = getActivity().getWindow().getDecorView();
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The tag is split on ':' into an action and an id. A null tag or a tag without ':' throws,
     * and the exception is caught and logged below, so the click does nothing.
     */
    @Override
    public void onClick(View view) {

        hideKeyboard();

        try {

            String[] data = view.getTag().toString().split(":");
            String what = data[0];
            String id = data[1];

            if (what == null || id == null) {
                return;
            }

            switch (what) {
                case "NEWTOPIC":
                    String topic = messageInput.getText().toString().trim();
                    if (topic.isEmpty())
                        Toast.makeText(getActivity(), getString(R.string.message_error_topic_name), Toast.LENGTH_LONG).show();
                    else {

                        // Key column name derived from the target table: Attachment gives ATID,
                        // AttachmentFolder gives FID, Company gives CPID, and any other table
                        // gives MID.
                        String fk_key_name;
                        if (tableName.equals("Attachment"))
                            fk_key_name = "ATID";
                        else if (tableName.equals("AttachmentFolder"))
                            fk_key_name = "FID";
                        else if (tableName.equals("Company"))
                            fk_key_name = "CPID";
                        else
                            fk_key_name = "MID";

                        Conversation conversation = new Conversation();
                        // Random upper-case UUID, so the topic can be stored locally before any
                        // server round trip.
                        conversation.conversationID = UUID.randomUUID().toString().toUpperCase();
                        conversation.type = conversationType;
                        conversation.state = 0;
                        conversation.topic = topic;
                        conversation.targetTableName = tableName;
                        conversation.targetTableKeyName = fk_key_name;
                        conversation.targetTableKeyValue = recordId;
                        conversation.createdOn = new Date();
                        conversation.createdBy = app.state.principal.pid;
                        conversation.updatedOn = new Date();
                        conversation.updatedBy = app.state.principal.pid;
                        conversation.lastUpdate = new Date();

                        // Stored locally only; showTopics rebuilds the list so the new topic
                        // appears, and it also clears the input.
                        ConversationDataSource.insertOrUpdateConversation(conversation);
                        messageInput.clearFocus();
                        messageInput.setText("");
                        showTopics();
                    }
                    break;
                case "NEWMESSAGE":
                    String message = messageInput.getText().toString().trim();
                    Conversation conversation = ConversationDataSource.getConversationById(id);
                    // The same error toast covers both an empty message and an id with no stored
                    // conversation.
                    if (message.isEmpty() || conversation == null)
                        Toast.makeText(getActivity(), getString(R.string.message_error_topic_message), Toast.LENGTH_LONG).show();
                    else {
                        ConversationMessage stubMessage = new ConversationMessage();
                        stubMessage.conversationID = id;
                        stubMessage.messageID = UUID.randomUUID().toString().toUpperCase();
                        stubMessage.message = message;
                        stubMessage.createdOn = new Date();
                        stubMessage.createdBy = app.state.principal.pid;
                        stubMessage.creatorPpid = app.state.principal.ppid;
                        stubMessage.creatorFirstName = app.state.principal.firstName.toUpperCase();
                        stubMessage.creatorLastName = app.state.principal.lastName.toUpperCase();
                        // Both flags false mark the message as local and not yet sent; the sync
                        // started below picks up unsynced messages.
                        stubMessage.accepted = false;
                        stubMessage.isSync = false;
                        ConversationMessageDataSource.insertOrUpdateConversationMessage(stubMessage);
                        //conversation has been modified, update it
                        conversation.messagesCount++;
                        ConversationDataSource.updateConversation(conversation);

                        messageInput.clearFocus();
                        messageInput.setText("");

                        // Makes sure showConversation opens the conversation the message was added
                        // to.
                        conversationId = id;

                        syncAndShowMessages();
                    }
                    break;
                // Rebuilding the list (which stacks from the end) lands on the last message; the
                // flag and the button are reset to match.
                case "SCROLL":
                    showConversation();
                    atBottom = true;
                    scrollDownButton.setVisibility(View.GONE);
                    break;
                case "GOBACK":
                    showTopics();
                    break;
            }

        } catch (Exception ex) {
            Log.d("CDALOG", "ERROR:" + ex.getMessage());
        }

    }

    @Override
    public void onTaskStart() {

    }

    @Override
    public void onFinish() {

    }

    /**
     * The loading dialog is dismissed for every action. On picture updates the message list is
     * redrawn. On an OK insert response, RequestManager's unsynced list is written back to local
     * storage. An unparsable response is reported to RequestManager as failed, while a non-OK
     * response is only logged.
     */
    @Override
    public void onProgress(String response, String action) {

        RequestManager.getInstance().dismissLoadingDialog();

        switch (action) {
            case "StorePrincipalPictures":
                if (messageAdapter != null)
                    messageAdapter.notifyDataSetChanged();
                break;
            case "InsertConversationMessage":
                Log.d("CDALOG", "INSERT_CONVERSATION_MESSAGE response:" + response);
                try {
                    if (SyncResponseParser.isResponseOk(response)) {
                        if (RequestManager.getInstance().getUnsyncedMessages() != null)
                            ConversationMessageDataSource.insertOrUpdateConversationMessageList(RequestManager.getInstance().getUnsyncedMessages());
                    } else
                        Log.e("CDALOG", "Error synchronizing conversation messages");
                } catch (Exception ex) {
                    Log.d("CDALOG", "ERROR: " + ex.getMessage());
                    RequestManager.getInstance().onResponseReceived(action, false);
                }
                break;
        }

    }

    @Override
    public void onError(Exception e) {
        Log.e("CDALOG", String.valueOf(e.getMessage()));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", conversationType);
        outState.putString("cpid", companyId);
        outState.putString("tableName", tableName);
        outState.putString("ID", recordId);
    }

    /**
     * When visible with a conversation selected, the notifier gets that conversation if it does
     * not hold the same object (a reference comparison). When visible with a null id, the notifier
     * is cleared. An empty, non-null id matches neither branch.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisible() && conversationId != null && !conversationId.isEmpty()) {

            Conversation conversation = ConversationDataSource.getConversationById(conversationId);

            if (conversationState.getCurrentConversation() != conversation) {
                conversationState.setCurrentConversation(conversation);
            }

        } else if (isVisible() && conversationId == null) {
            conversationState.clearCurrentConversation();
        }
    }

    /**
     * Sets the label that is shown with the topic list and hidden with the messages.
     */
    public void setTopicLabel(TextView topicLabel) {
        this.topicLabel = topicLabel;
    }

}
