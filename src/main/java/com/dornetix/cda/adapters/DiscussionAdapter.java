/*
 * Backs a RecyclerView list of discussions, each held as a Conversation. onBindViewHolder fills a
 * row with the topic name, an icon chosen from targetTableName for meetings, attachments and
 * attachment folders, the path, an optional FAQ label, the creation date and a private-state
 * marker. It shows the creator only when the CanViewAuthor capability allows it. Taps on a row are
 * emitted through a PublishSubject that callers observe through getClicks.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.Models.Conversation;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class DiscussionAdapter extends RecyclerView.Adapter<DiscussionAdapter.DiscussionViewHolder> {

    private List<Conversation> discussions;
    private Context context;

    /**
     * Shared formatter giving day/month/year with a 24-hour time in the Italian locale, created
     * once in the constructor.
     */
    private SimpleDateFormat dateFormat;

    /**
     * Delivers each tapped discussion only to the observers subscribed at the moment of the tap.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<Conversation> clickSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();

    class DiscussionViewHolder extends RecyclerView.ViewHolder {

        private View root;

        private ImageView objectIcon;

        private TextView path;

        private TextView discussionName;

        private TextView faqLabel;

        private TextView creator;

        private TextView creationDate;

        private ImageView privateIcon;

        DiscussionViewHolder(View itemView) {
           super(itemView);

           root = itemView;

           objectIcon = (ImageView)itemView.findViewById(R.id.ivDiscussionObject);
           path = (TextView)itemView.findViewById(R.id.tvDiscussionObject);
           discussionName = (TextView)itemView.findViewById(R.id.tvDiscussionName);
           faqLabel = (TextView)itemView.findViewById(R.id.tvFAQLabel);
           creator = (TextView)itemView.findViewById(R.id.tvDiscussionCreator);
           creationDate = (TextView)itemView.findViewById(R.id.tvDiscussionCreation);
           privateIcon = (ImageView)itemView.findViewById(R.id.ivPrivateStatus);
       }
    }

    public DiscussionAdapter(Context context, List<Conversation> discussions) {
        super();

        this.context = context;
        this.discussions = discussions;

        dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY);
    }

    private void publishClick(Conversation discussion, View view) {
        clickSubject.onNext(discussion);
    }

    public io.reactivex.rxjava3.core.Observable<Conversation> getClicks() {
        return clickSubject;
    }

    @Override
    public void onBindViewHolder(final DiscussionViewHolder holder, int position) {
        final Conversation discussion = discussions.get(position);

        if (discussion != null) {

            // Registered again on every bind, so a recycled row publishes the discussion it now
            // shows.
            holder.root.setOnClickListener(v -> {
                publishClick(discussion, v);
            });

            holder.discussionName.setText(discussion.topic);

            // A switch on a String throws NullPointerException when targetTableName is null; a
            // value matching none of the three cases leaves the icon as it was.
            switch (discussion.targetTableName) {
                case "Meeting":
                    holder.objectIcon.setImageDrawable(ImageUtils.getTintedDrawable(context, R.drawable.ic_meetings_dark_big, ContextCompat.getColor(context, R.color.grey8)));
                    break;
                case "Attachment":
                    holder.objectIcon.setImageDrawable(ImageUtils.getTintedDrawable(context, R.mipmap.ic_generic_doc, ContextCompat.getColor(context, R.color.grey8)));
                    break;
                case "AttachmentFolder":
                    holder.objectIcon.setImageDrawable(ImageUtils.getTintedDrawable(context, R.mipmap.ic_folder, ContextCompat.getColor(context, R.color.grey8)));
                    break;
            }

            // The creator line is hidden, not just emptied, when the user lacks CanViewAuthor for
            // this discussion's cpid.
            if (CapabilityDataSource.canUserPerformAction("CanViewAuthor", discussion.cpid)) {
                holder.creator.setVisibility(View.VISIBLE);
                holder.creator.setText(String.format("%s %s", discussion.creatorFirstName, discussion.creatorLastName));
            }
            else {
                holder.creator.setVisibility(View.GONE);
            }

            holder.path.setText(discussion.path);

            // FAQ label
            holder.faqLabel.setVisibility(!discussion.type.equals(0) ? View.VISIBLE : View.GONE);

            // Uses the shared formatter. Below, a state of 0 shows the private icon, and any other
            // state makes it INVISIBLE, which keeps its space in the layout so the row does not
            // shift.
            holder.creationDate.setText(dateFormat.format(discussion.createdOn));

            // show private status icon
            holder.privateIcon.setVisibility(!discussion.state.equals(0) ? View.INVISIBLE : View.VISIBLE);

        }
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null list.
        return discussions != null ? discussions.size() : 0;
    }

    @Override
    public DiscussionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching so that RecyclerView adds the row to the parent itself.
        final View view = LayoutInflater.from(context).inflate(R.layout.adapter_discussions, parent, false);
        return new DiscussionAdapter.DiscussionViewHolder(view);
    }
}
