/*
 * Backs a RecyclerView list of conversation topics: onCreateViewHolder inflates one row per
 * holder, TopicViewHolder caches its child views, and onBindViewHolder fills a row from the
 * Conversation at that position. Each bind sets the title, an author and date line gated by the
 * CanViewAuthor capability, colours chosen from the topic state through applyStateStyle, and a
 * message-count badge that turns red when there are notifications. Row taps are pushed into a
 * shared PublishSubject that callers reach through getClicks, so a subscriber sees only taps made
 * after it subscribes. The list passed to the constructor is kept as given and read on every bind
 * and count.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDACollapsableLayout;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.Models.Conversation;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class ConversationTopicAdapter extends RecyclerView.Adapter<ConversationTopicAdapter.TopicViewHolder>{

    /**
     * Kept as given, not copied; a null list makes getItemCount report zero rows.
     */
    private List<Conversation> conversations;
    private Context context;

    /**
     * Formats creation times as day/month/year with 24-hour hours and minutes in the Italian
     * locale; built once in the constructor and reused for every row.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Emits the Conversation of each tapped row; as a PublishSubject it delivers only to observers
     * already subscribed and replays no earlier taps.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<Conversation> clickSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();

    public class TopicViewHolder extends RecyclerView.ViewHolder {

        // root
        public View root;

        // header view
        private ImageView editIcon;

        private TextView topicName;

        // header edit
        private ImageView saveIcon;

        private EditText topicEdit;

        // description
        private TextView authorDate;

        // admin
        private ImageView statusIcon;

        private TextView messagesCount;

        /**
         * Looks up the row's child views once, when the holder is created, so every later bind of
         * a recycled holder reuses them.
         */
        TopicViewHolder(View itemView) {
            super(itemView);

            root = itemView;

            RelativeLayout principalLayout = (RelativeLayout)itemView.findViewById(R.id.rlTopicPrincipal);

            // header view
            LinearLayout topicHeaderView = (LinearLayout)itemView.findViewById(R.id.llTopicHeaderView);
            editIcon = (ImageView)itemView.findViewById(R.id.ivTopicNameEdit);
            topicName = (TextView)itemView.findViewById(R.id.tvTopicName);

            // header edit
            LinearLayout topicHeaderEdit = (LinearLayout)itemView.findViewById(R.id.llTopicHeaderEdit);
            saveIcon = (ImageView)itemView.findViewById(R.id.ivNewTopicNameSave);
            topicEdit = (EditText)itemView.findViewById(R.id.etNewTopic);

            // description
            authorDate = (TextView)itemView.findViewById(R.id.tvTopicDescription);

            // admin
            CDACollapsableLayout topicAdminContainer = (CDACollapsableLayout)itemView.findViewById(R.id.llTopicAdminContainer);
            ImageView deleteIcon = (ImageView)itemView.findViewById(R.id.ivTopicDelete);
            ImageView visibilityIcon = (ImageView)itemView.findViewById(R.id.ivTopicVisibility);
            statusIcon = (ImageView)itemView.findViewById(R.id.ivTopicStatus);
            messagesCount = (TextView)itemView.findViewById(R.id.tvTopicMessagesNum);
        }
    }

    public ConversationTopicAdapter(Context context, List<Conversation> conversationList) {
        super();

        App.getInstance();

        this.context = context;
        this.conversations = conversationList;

        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
    }

    /**
     * Forwards the tapped topic to every current subscriber of getClicks.
     */
    private void publishClick(Conversation topic, View view) {
        clickSubject.onNext(topic);
    }

    /**
     * Both branches set the same eight properties, so a recycled holder never keeps colours or
     * icons from a topic in the other state: state 0 gets orange text and icons with a blue status
     * badge, and any other value gets white or grey text with a yellow badge.
     */
    private void applyStateStyle(ConversationTopicAdapter.TopicViewHolder holder, Conversation topic) {

        // private theme
        if (topic.state == 0) {

            // header view
            holder.topicName.setTextColor(ContextCompat.getColor(context, R.color.CDAOrange));
            holder.editIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_pen_orange));

            // header edit
            holder.topicEdit.setTextColor(ContextCompat.getColor(context, R.color.CDAOrange));
            holder.saveIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_save_orange));

            // description
            holder.authorDate.setTextColor(ContextCompat.getColor(context, R.color.CDAOrange));

            // admin
            holder.statusIcon.setBackgroundColor(ContextCompat.getColor(context, R.color.CDABlue));
            holder.statusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_topic_public));
            // The content description gives the status icon a spoken label for accessibility
            // services.
            holder.statusIcon.setContentDescription(context.getString(R.string.topic_set_public));
        }
        else {
            // header view
            holder.topicName.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.editIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_pen));

            // header edit
            holder.topicEdit.setTextColor(ContextCompat.getColor(context, R.color.white));
            holder.saveIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_save));

            // description
            holder.authorDate.setTextColor(ContextCompat.getColor(context, R.color.grey8));

            // admin
            holder.statusIcon.setBackgroundColor(ContextCompat.getColor(context, R.color.CDAYellow));
            holder.statusIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_topic_private));
            holder.statusIcon.setContentDescription(context.getString(R.string.topic_set_private));
        }
    }

    /**
     * Hands out the subject only as an Observable, so callers can subscribe to taps but cannot
     * push items into it.
     */
    public io.reactivex.rxjava3.core.Observable<Conversation> getClicks() {
        return clickSubject;
    }

    @Override
    public void onBindViewHolder(final ConversationTopicAdapter.TopicViewHolder holder, int position) {
        final Conversation topic = conversations.get(position);

        // A null entry skips every step below, so nothing in the row is set for it.
        if (topic != null) {

            // Setting the listener on each bind replaces the one left by the holder's previous
            // item, so a tap publishes the topic currently shown.
            holder.root.setOnClickListener(v -> {
                publishClick(topic, v);
            });

            holder.topicName.setText(topic.topic);

            // Users with the CanViewAuthor capability for this topic's cpid see first name, last
            // name, a dash and the date; everyone else sees only the formatted date.
            if (CapabilityDataSource.canUserPerformAction("CanViewAuthor", topic.cpid)) {
                holder.authorDate.setText(String.format("%s %s - %s", topic.creatorFirstName, topic.creatorLastName,
                        dateFormat.format(topic.createdOn)));
            } else {
                holder.authorDate.setText(dateFormat.format(topic.createdOn));
            }

            // Called on every bind, because a recycled holder would otherwise keep the previous
            // topic's styling.
            applyStateStyle(holder, topic);

            // messages count
            holder.messagesCount.setText(String.valueOf(topic.messagesCount));

            // Any positive notificationsCount switches the badge to the red circle, e.g. 5
            // messages with 1 notification shows "5" on red; a count of zero or less uses the
            // secondary-theme circle.
            if (topic.notificationsCount > 0) {
                holder.messagesCount.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_color_red));
            } else {
                holder.messagesCount.setBackground(ContextCompat.getDrawable(context, R.drawable.circle_color_secondary_theme));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Returns 0 for a null list, so onBindViewHolder is never asked to read from one.
        return conversations != null ? conversations.size() : 0;
    }

    @Override
    public ConversationTopicAdapter.TopicViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflates with attachToRoot false because RecyclerView adds the row to the parent itself;
        // passing the parent still lets the row's layout parameters resolve.
        final View view = LayoutInflater.from(context).inflate(R.layout.adapter_conversation_topic, parent, false);
        return new ConversationTopicAdapter.TopicViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
