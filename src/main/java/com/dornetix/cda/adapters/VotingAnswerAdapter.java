/*
 * Lists the answers of a vote as tappable rows and marks the one already chosen. Each bind shows
 * the answer title, followed by its percentage unless showTitleOnly is set, picks a background
 * from the answer's tipologia code, and dims every row except the selected one. Taps are published
 * to a PublishSubject that callers observe through getClicks, while the selection itself is fixed
 * at construction.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Models.VotazioneRisposta;
import com.dornetix.cda3.R;

import java.util.List;

public class VotingAnswerAdapter extends RecyclerView.Adapter<VotingAnswerAdapter.VotingViewHolder> {

    private List<VotazioneRisposta> answers;
    /**
     * Answer to highlight. When it is null every row stays fully opaque; otherwise rows whose pdid
     * equals its pdid keep alpha 1.0 and all others drop to 0.3.
     */
    private VotazioneRisposta selectedAnswer;
    /**
     * When true, rows show only the title, without the percentage.
     */
    private boolean showTitleOnly;
    private Context context;

    private io.reactivex.rxjava3.subjects.PublishSubject<VotazioneRisposta> clickSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();

    class VotingViewHolder extends RecyclerView.ViewHolder {

        private View root;
        private TextView answerText;

        VotingViewHolder(View itemView) {
            super(itemView);

            root = itemView;

            answerText = (TextView)itemView.findViewById(R.id.tvVotoDiretto);
        }
    }

    public VotingAnswerAdapter(Context context, List<VotazioneRisposta> answers, VotazioneRisposta selectedAnswer, boolean showTitleOnly) {
        this.context = context;
        this.answers = answers;
        this.selectedAnswer = selectedAnswer;
        this.showTitleOnly = showTitleOnly;
    }

    @Override
    public void onBindViewHolder(VotingAnswerAdapter.VotingViewHolder holder, int position) {
        final VotazioneRisposta answer = answers.get(position);

        if (answer != null) {

            holder.root.setOnClickListener(v -> {
                publishClick(answer, v);
            });

            // With showTitleOnly false, a title "A" with percentage 40 renders as "A (40%)"; the
            // doubled %% writes a literal percent sign.
            holder.answerText.setText(showTitleOnly ? answer.titolo : String.format("%s (%s%%)", answer.titolo, answer.percentage));

            // sets background based on type

            switch (answer.tipologia) {
                // Type 1 gets a white box drawable with a grey border and types 2 to 4 get a flat
                // colour; any other code sets no background here.
                case 1:
                    holder.answerText.setBackground(ContextCompat.getDrawable(context, R.drawable.box_white_border_grey));
                    break;
                case 2: // contrario
                    holder.answerText.setBackgroundColor(ContextCompat.getColor(context, R.color.votazioneContario));
                    break;
                case 3: // astenuto
                    holder.answerText.setBackgroundColor(ContextCompat.getColor(context, R.color.votazioneAstenuto));
                    break;
                case 4: // favorevole
                    holder.answerText.setBackgroundColor(ContextCompat.getColor(context, R.color.votazioneFavorevole));
                    break;
            }

            // highlights selected record
            holder.answerText.setAlpha(selectedAnswer == null || answer.pdid.equals(selectedAnswer.pdid) ? 1.0f : 0.3f);
        }
    }

    @Override
    public VotingAnswerAdapter.VotingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_voto_diretto, parent, false);
        return new VotingAnswerAdapter.VotingViewHolder(view);
    }

    /**
     * Sends the tapped answer to the current subscribers of getClicks.
     */
    private void publishClick(VotazioneRisposta answer, View view) {
        clickSubject.onNext(answer);
    }

    public io.reactivex.rxjava3.core.Observable<VotazioneRisposta> getClicks() {
        return clickSubject;
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null list.
        return answers != null ? answers.size() : 0;
    }
}
