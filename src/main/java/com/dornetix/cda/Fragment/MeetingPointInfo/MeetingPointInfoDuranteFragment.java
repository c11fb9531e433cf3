/*
 * Fills a read-only detail page for one meeting point: its description, start time, a type badge,
 * tags, speakers and a block of advanced-data fields. The model comes from newInstance, or after
 * recreation from MeetingPointDataSource using the id saved under "MPID" and completed with
 * FillMeetingPoint. onCreateView writes every view in one pass. Tags and speakers appear only when
 * CapabilityDataSource grants the matching action, and speakers and their principals are loaded on
 * demand and stored back on the model. Blank text values show as "---", and blank notes hide their
 * text view.
 */
package com.dornetix.cda.Fragment.MeetingPointInfo;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.MeetingPoint2SpeakerDataSource;
import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.DataSource.PrincipalDataSource;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Models.MPDetailsData.AdvancedData;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Models.MeetingPoint2Speaker;
import com.dornetix.cda.Models.MeetingPointTag;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MeetingPointInfoDuranteFragment extends Fragment {
    /**
     * Set by newInstance, or rebuilt in onCreate on recreation. onCreateView and
     * onSaveInstanceState dereference it, so it must be set before either runs.
     */
    private MeetingPoint meetingPoint;

    /**
     * Any value that StringUtils.isBlank reports as blank, null included, becomes "---". Any other
     * value is returned unchanged, for example "A" stays "A".
     */
    private String valueOrDash(String value)
    {
        if (StringUtils.isBlank(value))
            value = "---";

        return value;
    }
    public MeetingPointInfoDuranteFragment() {
        // Required empty public constructor
    }

    /**
     * The model is held in a field rather than in the arguments, so after recreation it comes back
     * only through the "MPID" key written in onSaveInstanceState.
     */
    public static MeetingPointInfoDuranteFragment newInstance(MeetingPoint mp)
    {
        MeetingPointInfoDuranteFragment result = new MeetingPointInfoDuranteFragment();

        result.meetingPoint = mp;

        return result;
    }

    /**
     * Parses the fixed pattern yyyy-MM-dd'T'HH:mm:ss and keeps only hour and minute, so a value
     * whose time part is 14:05:30 is shown as 14:05. Blank input gives an empty string, not "---",
     * which leaves the time views empty.
     */
    private String formatTime(String dateWithTime)
    {
        if (StringUtils.isBlank(dateWithTime))
            return "";

        Date date = DateUtils.parseDateWithPattern(dateWithTime, "yyyy-MM-dd'T'HH:mm:ss");

        String result = DateUtils.formatDateTimeWithPattern(this.getActivity(), date, "HH:mm");

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on recreation; a first creation keeps the model that was handed to
        // newInstance.
        if (savedInstanceState != null) {
            String mpid = savedInstanceState.getString("MPID");
            meetingPoint = MeetingPointDataSource.getMeetingPointById(mpid);
            if (meetingPoint != null)
            {
                // FillMeetingPoint completes the looked-up model before onCreateView reads it. If
                // the id is no longer found, meetingPoint stays null.
                MeetingPointDataSource.FillMeetingPoint(meetingPoint);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_meeting_point_info_durante, container, false);

        TextView descr = result.findViewById(R.id.tvMPInfoDuranteMPDescr);
        descr.setText(meetingPoint.description);
        // The description text is set in every case; only its visibility depends on whether it is
        // blank.
        result.findViewById(R.id.tvMPInfoDuranteMPDescr).setVisibility((StringUtils.isBlank(meetingPoint.description))? View.GONE: View.VISIBLE);

        ImageView viewTimeIcon = result.findViewById(R.id.ivMPInfoDuranteTime);
        TextView viewTime = result.findViewById(R.id.tvMPInfoDuranteTime);

        // A null startTime hides both the icon and the text. Otherwise startTime is formatted
        // directly to HH:mm with LocaleManager.locale, unlike the string dates that go through
        // formatTime.
        if (meetingPoint.startTime == null) {
            viewTimeIcon.setVisibility(View.GONE);
            viewTime.setVisibility(View.GONE);
        } else {
            SimpleDateFormat df = new SimpleDateFormat("HH:mm", LocaleManager.locale);
            viewTimeIcon.setVisibility(View.VISIBLE);
            viewTime.setVisibility(View.VISIBLE);
            viewTime.setText(df.format(meetingPoint.startTime));
        }

        TextView viewType = result.findViewById(R.id.tvMPInfoDuranteType);

        // Status 0 takes precedence: a meeting point with status 0 gets the grey badge even when
        // its type is 1. Otherwise type 1 gets the gold badge, and every other combination hides
        // the badge.
        if (meetingPoint.status == 0) {
            viewType.setVisibility(View.VISIBLE);

            viewType.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.CDAGrey));
            viewType.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        } else if (meetingPoint.meetingPointType == 1) {
            viewType.setVisibility(View.VISIBLE);

            viewType.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.BGK_gold_meeting_point));
            viewType.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
        } else {
            viewType.setVisibility(View.GONE);
        }

        RelativeLayout mptagsLayout = result.findViewById(R.id.rlMPInfoDuranteTags);
        // The tag row needs the CanViewMeetingPointTags capability and a non-null, non-empty tag
        // list; failing any of the three hides it.
        if (CapabilityDataSource.canUserPerformAction("CanViewMeetingPointTags") && (meetingPoint.meetingPointTags != null) && !meetingPoint.meetingPointTags.isEmpty()) {
            List<String> tags = new ArrayList<>();
            for (MeetingPointTag tag : meetingPoint.meetingPointTags) {
                // Blank tag names are skipped. For example, names "A", "" and "B" show "A, B"; if
                // every name is blank, the row is hidden.
                if (!StringUtils.isBlank(tag.name)) {
                    tags.add(tag.name);
                }
            }

            mptagsLayout.setVisibility((tags.isEmpty()) ? View.GONE : View.VISIBLE);

            ((TextView) result.findViewById(R.id.tvMPInfoDuranteTags)).setText(TextUtils.join(", ", tags));
        } else {
            mptagsLayout.setVisibility(View.GONE);
        }

        RelativeLayout mpspeakersLayout = result.findViewById(R.id.rlMPInfoDuranteSpeakers);
        if (CapabilityDataSource.canUserPerformAction("CanViewSpeakers")) {
            // Speakers are fetched by meeting id and meeting point id only when the model has
            // none. The result is stored on the model, so later views reuse it without a new
            // lookup.
            if ((meetingPoint.speakers == null) || meetingPoint.speakers.isEmpty()) {
                meetingPoint.speakers = MeetingPoint2SpeakerDataSource.getMeetingPoint2SpeakersByMeetingIdAndMeetingPointId(meetingPoint.mid, meetingPoint.mpid);
            }

            if ((meetingPoint.speakers != null) && (!meetingPoint.speakers.isEmpty())) {
                List<String> speakers = new ArrayList<>();

                for (MeetingPoint2Speaker speaker : meetingPoint.speakers) {
                    // A speaker's principal is loaded by pid only when it is missing, and it is
                    // cached on the speaker object.
                    if (speaker.principal == null) {
                        speaker.principal = PrincipalDataSource.getPrincipalById(speaker.pid);
                    }

                    if (speaker.principal != null) {
                        // First and last name are joined by a space and trimmed, so an empty first
                        // name leaves only the last name, without a leading space.
                        String sname = (speaker.principal.firstName + " " + speaker.principal.lastName).trim();
                        if (!StringUtils.isBlank(sname)) {
                            speakers.add(sname);
                        }
                    }
                }

                // The row is hidden when no speaker yields a non-blank name, even though the
                // speaker list itself was non-empty.
                mpspeakersLayout.setVisibility((speakers.isEmpty()) ? View.GONE : View.VISIBLE);

                ((TextView) result.findViewById(R.id.tvMPInfoDuranteSpeakers)).setText(TextUtils.join(", ", speakers));
            } else {
                mpspeakersLayout.setVisibility(View.GONE);
            }
        } else {
            mpspeakersLayout.setVisibility(View.GONE);
        }

        // Both branches below set the same advanced-data views, so that every field ends up with a
        // defined value whether or not the data exists.
        AdvancedData ad = meetingPoint.getAdvancedData();

        // The advanced-data title is hidden before the branch and stays hidden in both cases.
        result.findViewById(R.id.tvMPInfoAdTitle).setVisibility(View.GONE);

        // With data present, free-text fields go through valueOrDash and date strings through
        // formatTime. Each switch is set from its flag, and its note view is shown only when the
        // note is non-blank.
        if (ad != null) {
            ((TextView) result.findViewById(R.id.tvMPInfoAdProponentFunction)).setText(valueOrDash(ad.proposingFunction));
            result.findViewById(R.id.tvMPInfoAdProponentFunctionDescr).setVisibility(StringUtils.isBlank(ad.proposingFunctionNote)?View.GONE:View.VISIBLE);
            ((TextView) result.findViewById(R.id.tvMPInfoAdProponentFunctionDescr)).setText(ad.proposingFunctionNote);

            ((TextView) result.findViewById(R.id.tvMPInfoAdInterventionType)).setText(valueOrDash(ad.interventionType));

            ((TextView) result.findViewById(R.id.tvMPInfoAdSrepCategory)).setText(valueOrDash(ad.sREPCategory));
            ((TextView) result.findViewById(R.id.tvMPInfoAdSrepSubCategory)).setText(valueOrDash(ad.sREPSubCategory));

            ((TextView) result.findViewById(R.id.tvMPInfoAdAreaSrep)).setText(valueOrDash(ad.areaSREP));
            ((TextView) result.findViewById(R.id.tvMPInfoAdPianification)).setText(valueOrDash(ad.pianification));

            ((TextView) result.findViewById(R.id.tvMPInfoAdReportTime)).setText(formatTime(ad.previousDate));
            ((TextView) result.findViewById(R.id.tvMPInfoAdReport)).setText(valueOrDash(ad.previousInfo));

            ((TextView) result.findViewById(R.id.tvMPInfoAdOpenPoints)).setText(valueOrDash(ad.previousOpenPoints));

            ((SwitchCompat) result.findViewById(R.id.sMPInfoAdArt136)).setChecked(ad.art136TUB);
            ((TextView)result.findViewById(R.id.tvMPInfoAdArt136)).setText(ad.art136TUBNote);
            // Each switch note follows the same order: the text is set first, then the view is
            // hidden when the note is blank.
            result.findViewById(R.id.tvMPInfoAdArt136).setVisibility(StringUtils.isBlank(ad.art136TUBNote)?View.GONE: View.VISIBLE);

            ((SwitchCompat) result.findViewById(R.id.sMPInfoAdPpccLinkedSubjects)).setChecked(ad.pPCC);
            ((TextView)result.findViewById(R.id.tvMPInfoAdPpccLinkedSubjects)).setText(ad.pPCCNote);
            result.findViewById(R.id.tvMPInfoAdPpccLinkedSubjects).setVisibility(StringUtils.isBlank(ad.pPCCNote)?View.GONE: View.VISIBLE);

            ((SwitchCompat) result.findViewById(R.id.sMPInfoAdGreaterProminance)).setChecked(ad.greaterProminence);
            ((TextView)result.findViewById(R.id.tvMPInfoAdGreaterProminance)).setText(ad.greaterProminenceNote);
            result.findViewById(R.id.tvMPInfoAdGreaterProminance).setVisibility(StringUtils.isBlank(ad.greaterProminenceNote)?View.GONE: View.VISIBLE);

            ((SwitchCompat) result.findViewById(R.id.sMPInfoAdOtherRilevances)).setChecked(ad.otherRelevances);
            ((TextView)result.findViewById(R.id.tvMPInfoAdOtherRilevances)).setText(ad.otherRelevancesNote);
            result.findViewById(R.id.tvMPInfoAdOtherRilevances).setVisibility(StringUtils.isBlank(ad.otherRelevancesNote)?View.GONE: View.VISIBLE);

            ((TextView)result.findViewById(R.id.tvMPInfoAdComplianceTime)).setText(formatTime(ad.complianceOpinionDate));
            ((TextView)result.findViewById(R.id.tvMPInfoAdComplianceDescr)).setText(valueOrDash(ad.complianceOpinion));

            ((TextView)result.findViewById(R.id.tvMPInfoAdConsistencyTime)).setText(formatTime(ad.consistencyOpinionDate));
            ((TextView)result.findViewById(R.id.tvMPInfoAdConsistencyDescr)).setText(valueOrDash(ad.consistencyOpinion));

            ((SwitchCompat)result.findViewById(R.id.sMPInfoAdControlFunctionsTime)).setChecked(ad.controlFunctionsOpinion);
            ((TextView)result.findViewById(R.id.tvMPInfoAdControlFunctionsDescr)).setText(valueOrDash(ad.controlFunctionsOpinionNote));
        } else {
            ((TextView) result.findViewById(R.id.tvMPInfoAdProponentFunction)).setText("---");
            // Without advanced data, text fields get "---", time fields get an empty string, every
            // switch is unchecked and every note view is hidden. This mirrors, field by field,
            // what the data branch would show for blank values.
            result.findViewById(R.id.tvMPInfoAdProponentFunctionDescr).setVisibility(View.GONE);

            ((TextView) result.findViewById(R.id.tvMPInfoAdInterventionType)).setText("---");

            ((TextView) result.findViewById(R.id.tvMPInfoAdSrepCategory)).setText("---");
            ((TextView) result.findViewById(R.id.tvMPInfoAdSrepSubCategory)).setText("---");

            ((TextView) result.findViewById(R.id.tvMPInfoAdAreaSrep)).setText("---");
            ((TextView) result.findViewById(R.id.tvMPInfoAdPianification)).setText("---");

            ((TextView) result.findViewById(R.id.tvMPInfoAdReportTime)).setText("");
            ((TextView) result.findViewById(R.id.tvMPInfoAdReport)).setText("---");

            ((TextView) result.findViewById(R.id.tvMPInfoAdOpenPoints)).setText("---");

            ((SwitchCompat) result.findViewById(R.id.sMPInfoAdArt136)).setChecked(false);
            result.findViewById(R.id.tvMPInfoAdArt136).setVisibility(View.GONE);

            ((SwitchCompat) result.findViewById(R.id.sMPInfoAdPpccLinkedSubjects)).setChecked(false);
            ((TextView)result.findViewById(R.id.tvMPInfoAdPpccLinkedSubjects)).setText("---");
            result.findViewById(R.id.tvMPInfoAdPpccLinkedSubjects).setVisibility(View.GONE);

            ((SwitchCompat) result.findViewById(R.id.sMPInfoAdGreaterProminance)).setChecked(false);
            ((TextView)result.findViewById(R.id.tvMPInfoAdGreaterProminance)).setText("---");
            result.findViewById(R.id.tvMPInfoAdGreaterProminance).setVisibility(View.GONE);

            ((SwitchCompat) result.findViewById(R.id.sMPInfoAdOtherRilevances)).setChecked(false);
            ((TextView)result.findViewById(R.id.tvMPInfoAdOtherRilevances)).setText("---");
            result.findViewById(R.id.tvMPInfoAdOtherRilevances).setVisibility(View.GONE);

            ((TextView)result.findViewById(R.id.tvMPInfoAdComplianceTime)).setText("");
            ((TextView)result.findViewById(R.id.tvMPInfoAdComplianceDescr)).setText("---");

            ((TextView)result.findViewById(R.id.tvMPInfoAdConsistencyTime)).setText("");
            ((TextView)result.findViewById(R.id.tvMPInfoAdConsistencyDescr)).setText("---");

            ((SwitchCompat) result.findViewById(R.id.sMPInfoAdControlFunctionsTime)).setChecked(false);
            ((TextView)result.findViewById(R.id.tvMPInfoAdControlFunctionsDescr)).setText("---");

        }

        return result;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads this key back to look up and refill the model after recreation.
        outState.putString("MPID", meetingPoint.mpid);
    }
}
