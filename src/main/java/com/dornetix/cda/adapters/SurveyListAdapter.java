/*
 * Lists surveys grouped under section headers, where each survey's getIDHeaderLabel string
 * resource decides its group. The constructor passes the list to Survey.sortSurveyList and counts
 * completed and to-complete entries once, so header counts reflect the list at construction.
 * Binding compares each row with its neighbours to show a header only at the start of a group and
 * a separator only between rows of the same group, so it relies on each group being adjacent after
 * sorting. Rows labelled label_survey_verify collapse entirely. Taps on a row body go to a
 * PublishSubject exposed as an Observable.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Survey;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;

import java.util.List;

public class SurveyListAdapter extends RecyclerView.Adapter<SurveyListAdapter.SurveyViewHolder> {

    /**
     * Receives each tapped survey; callers subscribe through getClickSubject.
     */
    private final io.reactivex.rxjava3.subjects.PublishSubject<Survey> clickSubject = io.reactivex.rxjava3.subjects.PublishSubject.create();

    private final List<Survey> surveys;

    private Context context;
    private LayoutInflater inflater;

    private int completedCount;
    private int toCompleteCount;

    public SurveyListAdapter(Context context, List<Survey> surveys){
        this.context = context;
        // The inflater exists only when a context is given, and onCreateViewHolder depends on it.
        if (context != null)
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.surveys = surveys;

        // Sorting must come before binding because header and separator choices compare
        // neighbouring rows.
        Survey.sortSurveyList(this.surveys);
        countSurveys();
    }

    /**
     * Counts only entries that have a CPID and a positive label id. Entries without a CPID are
     * bound as "no survey" rows and are not counted. For example, two completed surveys with CPIDs
     * plus one completed entry with a null CPID give completedCount 2.
     */
    private void countSurveys(){
        completedCount = 0;
        toCompleteCount = 0;

        if (surveys != null)
            for (Survey survey : surveys)
                if (survey.CPID != null && survey.getIDHeaderLabel() > 0) {
                    if (survey.getIDHeaderLabel() == R.string.label_survey_completed)
                        ++completedCount;
                    else if (survey.getIDHeaderLabel() == R.string.label_survey_to_complete)
                        ++toCompleteCount;
                }
    }

    /**
     * Maps a header label to its count, as text. Any other label yields "0".
     */
    private String counterText(int stringID){
        String text = "0";
        switch(stringID){
            case R.string.label_survey_completed:
                text = String.valueOf(completedCount);
                break;
            case R.string.label_survey_to_complete:
                text = String.valueOf(toCompleteCount);
                break;
        }
        return text;
    }

    /**
     * Returns the count computed at construction, not a live value.
     */
    public int getToCompleteCount() {return toCompleteCount;}

    @Override
    public int getItemCount() {
        return surveys != null ? surveys.size() : 0;
    }

    public io.reactivex.rxjava3.core.Observable<Survey> getClickSubject() {return clickSubject;}

    @Override
    public void onBindViewHolder(SurveyViewHolder holder, int position) {

        Survey survey = surveys.get(position);

        // Verify rows hide every part and return early, so they also get no click listener.
        if (survey.getIDHeaderLabel() == R.string.label_survey_verify){
            holder.headerContainer.setVisibility(View.GONE);
            holder.bodyContainer.setVisibility(View.GONE);
            holder.noSurveyContainer.setVisibility(View.GONE);
            holder.separator.setVisibility(View.GONE);
            return;
        }

        // Visibility is set in both directions because a recycled holder may carry the previous
        // row's state.
        holder.newsIcon.setVisibility(survey.isNewFeed ? View.VISIBLE : View.GONE);
        ViewUtils.setTint(holder.newsIcon, ThemeStorage.getErrorColor());

        holder.headerLabel.setText(context.getString(survey.getIDHeaderLabel()));
        // A survey without a CPID shows the empty-state container in place of the body.
        holder.bodyContainer.setVisibility(survey.CPID != null ? View.VISIBLE : View.GONE);
        holder.noSurveyContainer.setVisibility(survey.CPID != null ? View.GONE : View.VISIBLE);

            // Sets the same icon on the body and the empty-state view, since only one of them is
            // visible. Labels other than these two leave both icons as they were.
            if(survey.getIDHeaderLabel() == R.string.label_survey_completed) {
                holder.statusIcon.setImageDrawable(ImageUtils.getTintedDrawable(context, R.mipmap.ic_completed, ContextCompat.getColor(context, R.color.black)));
                holder.statusIcon.setContentDescription(context.getString(R.string.label_survey_completed));
                holder.noSurveyIcon.setImageDrawable(ImageUtils.getTintedDrawable(context, R.mipmap.ic_completed, ContextCompat.getColor(context, R.color.black)));
                holder.noSurveyIcon.setContentDescription(context.getString(R.string.label_survey_completed));
            } else if(survey.getIDHeaderLabel() == R.string.label_survey_to_complete) {
                holder.statusIcon.setImageDrawable(ImageUtils.getTintedDrawable(context, R.mipmap.ic_survey, ContextCompat.getColor(context, R.color.black)));
                holder.statusIcon.setContentDescription(context.getString(R.string.label_survey_to_complete));
                holder.noSurveyIcon.setImageDrawable(ImageUtils.getTintedDrawable(context, R.mipmap.ic_survey, ContextCompat.getColor(context, R.color.black)));
                holder.noSurveyIcon.setContentDescription(context.getString(R.string.label_survey_to_complete));
            }
            holder.surveyNameView.setText(survey.SurveyName == null ? "" : survey.SurveyName);
            holder.companyNameView.setVisibility(survey.CompanyName != null ? View.VISIBLE : View.GONE);
            holder.companyNameView.setText(survey.CompanyName == null ? "" : survey.CompanyName);
            holder.companyBackground.setBackgroundColor(ThemeStorage.getAccentColor());
            holder.versionView.setText(survey.SurveyVersionLabel != null ? survey.SurveyVersionLabel : "");
            holder.lastModifyDateView.setText(survey.getDueDateDateFormatted());
            holder.lastModifyTimeView.setText(survey.getDueDateTimeFormatted());

            // A header appears on the first row and wherever the label changes from the previous
            // row. For example, labels to-complete, to-complete, completed give headers at
            // positions 0 and 2.
            if (position == 0) {
                holder.headerContainer.setVisibility(View.VISIBLE);
                holder.headerContainer.setBackgroundColor(ThemeStorage.getAccentColor());
                holder.headerCounter.setText(counterText(survey.getIDHeaderLabel()));
                holder.headerCounter.setTextColor(ThemeStorage.getAccentColor());

            } else {
                Survey previousSurvey = surveys.get(position - 1);
                if (survey.getIDHeaderLabel() == previousSurvey.getIDHeaderLabel()) {
                    holder.headerContainer.setVisibility(View.GONE);
                } else {
                    holder.headerContainer.setVisibility(View.VISIBLE);
                    holder.headerContainer.setBackgroundColor(ThemeStorage.getAccentColor());
                    holder.headerCounter.setText(counterText(survey.getIDHeaderLabel()));
                    holder.headerCounter.setTextColor(ThemeStorage.getAccentColor());
                }
            }

            // The separator is hidden on the last row and before a group change. The first test
            // short-circuits, so position + 1 is read only when a next row exists. In the example
            // above, only row 0 shows a separator.
            if (position == getItemCount() - 1 || (survey.getIDHeaderLabel() != surveys.get(position + 1).getIDHeaderLabel())) {
                holder.separator.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }

        // The listener sits on the body, so rows whose body is GONE take no taps.
        holder.bodyContainer.setOnClickListener(view -> onSurveyClicked(survey, view));
    }

    @Override
    public SurveyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = inflater.inflate(R.layout.adapter_survey_list, parent, false);
        return new SurveyViewHolder(v);
    }

    /**
     * Holds the header, body, empty-state and separator views of the single row layout. Binding
     * decides which of them are visible.
     */
    class SurveyViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        View headerContainer;
        CDATextView headerLabel;
        CDATextView headerCounter;
        View bodyContainer;
        ImageView statusIcon;
        ImageView newsIcon;
        CDATextView surveyNameView;
        LinearLayout companyBackground;
        CDATextView companyNameView;
        CDATextView versionView;
        CDATextView lastModifyDateView;
        CDATextView lastModifyTimeView;
        View noSurveyContainer;
        ImageView noSurveyIcon;
        View separator;

        SurveyViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;

            headerContainer = itemView.findViewById(R.id.llHeaderContainerSurvey);
            headerLabel = itemView.findViewById(R.id.tvLabelHeaderSurvey);
            headerCounter = itemView.findViewById(R.id.tvCounterHeaderSurvey);
            bodyContainer = itemView.findViewById(R.id.llBodyContainerSurvey);
            statusIcon = itemView.findViewById(R.id.ivSurveyStatus);
            newsIcon = itemView.findViewById(R.id.ivSurveyNews);
            surveyNameView = itemView.findViewById(R.id.tvLabelSurveyName);
            companyBackground = itemView.findViewById(R.id.llCompanyBackground);
            companyNameView = itemView.findViewById(R.id.tvLabelSurveyCompanyName);
            versionView = itemView.findViewById(R.id.tvLabelSurveyVersion);
            lastModifyDateView = itemView.findViewById(R.id.tvLabelSurveyLastModifyDate);
            lastModifyTimeView = itemView.findViewById(R.id.tvLabelSurveyLastModifyTime);
            ImageView arrowView = itemView.findViewById(R.id.ivArrowRightSurvey);
            noSurveyContainer = itemView.findViewById(R.id.llNoSurvey);
            noSurveyIcon = itemView.findViewById(R.id.ivNoSurveyStatus);
            separator = itemView.findViewById(R.id.vSurveySeparator);
        }
    }

    private void onSurveyClicked(Survey survey, View view) {
        clickSubject.onNext(survey);
    }
}
