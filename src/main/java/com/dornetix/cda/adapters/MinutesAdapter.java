/*
 * Binds a list of MeetingMinutes into RecyclerView rows showing subject, description and opening
 * date, plus optional draft and final attachment links. Taps are not handled here but forwarded as
 * id strings through two Rx PublishSubjects: a row tap emits the minutes' mid, and a draft or
 * final link tap emits that attachment's id. Callers subscribe through getMeetingClicks and
 * getAttachmentClicks; being PublishSubjects, they deliver only taps made after subscription.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.MeetingMinutes;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class MinutesAdapter extends RecyclerView.Adapter<MinutesAdapter.MinutesHolder> {

    private final io.reactivex.rxjava3.subjects.PublishSubject<String> meetingClicks = io.reactivex.rxjava3.subjects.PublishSubject.create();
    /**
     * Draft and final links share this one stream, so a subscriber receives just the attachment id
     * and cannot tell which link produced it.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<String> attachmentClicks = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private Context context;
    private List<MeetingMinutes> minutes;
    /**
     * Built once with LocaleManager.locale and reused for every row; it renders day/month/year
     * followed by 24-hour hour:minute.
     */
    private SimpleDateFormat dateFormat;

    public MinutesAdapter(final Context context, final List<MeetingMinutes> minutes) {
        super();
        this.context = context;
        this.minutes = minutes;
        this.dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", LocaleManager.locale);
    }

    /**
     * The view argument is ignored; only the mid of the bound item is emitted.
     */
    private void onMinutesClicked(final MeetingMinutes minutes, final View view) {
        this.meetingClicks.onNext(minutes.mid);
    }

    private void onDraftClicked(final MeetingMinutes minutes, final View view) {
        this.attachmentClicks.onNext(minutes.draftAtid);
    }

    private void onFinalClicked(final MeetingMinutes minutes, final View view) {
        this.attachmentClicks.onNext(minutes.finalAtid);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no rows.
        if (this.minutes != null) {
            return this.minutes.size();
        } else {
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(final MinutesHolder holder, final int position) {
        // A null entry is skipped entirely, so the recycled holder keeps whatever text and
        // listeners it last had.
        final MeetingMinutes minute = this.minutes.get(position);
        if (minute != null) {
            holder.root.setOnClickListener(view -> onMinutesClicked(minute, view));
            holder.name.setText(minute.meetingSubject);
            holder.description.setText(minute.meetingDescr);
            holder.start.setText(this.dateFormat.format(minute.meetingOpeningDate));

            // Each branch sets both visibility and listener because holders are recycled; clearing
            // the listener stops a hidden link from keeping the previous row's handler.
            if (StringUtils.isBlank(minute.draftAtid)) {
                holder.draft.setVisibility(View.GONE);
                holder.draft.setOnClickListener(null);
            } else {
                holder.draft.setVisibility(View.VISIBLE);
                holder.draft.setOnClickListener(view -> onDraftClicked(minute, view));
            }
            if (StringUtils.isBlank(minute.finalAtid)) {
                holder.finalLink.setVisibility(View.GONE);
                holder.finalLink.setOnClickListener(null);

                // The draft link's background depends on the final attachment: blue when the draft
                // is the only attachment, grey once a final one exists.
                holder.draft.setBackground(ContextCompat.getDrawable(this.context, R.drawable.box_rounded_blue));
            } else {
                holder.finalLink.setVisibility(View.VISIBLE);
                holder.finalLink.setOnClickListener(view -> onFinalClicked(minute, view));
                holder.draft.setBackground((ContextCompat.getDrawable(this.context, R.drawable.box_rounded_bggrey)));
            }
        }
    }

    @Override
    public MinutesAdapter.MinutesHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        final View view = LayoutInflater.from(this.context).inflate(R.layout.adapter_meeting_minutes, parent, false);
        return new MinutesAdapter.MinutesHolder(view);
    }

    public io.reactivex.rxjava3.core.Observable<String> getMeetingClicks() {
        return this.meetingClicks;
    }

    public io.reactivex.rxjava3.core.Observable<String> getAttachmentClicks() {
        return this.attachmentClicks;
    }

    /**
     * Looks up the row's views once per inflation so binding does no findViewById calls.
     */
    class MinutesHolder extends RecyclerView.ViewHolder {

        private View root;
        private TextView name, description, start, draft, finalLink;

        MinutesHolder(final View itemView) {
            super(itemView);
            this.root = itemView;
            this.name = itemView.findViewById(R.id.tvMeetingMinutesName);
            this.description = itemView.findViewById(R.id.tvMeetingMinutesDescription);
            this.start = itemView.findViewById(R.id.tvMeetingMinutesStart);
            this.draft = itemView.findViewById(R.id.tvMeetingMinutesDraft);
            this.finalLink = itemView.findViewById(R.id.tvMeetingMinutesFinal);
        }
    }
}
