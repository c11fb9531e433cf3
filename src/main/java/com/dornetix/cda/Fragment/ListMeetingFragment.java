/*
 * Shows meetings for a date range as one sticky-header list inside a host MeetingListFragment,
 * which owns the empty state. newInstance stores the filter in the argument bundle, onCreate reads
 * it back and finds the host, onCreateView finds the list, and onResume sets the click listener
 * and reports LOADENDED:LISTLIST to the activity. applyFilter stores a new filter, writes it back
 * into the arguments, loads and filters meetings and then schedules showMeetings on handler.
 * Clicks forward the view tag to the activity with the target code.
 */
package com.dornetix.cda.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;

import com.pspdfkit.R;
import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.adapters.MeetingHomeAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ListMeetingFragment extends FilterableFragment {

    private List<Meeting> meetings;
    private Date dateFrom;
    private Date dateTo;
    private List<String> categories;
    private boolean previewState = false;
    private MeetingHomeAdapter meetingAdapter;

    private View.OnClickListener clickListener;
    private StickyListHeadersListView listView;
    private int target;
    private boolean offlineWarning;
    private MeetingListFragment hostFragment;

    /**
     * Failures to reach a CdaBaseActivity are logged and swallowed.
     */
    private void notifyLoadEnded() {
        try {
            ((CdaBaseActivity) getActivity()).onStatus(this.target, "LOADENDED:LISTLIST");
        } catch (Exception e) {
            Log.e("CDALOG", "Error passing data to activity:" + e.getMessage());
        }
    }

    /**
     * Requires meetings to be set by applyFilter. A non-empty list hides the host's empty state
     * and gets a fresh adapter; an empty one only asks the host to show its empty state.
     */
    private void showMeetings() {
        if (meetings.size()>0) {
            if (this.hostFragment != null) {
                hostFragment.showEmptyState(false);
            }
            // Falls back to the application context when the fragment is detached. The next
            // meeting comes from app.state.selectedMeeting rather than from MeetingDataSource.
            meetingAdapter = new MeetingHomeAdapter(clickListener, (getActivity() != null) ? getActivity() : app.getApplicationContext(), meetings, app.state.selectedMeeting);
            meetingAdapter.notifyDataSetChanged();
            listView.setAdapter(meetingAdapter);
            listView.setVisibility(View.VISIBLE);
        } else {
            if (this.hostFragment != null) {
                hostFragment.showEmptyState(true);
            }
        }
    }

    /**
     * Starts categories as an empty list so it is non-null before onCreate or applyFilter fill it.
     */
    public ListMeetingFragment() {
        categories = new ArrayList<>();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ListMeetingFragment.
     */
    public static ListMeetingFragment newInstance(int target, boolean previewState, String cpid, List<String> categories, long from, long to, boolean offlineWarning) {
        ListMeetingFragment fragment = new ListMeetingFragment();

        Bundle args = new Bundle();

        args.putInt("TARGET", target);
        args.putBoolean("PREVIEWSTATE", previewState);
        args.putString("CPID",cpid);
        args.putString("CATEGORIES", StringUtils.join(categories,";"));
        args.putLong("DATEFROM",from);
        args.putLong("DATETO",to);
        args.putBoolean("OFFLINEWARNING", offlineWarning);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void setLoading(boolean warn) {
        // Mirrored into the arguments so a recreated fragment reads the same flag in onCreate.
        this.offlineWarning = warn;
        getArguments().putBoolean("OFFLINEWARNING", offlineWarning);
    }

    @Override
    public void applyFilter(boolean previewState, String cpid, List<String> categories, Date from, Date to) {

        this.previewState = previewState;
        this.dateFrom = from;
        this.dateTo = to;

        Company currentCompany = CompanyDataSource.getCompanyById(cpid);
        // Keeps the text before the first '|', so "12|Board" becomes "12", the form matched
        // against Meeting.catid.
        this.categories = new ArrayList<>();
        for (String c : categories) {
            this.categories.add(c.split("\\|")[0]);
        }

        getArguments().putBoolean("PREVIEWSTATE", this.previewState);
        getArguments().putString("CATEGORIES",StringUtils.join(this.categories,";"));
        // from and to must be non-null here.
        getArguments().putLong("DATEFROM",this.dateFrom.getTime());
        getArguments().putLong("DATETO",this.dateTo.getTime());

        // Preview mode uses the general preview query; full mode uses the same timeline query as
        // TimelineMeetingFragment.
        List<Meeting> minMeetings =
                (this.previewState) ?
                        MeetingDataSource.getPreviewMeetingBetween(from, to, currentCompany) :
                        MeetingDataSource.getTimelineAllMeetingBetween(from, to, currentCompany);

        this.meetings = new ArrayList<>();
        for (Meeting m : minMeetings){
            // Kept when no company matched cpid, when catid is selected, or when
            // ServerVersionChecker reports 4.5.4 as unsupported, which skips category filtering.
            if (currentCompany==null||this.categories.contains(m.catid) || !ServerVersionChecker.isVersionSupported("4.5.4"))
                this.meetings.add(m);
        }

        // showMeetings reads the meetings field when it runs 10 ms later, so if applyFilter is
        // called twice within that window both runs show the second list.
        handler.postDelayed(()->{
            showMeetings();
        },10);
    }

    @Override
    public void onClick(final View v) {
        try {
            // Tags have the form ORIGIN:COMMAND; a null tag or one without ':' throws and ends in
            // showMessage(null).
            String[] tagSplit = v.getTag().toString().split(":");

            String origin = tagSplit[0];
            String command = tagSplit[1];

            if(origin==null||command==null)
                return;

            switch (origin) {

            }
            // The whole tag goes to the activity with the target from the arguments.
            try {
                ((CdaBaseActivity) getActivity()).onStatus(this.target, v.getTag().toString());
            } catch (Exception e) {
                Log.e("CDALOG", "Error passing data to activity:" + e.getMessage());
            }
        } catch (Exception e) {
            showMessage(null);
            Log.d("CDALOG","ERROR:" + e.getMessage());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // R in this file is com.pspdfkit.R, so the layout and view ids in onCreateView are
        // qualified with com.dornetix.cda3.R.
        Fragment hf = getActivity().getSupportFragmentManager().findFragmentById(R.id.container);
        // Only a MeetingListFragment becomes hostFragment; without one, showMeetings skips
        // empty-state calls and no scroll listener is set.
        if (hf instanceof MeetingListFragment)  {
            hostFragment = (MeetingListFragment) hf;
        }
        if (getArguments() != null) {
            this.offlineWarning = getArguments().getBoolean("OFFLINEWARNING");
            this.target = getArguments().getInt("TARGET");
            this.previewState = getArguments().getBoolean("PREVIEWSTATE");

            categories = new ArrayList<>();
            for (String c : StringUtils.split(getArguments().getString("CATEGORIES"),";")) {
                categories.add(c.split("\\|")[0]);
            }

            // Bundle.getLong gives 0 for a missing key, so an absent date becomes new Date(0).
            try {
                dateFrom = new Date(getArguments().getLong("DATEFROM"));
            } catch (Exception e) {
                dateFrom=null;
            }
            try {
                dateTo = new Date(getArguments().getLong("DATETO"));
            } catch (Exception e) {
                dateTo=null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v =  inflater.inflate(com.dornetix.cda3.R.layout.fragment_meetings_list_list, container, false);
        listView = (StickyListHeadersListView) v.findViewById(com.dornetix.cda3.R.id.lvMeetings);
        // The listener calls hostFragment, so it is only set when a host exists; it enables
        // refresh only while the first visible item is index 0.
        if(hostFragment!=null) {
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {

                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                    hostFragment.setRefreshEnabled(i==0);
                }
            });
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // showMeetings hands clickListener to the adapter as it is then; it is only assigned here.
        this.clickListener = this;
        notifyLoadEnded();
    }

    /**
     * Status messages are ignored.
     */
    @Override
    public void onStatus(int code, String message) {

    }
}
