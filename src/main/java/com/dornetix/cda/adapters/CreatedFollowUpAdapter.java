/*
 * Shows a read-only list of created follow-ups, one inflated row per CreatedFollowUpData, with no
 * click handling. onBindViewHolder copies each field into the cached TextViews and hides optional
 * parts such as the description, the meeting subject and the status when they are blank. Missing
 * values fall back to "---" through orDash, and timestamps pass through formatTime, which keeps
 * only the hour and minute. The applicant and assignee cells each merge an individual list and a
 * group list into one comma-separated string.
 */
package com.dornetix.cda.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Models.MPDetailsData.CreatedFollowUpData;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.List;

public class CreatedFollowUpAdapter extends RecyclerView.Adapter<CreatedFollowUpAdapter.FollowUpViewHolder>{

    private List<CreatedFollowUpData> followUps;
    private Context context;

    /**
     * Caches every child view of the row at construction, so each bind only sets text and
     * visibility.
     */
    class FollowUpViewHolder extends RecyclerView.ViewHolder {

        private TextView subject;

        private TextView description;

        // discussion/meeting
        private TextView discussionLabel;

        private TextView meetingSubject;

        // status
        private TextView status;

        // applicants
        private TextView applicants;

        // assignee
        private TextView assignee;

        // tags
        private TextView tags;

        // expire date
        private TextView expireDate;

        // contributor functions
        private TextView contributorFunction1;
        private TextView contributorFunction2;

        private View separator;

        FollowUpViewHolder(View itemView) {
            super(itemView);

            subject = (TextView)itemView.findViewById(R.id.tvMPInfoCfudSubject);
            description = (TextView)itemView.findViewById(R.id.tvMPInfoCfudDescr);
            discussionLabel = (TextView)itemView.findViewById(R.id.tvMPInfoCfudDiscussionMeetingLabel);
            meetingSubject = (TextView)itemView.findViewById(R.id.tvMPInfoCfudMeetingSubject);
            status = (TextView)itemView.findViewById(R.id.tvMPInfoCfudStatus);
            applicants = (TextView)itemView.findViewById(R.id.tvMPInfoCfudApplicants);
            assignee = (TextView)itemView.findViewById(R.id.tvMPInfoCfudAssignee);
            tags = (TextView)itemView.findViewById(R.id.tvMPInfoCfudTags);
            expireDate = (TextView)itemView.findViewById(R.id.tvMPInfoCfudExpireDate);
            contributorFunction1 = (TextView)itemView.findViewById(R.id.tvMPInfoCfudContributorFunction1);
            contributorFunction2 = (TextView)itemView.findViewById(R.id.tvMPInfoCfudContributorFunction2);
            separator = (View)itemView.findViewById(R.id.vMPInfoCfudSeparator);
        }
    }

    public CreatedFollowUpAdapter(Context context, List<CreatedFollowUpData> customFieldList) {
        this.context = context;
        this.followUps = customFieldList;
    }

    // helper methods

    private String orDash(String value) {
        // Substitutes "---" for any value StringUtils.isBlank flags, so an empty cell shows a
        // placeholder rather than nothing.
        return StringUtils.isBlank(value) ? "---" : value;
    }

    private String formatTime(String date) {
        // Parses the input with the pattern yyyy-MM-dd'T'HH:mm:ss and formats it again as HH:mm,
        // so a value whose time part is 14:05:30 becomes "14:05"; blank input returns an empty
        // string, which orDash then turns into "---".
        return StringUtils.isBlank(date) ? "" : DateUtils.formatDateTimeWithPattern(context, DateUtils.parseDateWithPattern(date, "yyyy-MM-dd'T'HH:mm:ss"), "HH:mm");
    }

    @Override
    public void onBindViewHolder(FollowUpViewHolder holder, final int position) {
        // Each visibility below is set both ways because holders are recycled; the separator is
        // hidden only on the last row, e.g. with 3 follow-ups at position 2, since 2 + 1 equals
        // the size.
        final CreatedFollowUpData followUp = followUps.get(position);

        // separator
        holder.separator.setVisibility(position + 1 == followUps.size() ? View.GONE : View.VISIBLE);

        // subject
        holder.subject.setText(followUp.subject);

        // description
        holder.description.setVisibility(StringUtils.isBlank(followUp.descr) ? View.GONE : View.VISIBLE);
        holder.description.setText(followUp.descr);

        // discussion/meeting
        holder.discussionLabel.setVisibility(StringUtils.isBlank(followUp.meetingSubject) ? View.GONE : View.VISIBLE);

        // meeting subject
        holder.meetingSubject.setVisibility(StringUtils.isBlank(followUp.meetingSubject) ? View.GONE : View.VISIBLE);
        holder.meetingSubject.setText(String.format("(%s) %s", formatTime(""), followUp.meetingSubject));

        // status
        if (!StringUtils.isBlank(followUp.status)) {
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setText(followUp.status);
        }
        else {
            holder.status.setVisibility(View.GONE);
        }

        // expiry date
        holder.expireDate.setText(orDash(formatTime(followUp.expiryDate)));

        // applicant list
        List<String> applicants = new ArrayList<>();

        // Individual applicants come first, then group applicants; a null list adds nothing, and
        // when both add nothing the joined string is empty and orDash shows "---".
        if (followUp.principalApplicantList != null)
            applicants.addAll(followUp.principalApplicantList);

        if (followUp.principalGroupApplicantList != null)
            applicants.addAll(followUp.principalGroupApplicantList);

        // For example, individual ["A", "B"] and group ["G"] join to "A, B, G".
        holder.applicants.setText(orDash(TextUtils.join(", ", applicants)));

        // assignee list
        List<String> assignees = new ArrayList<>();

        // Built the same way as the applicants: individual assignees first, then groups, with null
        // lists skipped.
        if (followUp.principalAssigneeList != null)
            assignees.addAll(followUp.principalAssigneeList);

        if (followUp.principalGroupAssigneeList != null)
            assignees.addAll(followUp.principalGroupAssigneeList);

        holder.assignee.setText(orDash(TextUtils.join(", ", assignees)));

        // tags
        holder.tags.setText(orDash(followUp.tags != null ? TextUtils.join(", ", followUp.tags) : ""));

        // contributor functions
        holder.contributorFunction1.setText(orDash(followUp.contributorFunction1));
        holder.contributorFunction2.setText(orDash(followUp.contributorFunction2));
    }

    @Override
    public FollowUpViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching so that RecyclerView can add it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_meeting_point_info_created_follow_up_data, parent, false);
        return new FollowUpViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows.
        return followUps != null ? followUps.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
