/*
 * Shows one meeting point in a dialog with a header and a tabbed body. onCreate loads the point
 * from the id in the arguments and runs FillMeetingPoint on it before any view reads it.
 * onCreateView builds the header with the title, accent colour, print icon and close link.
 * onViewCreated embeds a TabbedFragment and fills its tabs according to which data the point
 * carries. The close link dismisses the dialog; the print icon asks the current
 * SingleMeetingFragment for a report.
 */
package com.dornetix.cda.Dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.Fragment.SingleMeetingFragment;
import com.dornetix.cda.Fragment.TabbedFragment;
import com.dornetix.cda.Fragment.MeetingPointInfo.MeetingPointInfoDuranteFragment;
import com.dornetix.cda.Fragment.MeetingPointInfo.MeetingPointInfoPostFragment;
import com.dornetix.cda.Fragment.MeetingPointInfo.MeetingPointInfoFragment;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

import java.util.LinkedHashMap;

public class MeetingPointInfoDialog extends DialogFragment implements View.OnClickListener {
    private MeetingPoint meetingPoint;

    /**
     * Created only once, so later calls to setupBodyFragment refill the existing tabs instead of
     * adding another child fragment.
     */
    private TabbedFragment bodyFragment;

    /**
     * Setup the Visualizaion for a selected meetingpoint
     *
     */
    private void setupBodyFragment(){
        if(bodyFragment ==null){
            bodyFragment = new TabbedFragment();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.flMeetingPointInfoBody, bodyFragment);
            transaction.commit();
        }

        populateTabs();

    }

    private void populateTabs(){
        // LinkedHashMap keeps insertion order, so tabs appear as Origin, Agenda point and then
        // Follow-up, whichever are present.
        LinkedHashMap<String, Fragment> tabs = new LinkedHashMap<>();
        // Index of the page to open: 0 without an Origin tab and 1 with it, so the Agenda point
        // tab opens in both cases.
        int lastTab = 0;
        // Origin is added when the user has the capability for the current meeting's company and
        // proposal data exists, or whenever follow-up data exists, regardless of the capability.
        if((CapabilityDataSource.canUserPerformAction("CanViewMeetingPointExtraInfoOrigin",App.getInstance().state.currentMeeting.cpid)
            && !StringUtils.isBlank(meetingPoint.getProposalDataRaw()))
            || !StringUtils.isBlank(meetingPoint.getFollowUpDataRaw()))
        {
            tabs.put(getString(R.string.origin), MeetingPointInfoFragment.newInstance(meetingPoint));
            lastTab++;
        }
        tabs.put(getString(R.string.agenda_point), MeetingPointInfoDuranteFragment.newInstance(meetingPoint));
        // The blank check short-circuits, so the parsed list is only read when raw
        // created-follow-up data is present; the tab also needs that list to be non-empty.
        if (!StringUtils.isBlank(meetingPoint.getCreatedFollowUpDataRaw()) && !meetingPoint.getCreatedFollowUpData().isEmpty()) {
            tabs.put(getString(R.string.follow_up), MeetingPointInfoPostFragment.newInstance(meetingPoint));
        }

        bodyFragment.setTabFragments(tabs);
        bodyFragment.setCurrentPage(lastTab);
    }

    public static MeetingPointInfoDialog newInstance(String mpid) {
        MeetingPointInfoDialog fragment = new MeetingPointInfoDialog();
        Bundle args = new Bundle();
        args.putString("MP", mpid);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The print branch casts the current fragment to SingleMeetingFragment and passes it
            // this point's mpid.
            case R.id.tvMeetingPointInfoClose:
                dismiss();
                break;
            case R.id.ivHeaderMeetingPointInfoPrintReport:
                ((SingleMeetingFragment)((MainActivity) App.getInstance().getCurrentActivity()).getCurrentFragment()).requestReport(meetingPoint.mpid);
                break;
        }
    }

    @Override
    public void onCreate(@Nullable  Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            //fetch the meetingpoint
            meetingPoint = MeetingPointDataSource.getMeetingPointById(args.getString("MP"));
            MeetingPointDataSource.FillMeetingPoint(meetingPoint);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_meeting_point_info, container, false);

        /** Turning off the title of the dialog. */
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The back key can close the dialog.
        getDialog().setCancelable(true);

        TextView tvTitle = view.findViewById(R.id.tvHeaderMeetingPointInfo);
        tvTitle.setText(meetingPoint.title);

        View viewHeader = view.findViewById(R.id.rlHeaderMeetingPointInfo);
        viewHeader.setBackgroundColor(ThemeStorage.getAccentColor());

        ImageView ivPrintReport = view.findViewById(R.id.ivHeaderMeetingPointInfoPrintReport);
        ivPrintReport.setOnClickListener(this);
        // GONE rather than INVISIBLE, so the icon takes no header space when the server version
        // check fails.
        ivPrintReport.setVisibility((!ServerVersionChecker.isVersionSupported("4.9.9"))?View.GONE:View.VISIBLE);

        view.findViewById(R.id.tvMeetingPointInfoClose).setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Runs here because the transaction targets flMeetingPointInfoBody, which exists only once
        // the layout is inflated.
        setupBodyFragment();
    }

}
