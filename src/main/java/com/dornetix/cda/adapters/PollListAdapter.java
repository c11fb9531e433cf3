/*
 * Binds each poll to a row with a title, short description, secret label, voted mark and coloured
 * status badge. The meeting point titles for the headers come from MeetingPointDataSource. Binding
 * has a side effect: a poll flagged as new is reported as read to the shared App state as its row
 * is bound. Rows inflate from adapter_poll_list, and the poll list is used as passed, with a null
 * list counting as empty.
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

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Models.Votazione;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;

import java.util.List;

/**
 * Lists polls and puts a meeting point header above a poll whose mpid differs from the previous
 * poll in the list. Taps reach callers through pollSelections.
 */
public class PollListAdapter extends RecyclerView.Adapter<PollListAdapter.PollViewHolder> {

    class PollViewHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private TextView header;
        private ImageView newFeedIcon;
        private TextView title;
        private TextView description;
        private ImageView votedIcon;
        private TextView status;
        private TextView secretLabel;

        PollViewHolder(View view) {
            super(view);
            itemView = view;

            header = view.findViewById(R.id.tvVotazioneHeader);
            newFeedIcon = view.findViewById(R.id.ivVotazioneNews);
            title = view.findViewById(R.id.tvVotazioneTitle);
            description = view.findViewById(R.id.tvVotazioneMiniDescr);
            votedIcon = view.findViewById(R.id.ivVotazioneVotoEspresso);
            status = view.findViewById(R.id.tvVotazioneStato);
            secretLabel = view.findViewById(R.id.tvVotazioneSegreta);

        }
    }

    private Context context;

    /**
     * Holds the mpid of the poll before the one being bound and decides whether a header is shown.
     * It follows list position, not bind order.
     */
    private String lastMpid = "";
    private List<Votazione> polls;

    /**
     * Hot stream of tapped polls; observers only get taps made after they subscribe.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<Votazione> pollSelected = io.reactivex.rxjava3.subjects.PublishSubject.create();

    public PollListAdapter(Context context, List<Votazione> polls) {
        this.context = context;
        this.polls = polls;
    }

    private void emitPollClick(Votazione poll, View view) {
        pollSelected.onNext(poll);
    }

    @Override
    public void onBindViewHolder(PollViewHolder holder, int position) {
        Votazione poll = polls.get(position);
        if (poll != null) {
            holder.itemView.setOnClickListener(view -> {

                emitPollClick(poll, view);
            });


            // show the meeting point header only when the point changes
            Votazione previous = position > 0 ? polls.get(position - 1) : null;
            // Example: mpids A, A, B give a header on rows 0 and 2 and none on row 1. Row 0
            // compares against the empty string, and row 2 against A.
            lastMpid = previous != null && previous.mpid != null ? previous.mpid : "";
            // A poll with a null mpid never matches, so it always gets a header.
            if (lastMpid.equals(poll.mpid)) {
                holder.header.setVisibility(View.GONE);
            } else {
                holder.header.setVisibility(View.VISIBLE);
                lastMpid = poll.mpid;
                // The header reads pointIndex - title of the looked-up point, or stays empty when
                // the lookup finds nothing.
                MeetingPoint point = MeetingPointDataSource.getMeetingPointById(lastMpid);
                holder.header.setText(point != null ? String.format("%s - %s", point.pointIndex, point.title) : "");
            }

            // The icon is set from the flag before the poll is marked read, so this bind still
            // shows it.
            holder.newFeedIcon.setVisibility(poll.isNewFeed ? View.VISIBLE : View.GONE);
            ViewUtils.setTint(holder.newFeedIcon, ThemeStorage.getErrorColor());

            if (poll.isNewFeed) {
                // Marking happens as the row is bound, with no tap needed, and repeats on any bind
                // where isNewFeed is still true.
                App.getInstance().state.markObjectRead(poll.pollId, 12, poll.mid, poll.mpid);
            }

            // A blank title or description hides its view completely instead of leaving an empty
            // line.
            holder.title.setVisibility(StringUtils.isBlank(poll.titolo) ? View.GONE : View.VISIBLE);
            holder.title.setText(poll.titolo);
            holder.description.setVisibility(StringUtils.isBlank(poll.descrizione) ? View.GONE : View.VISIBLE);
            holder.description.setText(poll.descrizione);

            // INVISIBLE rather than GONE keeps the space of the secret label and voted icon in the
            // layout when they are hidden.
            holder.secretLabel.setVisibility(poll.tipologia == 2 ? View.VISIBLE : View.INVISIBLE);
            // Any answer in risposteUtente counts as voted.
            holder.votedIcon.setVisibility(poll.risposteUtente.size() > 0 ? View.VISIBLE: View.INVISIBLE);

            // Statuses 1, 2 and 3 map to published, opened and closed, each with its own badge
            // colour and label.
            switch (poll.status) {
                case 2:
                    holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.meetingStatusOpened));
                    holder.status.setText(context.getString(R.string.label_OPENED));
                    break;
                case 1:
                    holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.meetingStatusPublished));
                    holder.status.setText(context.getString(R.string.label_PUBLISHED));
                    break;

                case 3:
                    holder.status.setBackgroundColor(ContextCompat.getColor(context, R.color.meetingStatusClosed));
                    holder.status.setText(context.getString(R.string.label_CLOSED));
                    break;
            }
        }
    }

    @Override
    public PollViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_poll_list, parent, false);
        PollViewHolder vh = new PollViewHolder(view);
        return vh;
    }

    public io.reactivex.rxjava3.core.Observable<Votazione> pollSelections() {
        return pollSelected;
    }


    @Override
    public int getItemCount() {
        return polls != null ? polls.size() : 0;
    }
}
