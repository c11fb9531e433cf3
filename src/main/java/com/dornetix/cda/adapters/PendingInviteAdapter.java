/*
 * Lists pending meeting invitations. Each row shows the meeting title, company and category, and
 * date with time, plus accept, maybe and refuse buttons inside a collapsible section that opens
 * and closes when the header is tapped. Button taps go to three RxJava PublishSubjects, exposed as
 * acceptedInvites, maybeInvites and refusedInvites, each carrying the invite of the tapped row.
 * The maybe button appears only when the invite enables that option.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.CustomView.CDACollapsableLayout;
import com.dornetix.cda.Models.PendingInvite;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class PendingInviteAdapter extends RecyclerView.Adapter<PendingInviteAdapter.PendingInviteViewHolder> {


    /**
     * Holds the row's views, found once when the holder is created.
     */
    public class PendingInviteViewHolder extends RecyclerView.ViewHolder {
        public View itemView;
        private RelativeLayout header;
        private TextView meetingName;
        private TextView meetingDetail;
        private TextView meetingDate;
        private CDACollapsableLayout actions;
        private TextView acceptButton;
        private TextView maybeButton;
        private TextView refuseButton;

        PendingInviteViewHolder(View view) {
            super(view);
            itemView = view;
            header = view.findViewById(R.id.rlHeaderPendingInvite);
            meetingName = view.findViewById(R.id.tvMeetingNamePendingInvite);
            meetingDetail = view.findViewById(R.id.tvMeetingDetailPendingInvite);
            meetingDate = view.findViewById(R.id.tvMeetingDatePendingInvite);
            actions = view.findViewById(R.id.clUserActionsPendingInvite);
            acceptButton = view.findViewById(R.id.tvAcceptPendingInvite);
            maybeButton = view.findViewById(R.id.tvMaybePendingInvite);
            refuseButton = view.findViewById(R.id.tvRefusePendingInvite);
        }
    }

    private Context context;
    /**
     * The caller's list, kept as given rather than copied; rows read from it at bind time.
     */
    private List<PendingInvite> invites;

    /**
     * Both formatters are built once in the constructor and reused for every bind. Both use the
     * Italian locale: the first gives day/month/year and the second a 24-hour hour:minute.
     */
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;

    /**
     * Each PublishSubject passes a tap only to observers subscribed at that moment; nothing is
     * replayed.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<PendingInvite> acceptSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final io.reactivex.rxjava3.subjects.PublishSubject<PendingInvite> maybeSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private final io.reactivex.rxjava3.subjects.PublishSubject<PendingInvite> refuseSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();

    public PendingInviteAdapter(Context context, List<PendingInvite> pendingInvites) {
        this.context = context;
        this.invites = pendingInvites;

        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.ITALY);
        timeFormat = new SimpleDateFormat("HH:mm", Locale.ITALY);
    }

    private void emitAccept(PendingInvite invite, View view) {
        acceptSubject.onNext(invite);
    }

    private void emitRefuse(PendingInvite invite, View view) {
        refuseSubject.onNext(invite);
    }

    private void emitMaybe(PendingInvite invite, View view) {
        maybeSubject.onNext(invite);
    }


    public io.reactivex.rxjava3.core.Observable<PendingInvite> acceptedInvites() {
        return acceptSubject;
    }

    public io.reactivex.rxjava3.core.Observable<PendingInvite> maybeInvites() {
        return maybeSubject;
    }

    public io.reactivex.rxjava3.core.Observable<PendingInvite> refusedInvites() {
        return refuseSubject;
    }


    @Override
    public int getItemCount() {
        return invites != null ? invites.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(PendingInviteViewHolder holder, int position) {
        PendingInvite invite = invites.get(position);
        if (invite != null) {
            // Listeners are set on every bind so a recycled holder acts on its current invite, not
            // the one it showed before.
            holder.header.setOnClickListener(view -> {
                // Toggling shows or hides the action buttons of this row only.
                holder.actions.toggle();
            });

            holder.meetingName.setText(invite.meetingTitle);
            holder.meetingDetail.setText(String.format("%s - %s", invite.companyName, invite.category));
            // Date and time both come from meetingDate and are put on two lines.
            holder.meetingDate.setText(String.format("%s\n%s", dateFormat.format(invite.meetingDate), timeFormat.format(invite.meetingDate)));

            holder.acceptButton.setOnClickListener(view -> {
                emitAccept(invite, view);
            });
            holder.refuseButton.setOnClickListener(view -> {
                emitRefuse(invite, view);
            });
            holder.maybeButton.setOnClickListener(view -> {
                emitMaybe(invite, view);
            });
            // Visibility is set both ways, so a recycled row that hid the button shows it again
            // when the option is enabled.
            holder.maybeButton.setVisibility(invite.enableInviteMaybeOption ? View.VISIBLE : View.GONE);

        }
    }

    @Override
    public PendingInviteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates adapter_pending_invite without attaching it to the parent, because RecyclerView
        // adds the view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_pending_invite, parent, false);
        PendingInviteViewHolder vh = new PendingInviteViewHolder(view);
        return vh;
    }
}
