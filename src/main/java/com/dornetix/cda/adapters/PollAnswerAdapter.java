/*
 * Shows poll answers as rows with a percentage bar, an optional check box and, in one mode, a
 * collapsible list of voter names. The constructor turns modalita into two flags: 2 enables
 * choosing answers and 3 enables the voter list. It also sets hasVoted when the current principal
 * already appears in votes. Each bind sets the check box's visibility and enabled state from guest
 * status, mode, anonymity and hasVoted, and emits check changes through two RxJava subjects. This
 * class only reads selectedIds, so subscribers must keep it current. Bars animate from zero until
 * one animation completes; after that, bindings set the progress directly.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDACollapsableLayout;
import com.dornetix.cda.DataSource.PrincipalDataSource;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Models.VotazioneRisposta;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PollAnswerAdapter extends RecyclerView.Adapter<PollAnswerAdapter.PollAnswerViewHolder> {

    private Context context;
    private List<String> selectedIds;
    private List<VotazioneRisposta> answers;
    /**
     * All votes cast. In each entry, pdid is matched against an answer and pid against a voter, as
     * getVoterNames and hasUserVoted do.
     */
    private List<VotazioneRisposta> votes;
    private io.reactivex.rxjava3.subjects.PublishSubject<VotazioneRisposta> selectedSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private io.reactivex.rxjava3.subjects.PublishSubject<VotazioneRisposta> deselectedSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();
    private boolean anonymous;
    private int maxChoices;
    private boolean hasVoted;
    private boolean isOpenMode;
    private boolean showUsersMode;
    /**
     * Shared by all rows and set by the first ProgressAnimation that reaches its target.
     */
    private boolean animated = false;

    public PollAnswerAdapter(Context context, List<VotazioneRisposta> answers, List<String> selectedIds, List<VotazioneRisposta> votes, int modalita, boolean anonymous, boolean hasVoted, int maxChoices) {
        this.context = context;
        this.answers = answers;
        this.selectedIds = selectedIds;
        this.votes = votes;
        this.anonymous = anonymous;
        // hasUserVoted reads votes, so votes must be assigned before this line; moving the
        // assignment below it would iterate a null list.
        this.hasVoted = hasVoted || hasUserVoted();
        this.maxChoices = maxChoices;
        this.isOpenMode = modalita == 2;
        this.showUsersMode = modalita == 3;
    }

    /**
     * Collects lastName and firstName for each vote on answer id, skips principals the lookup
     * cannot find, and joins the names with a comma and a space. For example, two voters give A B,
     * C D.
     */
    private String getVoterNames(String id) {
        List<String> nomiVotanti = new ArrayList<>();
        for (VotazioneRisposta v : votes) {
            if (v.pdid.equals(id)) {
                Principal p = PrincipalDataSource.getPrincipalById(v.pid);
                if (p != null)
                    nomiVotanti.add(p.lastName + " "+p.firstName);
            }
        }
        return StringUtils.join(nomiVotanti, ", ");
    }

    private boolean hasUserVoted() {
        for (VotazioneRisposta v: votes) {
            if (v.pid.equals(App.getInstance().state.principal.pid))
                return true;
        }
        return false;
    }

    @Override
    public int getItemCount() {
        return answers != null ? answers.size() : 0;
    }

    @Override
    public void onBindViewHolder(PollAnswerViewHolder holder, int position) {

        VotazioneRisposta d = answers.get(position);

        if (d != null) {

            boolean isOfflineMode = App.getInstance().state.isGuest;
            // Non-guests in mode 2 see the box unless the poll is anonymous and they have already
            // voted. In that case only the boxes of their own selected answers stay visible.
            boolean isAnswerChecked = !App.getInstance().state.isGuest && isOpenMode && (!anonymous || !hasVoted || selectedIds.contains(d.pdid));
            // Guests see a box only on answers already in selectedIds.
            boolean isChecked = App.getInstance().state.isGuest && selectedIds.contains(d.pdid);
            // Ticking is allowed only for non-guests in mode 2, and in anonymous polls only before
            // voting.
            boolean enableCheckbox = !App.getInstance().state.isGuest && isOpenMode && (!anonymous || !hasVoted);

            // Anonymous polls never resolve names. The empty string keeps the voter icon hidden
            // further down.
            String nomiVotanti = anonymous ? "" : getVoterNames(d.pdid);

            // The row is clickable when the box is enabled or when mode 3 is active. Guests never
            // get an enabled box, so for them only mode 3 makes the row clickable.
            holder.rowView.setOnClickListener(!isOfflineMode && enableCheckbox || showUsersMode ? view -> onRowClicked(nomiVotanti, holder, view) : null);
            holder.titleView.setText(d.titolo);

            int itemBackgroundColor = ContextCompat.getColor(context, R.color.white);
            Drawable progressBarBackground = ContextCompat.getDrawable(context, R.drawable.progress_background_grey);

            // tipologia picks the row colour and the bar drawable. Values outside 1 to 4 keep the
            // white and grey defaults set above.
            switch (d.tipologia) {
                case 1:
                    itemBackgroundColor = ContextCompat.getColor(context,R.color.white);
                    progressBarBackground = ContextCompat.getDrawable(context, R.drawable.progress_background_grey);
                    break;
                case 4:
                    itemBackgroundColor = ContextCompat.getColor(context,R.color.votazioneFavorevole);
                    progressBarBackground = ContextCompat.getDrawable(context, R.drawable.progress_background_favorevole);
                    break;
                case 2:
                    itemBackgroundColor = ContextCompat.getColor(context,R.color.votazioneContario);
                    progressBarBackground = ContextCompat.getDrawable(context, R.drawable.progress_background_contrario);
                    break;
                case 3:
                    itemBackgroundColor = ContextCompat.getColor(context,R.color.votazioneAstenuto);
                    progressBarBackground = ContextCompat.getDrawable(context, R.drawable.progress_background_astenuto);
                    break;
            }

            // In mode 3 the title gets a transparent background instead of the tipologia colour.
            holder.titleView.setBackgroundColor(showUsersMode ? ContextCompat.getColor(context, R.color.transparent) : itemBackgroundColor);
            // The listener is detached before restoring the state, so rebinding a recycled holder
            // does not emit selection events.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(selectedIds.contains(d.pdid));
            holder.checkBox.setVisibility(!isAnswerChecked && !isChecked ? View.GONE : View.VISIBLE);
            holder.checkBox.setEnabled(enableCheckbox);
            holder.checkBox.setOnCheckedChangeListener((checkBox, isSelected) -> onAnswerChecked(holder, d, checkBox, isSelected));
            holder.infoLayout.setVisibility(showUsersMode ? View.VISIBLE : View.GONE);

            // percentage is a numeric string. For example, 12.5 prints as 12.50%, using the
            // decimal separator of the device locale.
            holder.percentageView.setText(String.format(Locale.getDefault(), "%.2f%%", Float.parseFloat(d.percentage)));
            holder.progressBar.setProgressDrawable(progressBarBackground);
            holder.progressBar.setMinimumHeight(holder.titleView.getMeasuredHeight());

            if (animated) {
                // The int cast truncates, so 12.5 sets progress 12.
                holder.progressBar.setProgress((int) Float.parseFloat(d.percentage));
            } else {
                ProgressAnimation anim = new ProgressAnimation(holder.progressBar, 0, Float.parseFloat(d.percentage));
                anim.setDuration(2000);
                holder.progressBar.startAnimation(anim);
            }

            holder.showUsersIcon.setVisibility(!showUsersMode || StringUtils.isBlank(nomiVotanti) ? View.GONE : View.VISIBLE);
            holder.showUsersIcon.setOnClickListener(view -> onShowUsersClicked(holder, view));
            holder.votersView.setText(nomiVotanti);
            // Collapsed on every bind so that a recycled holder does not open expanded with
            // another answer's names.
            holder.votersLayout.collapse(null);

        }

    }

    /**
     * In mode 3, a click opens or closes the voter list through the icon's own handler, but only
     * when there are names. Otherwise it toggles the check box, which fires onAnswerChecked.
     */
    private void onRowClicked(String nomiVotanti, PollAnswerViewHolder holder, View view) {
        if (showUsersMode) {
            if (!StringUtils.isBlank(nomiVotanti)) {
                holder.showUsersIcon.performClick();
            }
        } else {
            holder.checkBox.setChecked(!holder.checkBox.isChecked());
        }
    }

    private void onAnswerChecked(PollAnswerViewHolder holder, VotazioneRisposta item, CompoundButton checkBox, boolean isChecked) {

        if (isChecked) {
            // A maxChoices of 0 or less means no limit. This class never changes selectedIds, so
            // the count is whatever the caller keeps there. Example: maxChoices 2 with two ids
            // selected gives 2 + 1 > 2, so the row shakes and the box is unticked again.
            if (maxChoices > 0 && selectedIds.size() + 1 > maxChoices) {
                Animation shake = AnimationUtils.loadAnimation(context, R.anim.shake);
                holder.container.startAnimation(shake);
                holder.checkBox.setChecked(false);
            }
        }

        if (isChecked) {
            selectedSubject.onNext(item);
        } else {
            deselectedSubject.onNext(item);
        }
    }

    @Override
    public PollAnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_poll_risposta, parent, false);
        return new PollAnswerViewHolder(view);
    }

    class PollAnswerViewHolder extends RecyclerView.ViewHolder {

        private View rowView;
        private RelativeLayout container;
        private ProgressBar progressBar;
        private TextView titleView;
        private CheckBox checkBox;
        private LinearLayout infoLayout;
        private TextView percentageView;
        private ImageView showUsersIcon;
        private CDACollapsableLayout votersLayout;
        private TextView votersView;

        PollAnswerViewHolder(View v) {
            super(v);
            this.rowView = v;
            this.container = v.findViewById(R.id.rlVotazioneRispostaContainer);
            this.progressBar = v.findViewById(R.id.pbVotazioneRisposta);
            this.titleView = v.findViewById(R.id.tvVotazioneRisposta);
            this.checkBox = v.findViewById(R.id.cbVotazioneRisposta);
            this.infoLayout = v.findViewById(R.id.llInfoRisultatiRisposta);
            this.percentageView = v.findViewById(R.id.tvPercentualeRisposta);
            this.showUsersIcon = v.findViewById(R.id.ivShowUsersRisposta);
            this.votersLayout = v.findViewById(R.id.clVotantiRisposta);
            this.votersView = v.findViewById(R.id.tvVotantiRisposta);
        }

    }

    /**
     * The arrow is chosen from the state before toggling: an expanded layout is about to collapse,
     * so it gets the down arrow.
     */
    private void onShowUsersClicked(PollAnswerViewHolder holder, View v) {
        if (holder.votersLayout.isExpanded()) {
            holder.showUsersIcon.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.ic_arrow_down));
        } else {
            holder.showUsersIcon.setImageDrawable(ContextCompat.getDrawable(context,R.mipmap.ic_arrow_up));
        }
        holder.votersLayout.toggle();
    }

    public class ProgressAnimation extends Animation {

        private ProgressBar progressBar;

        private float from;
        private float  to;

        public ProgressAnimation(ProgressBar progressBar, float from, float to) {
            super();
            this.progressBar = progressBar;
            this.from = from;
            this.to = to;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            // Linear interpolation: with from 0 and to 40, an interpolatedTime of 0.25 gives 10.
            // At interpolatedTime 1 with from 0, value equals to, which sets the shared animated
            // flag.
            float value = from + (to - from) * interpolatedTime;
            progressBar.setProgress((int) value);
            if (value >= to) {
                animated = true;
            }
        }

    }

    /**
     * Hot subject: deselections made before anyone subscribes are not replayed.
     */
    public io.reactivex.rxjava3.core.Observable<VotazioneRisposta> getDeselectedAnswers() {
        return this.deselectedSubject;
    }

    public io.reactivex.rxjava3.core.Observable<VotazioneRisposta> getSelectedAnswers() {
        return this.selectedSubject;
    }

}
