package com.dornetix.cda.Utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.ConversationDataSource;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.Conversation;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracks the conversation open on screen and the conversation badges of the meeting or attachment
 * shown. Builds the GetConversations request extras for both (see
 * RequestBuilder.buildConversationRequest) and, while either is set, polls them
 * (GET_CONVERSATIONS_POLLING) until release; the stored answers refresh the conversation drawer.
 */
public class ConversationNotifier {

    private static final long POLL_INTERVAL_MS = 10000;

    private static ConversationNotifier instance;

    private final Handler poller = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            Activity activity = App.getInstance().getCurrentActivity();
            if (activity != null)
                ServiceManager.getInstance().startService(activity, ServiceManager.ServiceType.GET_CONVERSATIONS_POLLING);
            poller.postDelayed(this, POLL_INTERVAL_MS);
        }
    };

    private Conversation currentConversation;
    // "TargetTableName:TargetTableKeyValue" -> {table name, key value, cpid}
    private final Map<String, String[]> targets = new LinkedHashMap<>();

    public static synchronized ConversationNotifier getInstance() {
        if (instance == null) {
            instance = new ConversationNotifier();
        }
        return instance;
    }

    /**
     * Forgets the current conversation and every registered badge target.
     */
    public static synchronized void release() {
        if (instance != null)
            instance.poller.removeCallbacks(instance.poll);
        instance = null;
    }

    private void pollNow() {
        poller.removeCallbacks(poll);
        poller.post(poll);
    }

    public synchronized boolean isConversationActive() {
        return currentConversation != null;
    }

    public synchronized Conversation getCurrentConversation() {
        return currentConversation;
    }

    /**
     * The conversation opened on screen is fetched with its messages at once.
     */
    public synchronized void setCurrentConversation(Conversation conversation) {
        currentConversation = conversation;
        if (conversation != null)
            pollNow();
    }

    public synchronized void clearCurrentConversation() {
        currentConversation = null;
    }

    public synchronized Intent createCurrentConversationIntent() {
        Conversation c = currentConversation;
        String cpid = !StringUtils.isBlank(c.cpid) ? c.cpid : c.getCpid();
        return createIntent(c.targetTableName, c.targetTableKeyValue, cpid).putExtra("ConversationId", c.conversationID);
    }

    /**
     * One intent per registered badge target.
     */
    public synchronized Iterable<Intent> createAllConversationIntents() {
        List<Intent> intents = new ArrayList<>();
        for (String[] target : targets.values()) {
            intents.add(createIntent(target[0], target[1], target[2]));
        }
        return intents;
    }

    public void registerBadge(Meeting meeting, View view) {
        if (meeting != null)
            registerBadge("Meeting", meeting.mid, meeting.cpid, view);
    }

    public void registerBadge(Attachment attachment, View view) {
        if (attachment != null)
            registerBadge("Attachment", attachment.atid, attachment.cpid, view);
    }

    /**
     * Shows in the view's conversations badge the unread notifications of the target's stored
     * conversations, capped at "99+"; the badge is hidden when there are none.
     */
    private synchronized void registerBadge(String tableName, String keyValue, String cpid, View view) {
        if (targets.put(tableName + ":" + keyValue, new String[]{tableName, keyValue, cpid}) == null)
            pollNow();

        int count = 0;
        List<Conversation> conversations = ConversationDataSource.getAllConversations(tableName, keyValue);
        if (conversations != null) {
            for (Conversation c : conversations) {
                if (c.notificationsCount != null && c.notificationsCount > 0)
                    count += c.notificationsCount;
            }
        }
        if (view == null)
            return;
        TextView countView = view.findViewById(R.id.tv_conversations_number);
        View countContainer = view.findViewById(R.id.rl_conversations_number);
        if (countView != null)
            countView.setText(count > 99 ? "99+" : String.valueOf(count));
        if (countContainer != null)
            countContainer.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    private static Intent createIntent(String tableName, String keyValue, String cpid) {
        return new Intent()
                .putExtra("TargetTableName", tableName)
                .putExtra("TargetTableKeyValue", keyValue)
                .putExtra("cpid", cpid);
    }
}
