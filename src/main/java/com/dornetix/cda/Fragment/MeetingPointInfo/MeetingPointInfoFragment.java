/*
 * Shows one meeting point's proposal details and follow-up details in a single inflated layout.
 * The MeetingPoint is handed in through newInstance. When the fragment is recreated, onCreate
 * reloads it from MeetingPointDataSource using the id that onSaveInstanceState stored under
 * "MPID". onCreateView hides both sections when no meeting point is available; otherwise it runs
 * bindProposalData and then bindFollowUpData. Each of those shows its container only when the
 * matching sub-object is non-null. Blank text becomes "---", and timestamp strings are cut down to
 * hour and minute.
 */
package com.dornetix.cda.Fragment.MeetingPointInfo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.Models.MPDetailsData.AdvancedData;
import com.dornetix.cda.Models.MPDetailsData.FollowUpData;
import com.dornetix.cda.Models.MPDetailsData.ProposalData;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.List;

public class MeetingPointInfoFragment extends Fragment {

    /**
     * Set either by newInstance or by onCreate on restore. Only its mpid is written to the saved
     * state, so the object itself does not survive recreation; null means there is nothing to
     * bind.
     */
    private MeetingPoint meetingPoint;

    /**
     * Placeholder for empty fields, for example "" becomes "---" and "abc" stays "abc". It is
     * often wrapped around formatTime and TextUtils.join, whose empty results end up here.
     */
    private String valueOrDashes(String v) {
        return StringUtils.isBlank(v) ? "---" : v;
    }

    /**
     * The meeting point is stored straight on the field, not in the fragment arguments, so a
     * restored instance relies on the id path in onCreate instead.
     */
    public static MeetingPointInfoFragment newInstance(MeetingPoint meetingPoint) {
        MeetingPointInfoFragment fragment = new MeetingPointInfoFragment();
        fragment.meetingPoint = meetingPoint;
        return fragment;
    }

    /**
     * Blank input gives "", which lets callers fall through to "---" or hide the row. Otherwise
     * the string is parsed with the fixed pattern yyyy-MM-dd'T'HH:mm:ss and only the time is kept,
     * so a value whose time part is 09:05:00 shows as "09:05" and its date is dropped. It needs
     * getActivity(), so it is only called while the fragment is attached, during onCreateView.
     */
    private String formatTime(String dateTime) {
        return StringUtils.isBlank(dateTime) ? "" : DateUtils.formatDateTimeWithPattern(getActivity(), DateUtils.parseDateWithPattern(dateTime, "yyyy-MM-dd\'T\'HH:mm:ss"), "HH:mm");
    }

    /**
     * Fills the follow-up section from getFollowUpData(); the whole container is hidden when that
     * is null.
     */
    private void bindFollowUpData(View view) {
        FollowUpData fud = meetingPoint.getFollowUpData();
        LinearLayout ll = view.findViewById(R.id.llMPInfoFudContainer);
        if (fud != null) {
            ll.setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.tvMPInfoFudSubject)).setText(fud.subject);
            // The description row is hidden when blank, but its text is still set on the next
            // line, so a blank value leaves the hidden view empty.
            view.findViewById(R.id.tvMPInfoFudDescr).setVisibility(StringUtils.isBlank(fud.descr) ? View.GONE : View.VISIBLE);
            ((TextView)view.findViewById(R.id.tvMPInfoFudDescr)).setText(fud.descr);

            // Unlike most fields, a blank status hides the view instead of showing "---".
            if (!StringUtils.isBlank(fud.status)) {
                view.findViewById(R.id.tvMPInfoFudStatus).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.tvMPInfoFudStatus)).setText(fud.status);
            } else {
                view.findViewById(R.id.tvMPInfoFudStatus).setVisibility(View.GONE);
            }

            ((TextView)view.findViewById(R.id.tvMPInfoFudExpireDate)).setText(valueOrDashes(formatTime(fud.expiryDate)));

            // Individual applicants come first, followed by group applicants, and a null list is
            // skipped. For example ["A"] and ["G1","G2"] give "A, G1, G2", while two null lists
            // join to "" and show "---".
            ArrayList<String> participations = new ArrayList<>();
            if (fud.principalApplicantList != null) participations.addAll(fud.principalApplicantList);
            if (fud.principalGroupApplicantList != null) participations.addAll(fud.principalGroupApplicantList);
            ((TextView)view.findViewById(R.id.tvMPInfoFudApplicants)).setText(valueOrDashes(TextUtils.join(", ", participations)));

            // Assignees are built the same way: individual assignees first, then group assignees,
            // with null lists skipped.
            ArrayList<String> assignees = new ArrayList<>();
            if (fud.principalAssigneeList != null) assignees.addAll(fud.principalAssigneeList);
            if (fud.principalGroupAssigneeList != null) assignees.addAll(fud.principalGroupAssigneeList);
            ((TextView)view.findViewById(R.id.tvMPInfoFudAssignee)).setText(valueOrDashes(TextUtils.join(", ", assignees)));

            ((TextView)view.findViewById(R.id.tvMPInfoFudAssigneeNotes)).setText(valueOrDashes(fud.assigneeNotes));
            ((TextView)view.findViewById(R.id.tvMPInfoFudTags)).setText(valueOrDashes(fud.tags != null ? TextUtils.join(", ", fud.tags) : ""));

            ((TextView)view.findViewById(R.id.tvMPInfoFudContributorFunction1)).setText(valueOrDashes(fud.contributorFunction1));
            ((TextView)view.findViewById(R.id.tvMPInfoFudContributorFunction2)).setText(valueOrDashes(fud.contributorFunction2));

            ((TextView)view.findViewById(R.id.tvMPInfoFudOriginMeeting)).setText(valueOrDashes(fud.meetingSubject));
            ((TextView)view.findViewById(R.id.tvMPInfoFudOriginMeetingDate)).setText(valueOrDashes(formatTime(fud.meetingDate)));
            ((TextView)view.findViewById(R.id.tvMPInfoFudOriginOdg)).setText(valueOrDashes(fud.creationMeetingPoint));

        } else {
            // With no follow-up data the whole follow-up block is collapsed, so none of the field
            // views above keep stale content visible.
            ll.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the proposal section and, nested inside it, the advanced section. The advanced block
     * is only reached when the proposal exists.
     */
    private void bindProposalData(View view) {
        ProposalData pd = meetingPoint.getProposalData();
        LinearLayout ll = view.findViewById(R.id.llMPInfoPdContainer);
        if (pd != null) {
            ll.setVisibility(View.VISIBLE);
            ((TextView)view.findViewById(R.id.tvMPInfoPdSubject)).setText(pd.subject);
            ((TextView)view.findViewById(R.id.tvMPInfoPdDescr)).setText(pd.descr);

            // formatTime is applied twice, once to test and once to display. A blank creationOn
            // yields "", which hides the row instead of showing "---".
            if (!StringUtils.isBlank(formatTime(pd.creationOn))) {
                view.findViewById(R.id.tvMPInfoPdCreationDate).setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.tvMPInfoPdCreationDate)).setText(formatTime(pd.creationOn));
            } else {
                view.findViewById(R.id.tvMPInfoPdCreationDate).setVisibility(View.GONE);
            }

            if (!StringUtils.isBlank(pd.status)) {
                view.findViewById(R.id.tvMPInfoPdStatus).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.tvMPInfoPdStatus)).setText(pd.status);
            } else {
                view.findViewById(R.id.tvMPInfoPdStatus).setVisibility(View.GONE);
            }

            // The whole note container is hidden, not only its text view, so whatever else it
            // holds disappears along with the empty note.
            if (!StringUtils.isBlank(pd.completationNote)) {
                view.findViewById(R.id.llMPInfoPdNote).setVisibility(View.VISIBLE);
                ((TextView) view.findViewById(R.id.tvMPInfoPdNote)).setText(pd.completationNote);
            } else {
                view.findViewById(R.id.llMPInfoPdNote).setVisibility(View.GONE);
            }

            // Tags and speakers are hidden for a null or empty list. The follow-up section instead
            // shows "---" for missing tags.
            RelativeLayout rlTags = view.findViewById(R.id.rlMPInfoPdTags);
            if (pd.tags != null && !pd.tags.isEmpty()) {
                rlTags.setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.tvMPInfoPdTags)).setText(TextUtils.join(", ", pd.tags));
            } else {
                rlTags.setVisibility(View.GONE);
            }

            RelativeLayout rlSpeakers = view.findViewById(R.id.rlMPInfoPdSpeakers);
            if (pd.speakers != null && !pd.speakers.isEmpty()) {
                rlSpeakers.setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.tvMPInfoPdSpeakers)).setText(TextUtils.join(", ", pd.speakers));
            } else {
                rlSpeakers.setVisibility(View.GONE);
            }

            // This container is toggled only while pd is non-null. When pd is null, hiding the
            // outer proposal container covers it.
            LinearLayout llAdvanced = view.findViewById(R.id.llMPInfoAdContainer);
            AdvancedData ad = pd.advancedData;
            if (ad != null) {
                llAdvanced.setVisibility(View.VISIBLE);
                ((TextView)view.findViewById(R.id.tvMPInfoAdProponentFunction)).setText(valueOrDashes(ad.proposingFunction));
                // The proposing-function note is hidden when blank and set to "" so the view stays
                // empty rather than showing a placeholder.
                view.findViewById(R.id.tvMPInfoAdProponentFunctionDescr).setVisibility(StringUtils.isBlank(ad.proposingFunctionNote) ? View.GONE : View.VISIBLE);
                ((TextView)view.findViewById(R.id.tvMPInfoAdProponentFunctionDescr)).setText(StringUtils.isBlank(ad.proposingFunctionNote) ? "" : ad.proposingFunctionNote);

                ((TextView)view.findViewById(R.id.tvMPInfoAdInterventionType)).setText(valueOrDashes(ad.interventionType));
                ((TextView)view.findViewById(R.id.tvMPInfoAdSrepCategory)).setText(valueOrDashes(ad.sREPCategory));
                ((TextView)view.findViewById(R.id.tvMPInfoAdSrepSubCategory)).setText(valueOrDashes(ad.sREPSubCategory));
                ((TextView)view.findViewById(R.id.tvMPInfoAdAreaSrep)).setText(valueOrDashes(ad.areaSREP));
                ((TextView)view.findViewById(R.id.tvMPInfoAdPianification)).setText(valueOrDashes(ad.pianification));

                ((TextView)view.findViewById(R.id.tvMPInfoAdReportTime)).setText(formatTime(ad.previousDate));
                ((TextView)view.findViewById(R.id.tvMPInfoAdReport)).setText(valueOrDashes(ad.previousInfo));
                ((TextView)view.findViewById(R.id.tvMPInfoAdOpenPoints)).setText(valueOrDashes(ad.previousOpenPoints));

                ((SwitchCompat)view.findViewById(R.id.sMPInfoAdArt136)).setChecked(ad.art136TUB);
                ((TextView)view.findViewById(R.id.tvMPInfoAdArt136)).setText(ad.art136TUBNote);
                // Each flag/note pair works the same way: the switch shows the boolean, and the
                // note is visible only when it is non-blank. The same pattern repeats for the next
                // three pairs.
                view.findViewById(R.id.tvMPInfoAdArt136).setVisibility(StringUtils.isBlank(ad.art136TUBNote) ? View.GONE : View.VISIBLE);

                ((SwitchCompat)view.findViewById(R.id.sMPInfoAdPpccLinkedSubjects)).setChecked(ad.pPCC);
                ((TextView)view.findViewById(R.id.tvMPInfoAdPpccLinkedSubjects)).setText(ad.pPCCNote);
                view.findViewById(R.id.tvMPInfoAdPpccLinkedSubjects).setVisibility(StringUtils.isBlank(ad.pPCCNote) ? View.GONE : View.VISIBLE);

                ((SwitchCompat)view.findViewById(R.id.sMPInfoAdGreaterProminance)).setChecked(ad.greaterProminence);
                ((TextView)view.findViewById(R.id.tvMPInfoAdGreaterProminance)).setText(ad.greaterProminenceNote);
                view.findViewById(R.id.tvMPInfoAdGreaterProminance).setVisibility(StringUtils.isBlank(ad.greaterProminenceNote) ? View.GONE : View.VISIBLE);

                ((SwitchCompat)view.findViewById(R.id.sMPInfoAdOtherRilevances)).setChecked(ad.otherRelevances);
                ((TextView)view.findViewById(R.id.tvMPInfoAdOtherRilevances)).setText(ad.otherRelevancesNote);
                view.findViewById(R.id.tvMPInfoAdOtherRilevances).setVisibility(StringUtils.isBlank(ad.otherRelevancesNote) ? View.GONE : View.VISIBLE);

                ((TextView)view.findViewById(R.id.tvMPInfoAdComplianceTime)).setText(formatTime(ad.complianceOpinionDate));
                ((TextView)view.findViewById(R.id.tvMPInfoAdComplianceDescr)).setText(valueOrDashes(ad.complianceOpinion));

                ((TextView)view.findViewById(R.id.tvMPInfoAdConsistencyTime)).setText(formatTime(ad.consistencyOpinionDate));
                ((TextView)view.findViewById(R.id.tvMPInfoAdConsistencyDescr)).setText(valueOrDashes(ad.consistencyOpinion));

                ((SwitchCompat)view.findViewById(R.id.sMPInfoAdControlFunctionsTime)).setChecked(ad.controlFunctionsOpinion);
                ((TextView)view.findViewById(R.id.tvMPInfoAdControlFunctionsDescr)).setText(valueOrDashes(ad.controlFunctionsOpinionNote));
            } else {
                // No advanced data means the nested block is collapsed while the rest of the
                // proposal stays visible.
                llAdvanced.setVisibility(View.GONE);
            }
        } else {
            // With no proposal data the proposal container is hidden, including the nested
            // advanced block inside it.
            ll.setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so a restored meetingPoint is ready by the time views are
        // bound.
        super.onCreate(savedInstanceState);

        // Only a recreated fragment has saved state. A fresh instance keeps the object set by
        // newInstance.
        if (savedInstanceState != null) {
            String mpid = savedInstanceState.getString("MPID");
            // Looks the meeting point up by the saved id. FillMeetingPoint is called only when the
            // lookup found one, and a failed lookup leaves the field null so onCreateView hides
            // both sections.
            meetingPoint = MeetingPointDataSource.getMeetingPointById(mpid);
            if (meetingPoint != null)
                MeetingPointDataSource.FillMeetingPoint(meetingPoint);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_meeting_point_info_pre, container, false);

        // Guards against having neither a newInstance object nor a restorable id. Both sections
        // are hidden and nothing is bound.
        if (meetingPoint == null) {
            view.findViewById(R.id.llMPInfoPdContainer).setVisibility(View.GONE);
            view.findViewById(R.id.llMPInfoFudContainer).setVisibility(View.GONE);
            return view;
        }

        // The two binders touch separate containers, so their order does not change the result.
        bindProposalData(view);
        bindFollowUpData(view);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the id is persisted, and onCreate uses it to rebuild the object. When meetingPoint
        // is null no key is written, so a later restore finds no id to look up.
        if (meetingPoint != null)
            outState.putString("MPID", meetingPoint.mpid);
    }

}
