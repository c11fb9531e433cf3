/*
 * Shows a list of FAQ topics in which each row has the bold topic name and, below it, one inflated
 * view per question/answer pair whose question is not blank. The child views are cleared and
 * rebuilt on every bind, and each answer starts collapsed. Tapping a question flips its arrow icon
 * and toggles the CDACollapsableLayout that holds the answer.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.CustomView.CDACollapsableLayout;
import com.dornetix.cda.Models.Conversation;
import com.dornetix.cda.Models.QuestionAnswer;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

import java.util.List;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {

    //<editor-fold desc="Class Attributes [2]">
    private Context context;
    /**
     * Held by reference; changes the caller makes show only after a notify call on this adapter.
     */
    private List<Conversation> conversations;
    //</editor-fold>

    class FaqViewHolder extends RecyclerView.ViewHolder {
        //<editor-fold desc="ViewHolder Attributes [2]">
        private TextView argument;
        private LinearLayout qaContainer;
        //</editor-fold>

        //<editor-fold desc="Constructor [1]">
        FaqViewHolder(View itemView) {
            super(itemView);
            argument = (TextView) itemView.findViewById(R.id.tvFaqArgument);
            qaContainer = (LinearLayout) itemView.findViewById(R.id.llFaqQA);
        }
        //</editor-fold>
    }

    public FaqAdapter(Context ctx, List<Conversation> conversations) {
        this.context = ctx;
        this.conversations = conversations;
    }

    //<editor-fold desc="Adapter Overrides">
    @Override
    public void onBindViewHolder(final FaqViewHolder holder, int position) {
        final Conversation conv = conversations.get(position);

        // A null entry binds nothing for that row.
        if (conv != null) {
            // bind Topic
            holder.argument.setText(conv.topic);
            holder.argument.setTypeface(null, Typeface.BOLD);

            // bind Q&A
            holder.qaContainer.removeAllViews();
            // questionAnswers must not be null for a non-null conversation, since it is iterated
            // directly.
            for(final QuestionAnswer qa : conv.questionAnswers) {
                if(!StringUtils.isBlank(qa.question)) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View v = inflater.inflate(R.layout.adapter_qa, holder.qaContainer, false);

                    TextView question = (TextView) v.findViewById(R.id.tvQaQuestion);
                    TextView answer = (TextView) v.findViewById(R.id.tvQaAnswer);

                    question.setText(qa.question);
                    // A blank answer shows the no_answer string in its place.
                    answer.setText(StringUtils.isBlank(qa.answer) ? context.getText(R.string.no_answer) : qa.answer);

                    final CDACollapsableLayout clLayout = (CDACollapsableLayout)v.findViewById(R.id.clFaqAnswer);
                    question.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_down, 0);
                    question.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // The arrow is chosen from the state before toggling: an expanded
                            // answer is about to close, so it gets the down arrow, and a collapsed
                            // one gets the up arrow.
                            if (((CDACollapsableLayout)clLayout).isExpanded()) {
                                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_down, 0);
                            }
                            else {
                                ((TextView) v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_arrow_up, 0);
                            }
                            clLayout.toggle();
                        }
                    });

                    // Each pair starts collapsed, matching the down arrow set above.
                    clLayout.collapse(null);
                    holder.qaContainer.addView(v);
                }
            }
        }
    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.adapter_faq, parent, false);
        return new FaqViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return conversations != null ? conversations.size() : 0;
    }
    //</editor-fold>
}
