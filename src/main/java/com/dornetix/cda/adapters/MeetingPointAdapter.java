/*
 * Binds a list of MeetingPoint records into RecyclerView rows that all come from one layout. Each
 * row is either a break entry or a full agenda entry with badges for attachments, notes, speakers,
 * polls, tags and links. Most buttons get a tag of the form KIND:mpid plus the shared click
 * listener, so the owner decides what to open, while disabled buttons get NONE:NONE. A row with a
 * single qualifying poll also shows an inline vote strip. The strip's confirm handlers change the
 * poll's user answers and send or store them, then call notifyDataSetChanged so onBindViewHolder
 * rebuilds the strip from the new state.
 */
package com.dornetix.cda.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.DataSource.VotazioneDataSource;
import com.dornetix.cda.Fragment.SingleMeetingFragment;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Models.MeetingPointTag;
import com.dornetix.cda.Models.Votazione;
import com.dornetix.cda.Models.VotazioneRisposta;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;

import io.reactivex.rxjava3.functions.Consumer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Holders are recycled, so within the row kind being shown most sections have their visibility,
 * tag and listener set on every branch rather than left at the layout default.
 */
public class MeetingPointAdapter extends RecyclerView.Adapter<MeetingPointAdapter.MeetingPointViewHolder> {

    /**
     * Shared listener attached to the tagged views. The link button is wired only when it is
     * non-null.
     */
    private final View.OnClickListener clickListener;
    private final Context context;
    /**
     * Either the caller's own list (showInactive true) or a new list holding only the points whose
     * status is not 0.
     */
    private final List<MeetingPoint> meetingPoints;
    private final boolean showTags;
    private final boolean showSpeakers;
    private final boolean showStartTimes;
    private final boolean showAttachmentButtons;
    /**
     * Computed once in the constructor from the current meeting's capabilities, not per point.
     */
    private final boolean showExtraInfo;

    public MeetingPointAdapter(View.OnClickListener clickListener, Context context, List<MeetingPoint> mp, boolean showInactive, boolean showTags, boolean showSpeakers, boolean showStartTimes, boolean showAttachmentButtons) {
        this.context = context;
        this.clickListener = clickListener;
        this.showTags = showTags;
        this.showSpeakers = showSpeakers;
        this.showStartTimes = showStartTimes;
        this.showAttachmentButtons = showAttachmentButtons;
        // Reads App state's currentMeeting, so a current meeting must be set before the adapter is
        // built; the result applies to every row.
        showExtraInfo = CapabilityDataSource.canUserPerformAction("CanViewMeetingPointExtraInfo", App.getInstance().state.currentMeeting.cpid);

        // Hiding inactive points copies the kept items into a new list; for example, statuses 1,
        // 0, 2 keep the first and third. With showInactive the caller's list is shared, so later
        // edits to it appear after a notify.
        if (!showInactive) {
            this.meetingPoints = new ArrayList<>();
            if (mp.size() > 0) {
                for (int i = 0; i < mp.size(); i++) {
                    if (mp.get(i).status != 0)
                        this.meetingPoints.add(mp.get(i));
                }
            }
        } else
            this.meetingPoints = mp;
    }

    /**
     * Replaces the poll's user answers with the single chosen pdid and hands the poll to the
     * SingleMeetingFragment to send. The casts require the current activity to be a
     * CdaBaseActivity whose current fragment is a SingleMeetingFragment, otherwise a
     * ClassCastException is thrown. The final notify rebinds the row, which hides the confirm
     * panel and rebuilds the strip from the updated answers.
     */
    private void saveDirectVote(Votazione votazione, VotazioneRisposta risposta, View view) {
        votazione.risposteUtente = new ArrayList<>();
        votazione.risposteUtente.add(risposta.pdid);
        SingleMeetingFragment fragment = (SingleMeetingFragment) ((CdaBaseActivity) App.getInstance().getCurrentActivity()).getCurrentFragment();
        fragment.sendPollVotes(votazione);
        notifyDataSetChanged();
    }

    /**
     * Cancelling changes no data. The rebind alone brings back the answer list and hides the
     * confirm panel, because onBindViewHolder resets both confirm panels to GONE.
     */
    private void onDirectVoteCancel(View view) {
        notifyDataSetChanged();
    }

    /**
     * Clears the user's answers and stores the poll through VotazioneDataSource. On the rebind the
     * empty answer list makes the strip show no selection and routes the next click to the send
     * confirmation.
     */
    private void onEditVote(Votazione votazione, View view) {
        votazione.risposteUtente = new ArrayList<>();
        VotazioneDataSource.updateVotazione(votazione);
        notifyDataSetChanged();
    }

    /**
     * Like the direct-vote cancel, this only rebinds, so the edit panel is hidden again and the
     * poll is untouched.
     */
    private void onEditVoteCancel(View view) {
        notifyDataSetChanged();
    }

    /**
     * Swaps the answer list for a confirmation panel naming the clicked answer's titolo; only
     * confirming calls saveDirectVote. It is declared to throw Throwable because it is called from
     * an RxJava 3 Consumer, whose accept method allows that.
     */
    private void showDirectVoteSend(MeetingPointViewHolder holder, Votazione votazione, VotazioneRisposta risposta) throws Throwable {
        holder.directVoteList.setVisibility(View.GONE);
        holder.directVoteSendLabel.setText(context.getString(R.string.label_confirm_direct_vote, risposta.titolo));
        holder.directVoteSendLayout.setVisibility(View.VISIBLE);
        holder.directVoteSendConfirm.setOnClickListener(view -> saveDirectVote(votazione, risposta, view));
        holder.directVoteSendCancel.setOnClickListener(this::onDirectVoteCancel);
    }

    /**
     * Used when an answer is already stored. Confirming clears the stored answer instead of
     * recording the clicked one, so risposta is not used here.
     */
    private void showDirectVoteEdit(MeetingPointViewHolder holder, Votazione votazione, VotazioneRisposta risposta) throws Throwable {
        holder.directVoteList.setVisibility(View.GONE);
        holder.directVoteEditLayout.setVisibility(View.VISIBLE);
        holder.directVoteEditConfirm.setOnClickListener(view -> onEditVote(votazione, view));
        holder.directVoteEditCancel.setOnClickListener(this::onEditVoteCancel);
    }

    @Override
    public int getItemCount() {
        // Treats a null list as empty.
        return meetingPoints != null ? meetingPoints.size() : 0;
    }

    /**
     * CheckResult is suppressed because the Disposable returned by the subscribe calls below is
     * not kept. The row kind comes from meetingPointType: type 2 fills the break views and hides
     * the regular root, and every other type does the reverse.
     */
    @SuppressLint("CheckResult")
    @Override
    public void onBindViewHolder(MeetingPointViewHolder holder, int position) {
        MeetingPoint mp = meetingPoints.get(position);

        // Type 2 is shown as a break entry
        if (mp.meetingPointType == 2) {
            // Hiding rootLayout is needed because a recycled holder may last have shown a regular
            // point.
            holder.rootLayout.setVisibility(View.GONE);
            holder.breakLayout.setVisibility(View.VISIBLE);
            holder.breakTitle.setText(mp.title);
            holder.breakDescription.setText(mp.description);
            // A null startTime hides the time; otherwise it is shown as 24-hour HH:mm in
            // LocaleManager.locale, for example 13:05.
            if (mp.startTime == null) {
                holder.breakTimeText.setVisibility(View.GONE);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", LocaleManager.locale);
                holder.breakTimeText.setVisibility(View.VISIBLE);
                holder.breakTimeText.setText(sdf.format(mp.startTime));
            }
            // The coffee icon is the default. The loop switches to the lunch icon when the title
            // contains, ignoring case, any comma-separated word from
            // R.string.launch_possible_words, and further matches only set the same icon again.
            holder.breakIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_coffee));
            for (String word : StringUtils.split(context.getString(R.string.launch_possible_words), ",")) {
                if (mp.title.toLowerCase().contains(word.toLowerCase()))
                    holder.breakIcon.setImageDrawable(ContextCompat.getDrawable(this.context, R.drawable.ic_lunch));
            }
            holder.breakNewsIcon.setVisibility(mp.isNewFeed ? View.VISIBLE : View.GONE);
            ViewUtils.setTint(holder.breakNewsIcon, ThemeStorage.getErrorColor());
            // The break menu icon appears when the attachment folder has subfolders or files, or
            // when the Attachments list is non-empty. It carries the same MPATTS:mpid tag as the
            // regular attachment button.
            if (mp.attachmentFolder != null && ((mp.attachmentFolder.attachmentFolders != null && mp.attachmentFolder.attachmentFolders.size() > 0) || (mp.attachmentFolder.attachments != null && mp.attachmentFolder.attachments.size() > 0)) || (mp.Attachments != null && mp.Attachments.size() > 0)) {
                holder.menuIcon.setVisibility(View.VISIBLE);
                holder.menuIcon.setTag(String.format("MPATTS:%s", mp.mpid));
                holder.menuIcon.setOnClickListener(clickListener);
            } else {
                holder.menuIcon.setVisibility(View.GONE);
                // The NONE:NONE tag and the null listener clear whatever a recycled holder
                // carried.
                holder.menuIcon.setTag("NONE:NONE");
                holder.menuIcon.setOnClickListener(null);
            }
        } else {
            holder.rootLayout.setVisibility(View.VISIBLE);
            holder.breakLayout.setVisibility(View.GONE);
            holder.titleText.setText(mp.title);
            holder.descriptionText.setText(mp.description);
            // pointIndex is a String, so setText shows it verbatim instead of treating it as a
            // resource id.
            holder.numberText.setText(mp.pointIndex);
            // White text is set first and overridden only for inactive points, so a recycled badge
            // never keeps black text.
            holder.numberText.setTextColor(ContextCompat.getColor(context, R.color.white));
            // Inactive points (status 0) get a grey badge. Active type 1 points get a gold one,
            // and other active points get a blue shape tinted with the theme's primary colour.
            if (mp.status == 0) {
                holder.numberText.setBackgroundResource(R.drawable.box_rounded_bggrey);
                holder.numberText.setTextColor(ContextCompat.getColor(context, R.color.black));
            } else {
                if (mp.meetingPointType == 1)
                    holder.numberText.setBackgroundResource(R.drawable.box_rounded_gold);
                else {
                    holder.numberText.setBackgroundResource(R.drawable.box_rounded_blue);
                    ViewUtils.setBackgroundColor(holder.numberText, ThemeStorage.getPrimaryColor());
                }
            }

            Resources r = context.getResources();

            // Sub-points are indented according to their depth
            if (mp.pointIndex.split("\\.").length > 1) {
                // Active sub-points that are not type 1 switch to a light-blue badge tinted with
                // the accent colour; gold and grey badges keep the colours chosen above.
                if (mp.meetingPointType != 1 && mp.status != 0) {
                    holder.numberText.setBackgroundResource(R.drawable.box_rounded_light_blue);
                    ViewUtils.setBackgroundColor(holder.numberText, ThemeStorage.getAccentColor());
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // split takes a regex, so the dot is escaped; unescaped it would match every
                // character. The left margin is parts × spacing_5 + spacing_3, so 2.1 gives 2 ×
                // spacing_5 + spacing_3 and 1.2.3 gives 3 × spacing_5 + spacing_3. The other sides
                // get spacing_3, and each int cast truncates the pixel value.
                lp.setMargins(mp.pointIndex.split("\\.").length * (int) r.getDimension(R.dimen.spacing_5) + (int) r.getDimension(R.dimen.spacing_3), (int) r.getDimension(R.dimen.spacing_3), (int) r.getDimension(R.dimen.spacing_3), (int) r.getDimension(R.dimen.spacing_3));
                holder.rootLayout.setLayoutParams(lp);
            } else {
                // Top-level points also get fresh LayoutParams, so a recycled row loses any indent
                // left by a sub-point.
                LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                lp1.setMargins((int) r.getDimension(R.dimen.spacing_3), (int) r.getDimension(R.dimen.spacing_3), (int) r.getDimension(R.dimen.spacing_3), (int) r.getDimension(R.dimen.spacing_3));
                holder.rootLayout.setLayoutParams(lp1);
            }

            // The start time shows only when the adapter was built with showStartTimes and the
            // point has a time.
            if (showStartTimes && mp.startTime != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", LocaleManager.locale);
                holder.startTimeText.setVisibility(View.VISIBLE);
                holder.startTimeText.setText(sdf.format(mp.startTime));
            } else {
                holder.startTimeText.setVisibility(View.GONE);
            }

            // The extra-info row needs both the adapter-wide capability and the point's own
            // showDetailButton flag.
            if (showExtraInfo && mp.showDetailButton) {
                holder.additionalInfoLayout.setVisibility(View.VISIBLE);
                holder.additionalInfoLayout.setTag(String.format("MPADDINFOS:%s", mp.mpid));
                holder.additionalInfoLayout.setOnClickListener(clickListener);
            } else {
                holder.additionalInfoLayout.setVisibility(View.GONE);
            }

            // The link row appears only for a non-null, non-empty refATID. Its tag carries mpid,
            // not refATID, so the listener must look the point up.
            if (mp.refATID != null && !mp.refATID.isEmpty()) {
                holder.linkLayout.setVisibility(View.VISIBLE);
                holder.linkButton.setTag(String.format("MPLINK:%s", mp.mpid));
                if (clickListener != null) {
                    holder.linkButton.setOnClickListener(clickListener);
                }
            } else {
                holder.linkLayout.setVisibility(View.GONE);
                holder.linkButton.setTag("NONE:NONE");
                holder.linkButton.setOnClickListener(null);
            }

            // There are three cases. When attachments exist (the same test as the break menu), the
            // button shows with a news-aware count circle. When there are none but
            // showAttachmentButtons is set, the button still shows with a plain light-blue circle.
            // Otherwise it is hidden and untagged.
            if ((mp.attachmentFolder != null && ((mp.attachmentFolder.attachmentFolders != null && mp.attachmentFolder.attachmentFolders.size() > 0) || (mp.attachmentFolder.attachments != null && mp.attachmentFolder.attachments.size() > 0))) || (mp.Attachments != null && mp.Attachments.size() > 0)) {
                holder.attachmentsLayout.setVisibility(View.VISIBLE);
                holder.attachmentsButton.setTag(String.format("MPATTS:%s", mp.mpid));
                holder.attachmentsButton.setOnClickListener(clickListener);
                // mutate gives this view its own drawable state, so recolouring it does not change
                // other views that use the same background resource. The cast requires the
                // background to be a GradientDrawable.
                GradientDrawable gradientDrawable = (GradientDrawable) holder.attachmentCountText.getBackground().mutate();
                // The folder test guards against a null attachmentFolder. A new item in either
                // attachment list picks the theme error colour; otherwise the circle is
                // CDADarkBlueLight.
                gradientDrawable.setColor(!(mp.attachmentFolder != null && mp.anyNews(mp.attachmentFolder.attachments)) && !mp.anyNews(mp.Attachments) ? ContextCompat.getColor(this.context, R.color.CDADarkBlueLight) : ThemeStorage.getErrorColor());
            } else if (showAttachmentButtons) {
                holder.attachmentsLayout.setVisibility(View.VISIBLE);
                holder.attachmentsButton.setTag(String.format("MPATTS:%s", mp.mpid));
                holder.attachmentsButton.setOnClickListener(clickListener);
                holder.attachmentCountText.setBackground(ContextCompat.getDrawable(this.context, R.drawable.circle_color_blue_light));
            } else {
                holder.attachmentsLayout.setVisibility(View.GONE);
                holder.attachmentsButton.setTag("NONE:NONE");
                holder.attachmentsButton.setOnClickListener(null);
            }

            // The count comes from attachmentNumber, not from the lists tested above, and is
            // hidden at 0 or below.
            if (mp.attachmentNumber > 0) {
                holder.attachmentCountText.setText(String.valueOf(mp.attachmentNumber));
                holder.attachmentCountLayout.setVisibility(View.VISIBLE);
            } else
                holder.attachmentCountLayout.setVisibility(View.GONE);

            holder.newsIcon.setVisibility(mp.isNewFeed ? View.VISIBLE : View.GONE);
            ViewUtils.setTint(holder.newsIcon, ThemeStorage.getErrorColor());

            // Note and speaker capabilities are checked against the cpid of the point's own
            // meeting, which is looked up by mid on every bind.
            String cpid = MeetingDataSource.getMeetingById(mp.mid).cpid;
            // The notes section is always visible and always tagged MPNOTE:mpid. With notes
            // present, the count circle takes the error colour when any note is new; otherwise the
            // plain light-blue circle is used.
            holder.notesLayout.setVisibility(View.VISIBLE);
            holder.notesIcon.setTag(String.format("MPNOTE:%s", mp.mpid));
            if (mp.notes != null && mp.notes.size() > 0) {
                holder.notesIcon.setOnClickListener(clickListener);
                GradientDrawable gd = (GradientDrawable) holder.notesCountText.getBackground().mutate();
                gd.setColor(mp.anyNews(mp.notes) ? ThemeStorage.getErrorColor() : ContextCompat.getColor(context, R.color.CDADarkBlueLight));
            } else {
                if (CapabilityDataSource.canUserPerformAction("CanNoteMeetingPoint", cpid)) {
                    holder.notesIcon.setOnClickListener(clickListener);
                } else if (CapabilityDataSource.canUserPerformAction("CanNoteAudioMeetingPoint", cpid)) {
                    holder.notesIcon.setOnClickListener(clickListener);
                } else {
                    holder.notesIcon.setOnClickListener(clickListener);
                }
                holder.notesCountText.setBackground(ContextCompat.getDrawable(this.context, R.drawable.circle_color_blue_light));
            }

            // The count is notes.size(), so three notes show 3. With no notes the count is hidden.
            if (mp.notes != null && mp.notes.size() > 0) {
                holder.notesCountText.setText(String.valueOf(mp.notes.size()));
                holder.notesCountLayout.setVisibility(View.VISIBLE);
            } else
                holder.notesCountLayout.setVisibility(View.GONE);

            // The speakers section needs both the showSpeakers flag and CanViewSpeakers for the
            // meeting's cpid. Even then it is hidden when the point has no speakers, and only a
            // non-empty list gets the listener and a count such as 2.
            if (showSpeakers && CapabilityDataSource.canUserPerformAction("CanViewSpeakers", cpid)) {
                holder.speakersLayout.setVisibility(View.VISIBLE);
                holder.speakersIcon.setTag(String.format("MPSPEAKERS:%s", mp.mpid));
                if (mp.speakers != null && mp.speakers.size() > 0) {
                    holder.speakersIcon.setOnClickListener(clickListener);
                    holder.speakersCountLayout.setVisibility(View.VISIBLE);
                    holder.speakersCountText.setText(String.valueOf(mp.speakers.size()));
                    GradientDrawable gd = (GradientDrawable) holder.speakersCountText.getBackground().mutate();
                    gd.setColor(mp.anyNews(mp.speakers) ? ThemeStorage.getErrorColor() : ContextCompat.getColor(context, R.color.CDADarkBlueLight));
                } else {
                    holder.speakersLayout.setVisibility(View.GONE);
                    holder.speakersIcon.setOnClickListener(null);
                    holder.speakersCountLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.speakersLayout.setVisibility(View.GONE);
            }

            // votazioni is read without a null check here and in the direct-vote test below, so
            // every point must carry a list, possibly empty. The whole poll layout is the click
            // target.
            if (mp.votazioni.size() > 0) {
                holder.pollLayout.setVisibility(View.VISIBLE);
                holder.pollLayout.setTag(String.format("MPPOLL:%s", mp.mpid));
                holder.pollLayout.setOnClickListener(clickListener);
                holder.pollCountText.setText(String.valueOf(mp.votazioni.size()));
                GradientDrawable gd = (GradientDrawable) holder.pollCountText.getBackground().mutate();
                gd.setColor(mp.anyNews(mp.votazioni) ? ThemeStorage.getErrorColor() : ContextCompat.getColor(context, R.color.CDADarkBlueLight));
            } else {
                holder.pollLayout.setVisibility(View.GONE);
                holder.pollLayout.setOnClickListener(null);
            }

            // Names are joined with " - " and null or empty ones are skipped, so Budget, an empty
            // name and HR give "Budget - HR". INVISIBLE, unlike GONE, keeps the tag row's space in
            // the layout.
            if (showTags && mp.meetingPointTags != null && mp.meetingPointTags.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mp.meetingPointTags.size(); i++) {
                    MeetingPointTag mpt = mp.meetingPointTags.get(i);
                    if (mpt.name != null && !mpt.name.isEmpty()) {
                        if (sb.length() > 0) {
                            sb.append(" - ");
                        }
                        sb.append(mpt.name);
                    }
                }
                if (sb.length() > 0) {
                    holder.tagsLayout.setVisibility(View.VISIBLE);
                    holder.tagsText.setText(sb.toString());
                } else {
                    holder.tagsLayout.setVisibility(View.INVISIBLE);
                }
                // The news icon follows the tags' news state even when every name was skipped.
                holder.tagsNewsIcon.setVisibility(mp.anyNews(mp.meetingPointTags) ? View.VISIBLE : View.GONE);
            } else {
                holder.tagsLayout.setVisibility(View.INVISIBLE);
                holder.tagsNewsIcon.setVisibility(View.GONE);
            }

            // Both confirm panels are reset first, so a recycled holder, or a rebind after confirm
            // or cancel, starts from the answer list.
            holder.directVoteSendLayout.setVisibility(View.GONE);
            holder.directVoteEditLayout.setVisibility(View.GONE);
            // The inline strip shows only for exactly one poll with tipologia 1, status 2 or 3,
            // exactly three possible answers, and direct voting not disabled in App state. For
            // example, a point with two polls never gets it.
            if ((mp.votazioni.size() == 1) && (mp.votazioni.get(0).tipologia == 1) && (mp.votazioni.get(0).status == 2 || mp.votazioni.get(0).status == 3) && (mp.votazioni.get(0).rispostePossibili.size() == 3) && !App.getInstance().state.directVoteDisabled) {
                holder.directVoteLayout.setVisibility(View.VISIBLE);
                Votazione votazione = mp.votazioni.get(0);
                holder.directVoteTitle.setText(votazione.titolo);
                holder.directVoteList.setVisibility(View.VISIBLE);
                // A new horizontal LayoutManager and adapter are set on every bind, replacing
                // those of the previous point.
                LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                holder.directVoteList.setLayoutManager(llm);
                // In status 2 the strip takes clicks. The current answer is the possible answer
                // whose pdid equals the first entry of risposteUtente, or null when no answer is
                // stored or none matches.
                if (mp.votazioni.get(0).status == 2) {
                    VotazioneRisposta risposta = null;
                    if (votazione.risposteUtente.size() > 0) {
                        for (VotazioneRisposta risp : votazione.rispostePossibili) {
                            if (risp.pdid.equals(votazione.risposteUtente.get(0))) {
                                risposta = risp;
                                break;
                            }
                        }
                    }
                    VotingAnswerAdapter adapter = new VotingAnswerAdapter(context, votazione.rispostePossibili, risposta, true);
                    holder.directVoteList.setAdapter(adapter);
                    // With no stored answer, a click opens the send confirmation; otherwise it
                    // opens the edit confirmation. Each bind subscribes to the clicks of its new
                    // adapter.
                    if (votazione.risposteUtente.size() == 0)
                        adapter.getClicks().subscribe((Consumer<VotazioneRisposta>) risposta1 -> showDirectVoteSend(holder, votazione, risposta1));
                    else
                        adapter.getClicks().subscribe((Consumer<VotazioneRisposta>) risposta1 -> showDirectVoteEdit(holder, votazione, risposta1));
                } else {
                    // Status 3 builds the answer adapter with no selected answer and false as the
                    // last argument, and attaches no click handling.
                    VotingAnswerAdapter adapter = new VotingAnswerAdapter(context, votazione.rispostePossibili, null, false);
                    holder.directVoteList.setAdapter(adapter);
                }
            } else {
                holder.directVoteLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public MeetingPointViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One layout holds both the break views and the regular views. onBindViewHolder picks
        // which are visible, so a single view type is enough.
        View v = LayoutInflater.from(context).inflate(R.layout.adapter_meeting_point, parent, false);
        return new MeetingPointViewHolder(v);
    }

    /**
     * Every view is looked up once when the holder is created, so binds avoid repeated
     * findViewById. Ids missing from adapter_meeting_point would leave their fields null.
     */
    class MeetingPointViewHolder extends RecyclerView.ViewHolder {
        private TextView titleText;
        private TextView descriptionText;
        private TextView numberText;
        private ImageView newsIcon;
        private LinearLayout rootLayout;
        private TextView startTimeText;
        private ImageButton linkButton;
        private ImageButton attachmentsButton;
        private ImageView notesIcon;
        private RelativeLayout attachmentsLayout;
        private RelativeLayout linkLayout;
        private LinearLayout additionalInfoLayout;
        private LinearLayout notesLayout;
        private LinearLayout speakersLayout;
        private ImageView speakersIcon;
        private LinearLayout pollLayout;
        private TextView pollCountText;
        private RelativeLayout attachmentCountLayout;
        private TextView attachmentCountText;
        private RelativeLayout notesCountLayout;
        private TextView notesCountText;
        private RelativeLayout speakersCountLayout;
        private TextView speakersCountText;
        private LinearLayout tagsLayout;
        private ImageView tagsNewsIcon;
        private TextView tagsText;
        /**
         * Inline vote strip: directVoteList holds the answers, and the send and edit layouts are
         * the two confirmation panels that replace it.
         */
        private RelativeLayout directVoteLayout;
        private TextView directVoteTitle;
        private RecyclerView directVoteList;
        private LinearLayout directVoteSendLayout;
        private TextView directVoteSendLabel;
        private TextView directVoteSendConfirm;
        private TextView directVoteSendCancel;
        private LinearLayout directVoteEditLayout;
        private TextView directVoteEditConfirm;
        private TextView directVoteEditCancel;
        /**
         * Break-entry views, shown instead of rootLayout for type 2 points; menuIcon is the
         * break's attachment button.
         */
        private RelativeLayout breakLayout;
        private ImageView breakIcon;
        private ImageView breakNewsIcon;
        private TextView breakTitle;
        private TextView breakDescription;
        private ImageView menuIcon;
        private TextView breakTimeText;

        MeetingPointViewHolder(View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tvMeetingPointTitle);
            descriptionText = itemView.findViewById(R.id.tvMeetingPointDescr);
            numberText = itemView.findViewById(R.id.tvMeetingPointNum);
            newsIcon = itemView.findViewById(R.id.ivMeetingPointNews);
            rootLayout = itemView.findViewById(R.id.llRootMeetingPoint);
            startTimeText = itemView.findViewById(R.id.tvMeetingPointStartTime);
            linkButton = itemView.findViewById(R.id.ibMeetingPointLink);
            attachmentsButton = itemView.findViewById(R.id.ibMeetingAttachmentsPoint);
            notesIcon = itemView.findViewById(R.id.ivMeetingPointNotes);
            attachmentsLayout = itemView.findViewById(R.id.rlMPAttachment);
            linkLayout = itemView.findViewById(R.id.rlMeetingPointLink);
            additionalInfoLayout = itemView.findViewById(R.id.llMeetingPointAdditionalInfos);
            notesLayout = itemView.findViewById(R.id.llMPNotes);
            speakersLayout = itemView.findViewById(R.id.llMPSpeakers);
            speakersIcon = itemView.findViewById(R.id.ivMeetingPointSpeakers);
            pollLayout = itemView.findViewById(R.id.llMPPoll);
            pollCountText = itemView.findViewById(R.id.tvMeetingPointsPollNum);
            attachmentCountLayout = itemView.findViewById(R.id.rlMPAttachmentNum);
            attachmentCountText = itemView.findViewById(R.id.tvMeetingAttachmentsPointNum);
            notesCountLayout = itemView.findViewById(R.id.rlMPNotesNum);
            notesCountText = itemView.findViewById(R.id.tvMeetingPointsNumNotes);
            speakersCountLayout = itemView.findViewById(R.id.rlMPSpeakersNum);
            speakersCountText = itemView.findViewById(R.id.tvMeetingPointsSpeakersNum);
            tagsLayout = itemView.findViewById(R.id.llMeetingPointTags);
            tagsNewsIcon = itemView.findViewById(R.id.ivMeetingTagNews);
            tagsText = itemView.findViewById(R.id.tvMeetingPointTags);
            directVoteLayout = itemView.findViewById(R.id.rlVotoDiretto);
            directVoteTitle = itemView.findViewById(R.id.tvVotoDirettoTitle);
            directVoteList = itemView.findViewById(R.id.rvVotoDiretto);
            directVoteSendLayout = itemView.findViewById(R.id.llVotoDirettoInvia);
            directVoteSendLabel = itemView.findViewById(R.id.tvVotoDirettoInvioLabel);
            directVoteSendConfirm = itemView.findViewById(R.id.tvVotoDirettoInviaConfirm);
            directVoteSendCancel = itemView.findViewById(R.id.tvVotoDirettoInviaCancel);
            directVoteEditLayout = itemView.findViewById(R.id.llVotoDirettoModifica);
            directVoteEditConfirm = itemView.findViewById(R.id.tvVotoDirettoModificaConfirm);
            directVoteEditCancel = itemView.findViewById(R.id.tvVotoDirettoModificaCancel);
            breakLayout = itemView.findViewById(R.id.rlMeetingPointBreak);
            breakIcon = itemView.findViewById(R.id.ivMeetingPointBreak);
            breakNewsIcon = itemView.findViewById(R.id.ivMeetingPointBreakNews);
            breakTitle = itemView.findViewById(R.id.tvMeetingPointBreakTitle);
            breakDescription = itemView.findViewById(R.id.tvMeetingPointBreakDescr);
            menuIcon = itemView.findViewById(R.id.ivMeetingPointMenu);
            breakTimeText = itemView.findViewById(R.id.tvMeetingPointBreakTime);
        }
    }
}
