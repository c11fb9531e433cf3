/*
 * Shows meetings for a date range as a vertical RecyclerView timeline inside a host
 * MeetingListFragment, which owns the empty state. newInstance stores the filter in the argument
 * bundle, onCreate reads it back and finds the host, onCreateView sets up the list and its scroll
 * handling, and onResume assigns the click and touch listeners and reports LOADENDED:TIMELINE.
 * applyFilter stores a new filter, writes it back into the arguments, loads and filters meetings,
 * then schedules showTimeline on the main-looper handler6. Touches on tagged child views decide
 * whether the list may intercept gestures, and clicks show a wait message before forwarding the
 * tag to the activity.
 */
package com.dornetix.cda.Fragment;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.adapters.TimelineAdapter;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimelineMeetingFragment extends FilterableFragment implements View.OnTouchListener  {
    private List<Meeting> meetings;

    private TimelineAdapter timelineAdapter;
    private Date dateFrom;
    private Date dateTo;
    private RecyclerView recyclerView;
    private List<String> categories;
    private LinearLayoutManager layoutManager;

    private boolean previewState = false;


    /**
     * Bound to the main looper, so showTimeline touches views on the UI thread whichever thread
     * called applyFilter.
     */
    private Handler handler6 = new Handler(Looper.getMainLooper());;

    private View.OnClickListener clickListener;
    /**
     * Assigned in onResume; onCreateView hands the RecyclerView whatever value it holds at that
     * point, and showTimeline passes the current value to TimelineAdapter.
     */
    private View.OnTouchListener touchListener;
    private int target;
    private boolean offlineWarning;
    private MeetingListFragment hostFragment;

    private void notifyLoadEnded () {
        try {
            ((CdaBaseActivity) getActivity()).onStatus(this.target, "LOADENDED:TIMELINE");
        } catch (Exception e) {
            Log.e("CDALOG", "Error passing data to activity:" + e.getMessage());
        }
    }

    /**
     * Ignores the scroll offsets and enables the host's refresh only while item 0 is fully
     * visible, as read from layoutManager.
     */
    private void onRecyclerScrolled(View scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        hostFragment.setRefreshEnabled(layoutManager.findFirstCompletelyVisibleItemPosition()==0);
    }

    /**
     * Requires meetings from applyFilter; a non-empty list gets a fresh adapter built with the
     * company's next meeting from MeetingDataSource.
     */
    private void showTimeline(Company c) {
        if (meetings.size()>0) {
            // Falls back to the application context when detached. The empty case hides the list
            // and notifies the host, if there is one.
            timelineAdapter = new TimelineAdapter((getActivity() != null) ? getActivity() : app.getApplicationContext(), meetings, MeetingDataSource.getNextMeeting(c), clickListener, touchListener);
            timelineAdapter.notifyDataSetChanged();
            recyclerView.setAdapter(timelineAdapter);
            recyclerView.setVisibility(View.VISIBLE);
            if (hostFragment!=null) {
                hostFragment.showEmptyState(false);
            }
        } else {
            recyclerView.setVisibility(View.GONE);
            if (hostFragment!=null) {
                hostFragment.showEmptyState(true);
            }
        }
    }

    /**
     * Starts categories empty so it is non-null before onCreate or applyFilter set it.
     */
    public TimelineMeetingFragment() {
        categories = new ArrayList<>();
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     *
     * @return A new instance of fragment TimelineMeetingFragment.
     */
    public static TimelineMeetingFragment newInstance(int target, boolean previewState, String cpid, List<String> categories, long from, long to, boolean offlineWarning) {
        TimelineMeetingFragment fragment = new TimelineMeetingFragment();
        Bundle args = new Bundle();

        args.putInt("TARGET", target);
        args.putBoolean("PREVIEWSTATE", previewState);
        args.putString("CPID",cpid);
        args.putString("CATEGORIES",StringUtils.join(categories,";"));
        args.putLong("DATEFROM",from);
        args.putLong("DATETO",to);
        args.putBoolean("OFFLINEWARNING", offlineWarning);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setLoading(boolean warn) {
        // Mirrored into the arguments, where onCreate reads it after recreation.
        this.offlineWarning = warn;
        getArguments().putBoolean("OFFLINEWARNING", offlineWarning);
    }

    @Override
    public void applyFilter(boolean previewState, String cpid, List<String> categories, Date from, Date to) {

        this.previewState = previewState;
        this.dateFrom = from;
        this.dateTo = to;

        Company currentCompany = CompanyDataSource.getCompanyById(cpid);
        // Keeps the text before the first '|', so "7|Audit" becomes "7", matched against
        // Meeting.catid below.
        this.categories = new ArrayList<>();
        for (String c : categories) {
            this.categories.add(c.split("\\|")[0]);
        }

        getArguments().putBoolean("PREVIEWSTATE", this.previewState);
        getArguments().putString("CATEGORIES",StringUtils.join(this.categories,";"));
        getArguments().putLong("DATEFROM",this.dateFrom.getTime());
        // from and to must be non-null, as getTime is called on both.
        getArguments().putLong("DATETO",this.dateTo.getTime());

        List<Meeting> minMeetings =
            (this.previewState) ?
            MeetingDataSource.getTimelinePreviewMeetingBetween(from, to, currentCompany) :
            MeetingDataSource.getTimelineAllMeetingBetween(from, to, currentCompany);

        this.meetings = new ArrayList<>();
        for (Meeting m : minMeetings) {
            // Kept when no company matched cpid, when catid is selected, or when
            // ServerVersionChecker reports 4.5.4 as unsupported, skipping category filtering.
            if (currentCompany == null || this.categories.contains(m.catid) || !ServerVersionChecker.isVersionSupported("4.5.4"))
                this.meetings.add(m);
        }

        // showTimeline reads meetings 10 ms later, so a quicker second applyFilter makes both runs
        // show the newer list, though each run uses its own captured currentCompany.
        handler6.postDelayed(()->{
            showTimeline(currentCompany);
        },10);
    }

    @Override
    public void onClick(View v) {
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
            try {
                // A wait message is posted before the tag is forwarded with the target code; both
                // sit in the inner try, so a failure here is only logged.
                handler.post(getProgressRunnable(getString(R.string.message_wait_a_sec)));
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
        Fragment hf = getActivity().getSupportFragmentManager().findFragmentById(com.pspdfkit.R.id.container);
        if (hf instanceof MeetingListFragment)  {
            hostFragment = (MeetingListFragment) hf;
        }
        // Unlike the calendar and list fragments, dates are not restored here; dateFrom and dateTo
        // are set only by applyFilter.
        if (getArguments() != null) {
            this.offlineWarning = getArguments().getBoolean("OFFLINEWARNING");
            this.target = getArguments().getInt("TARGET");
            this.previewState = getArguments().getBoolean("PREVIEWSTATE");

            categories = new ArrayList<>();
            for (String c : StringUtils.split(getArguments().getString("CATEGORIES"),";")) {
                categories.add(c.split("\\|")[0]);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_meeting_list_timeline, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.lvMeetings);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setOnTouchListener(touchListener);
        // View.setOnScrollChangeListener exists from API 23; older devices use RecyclerView's own
        // scroll callback with the same top-item check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            recyclerView.setOnScrollChangeListener((scrollView, i, i1, i2, i3) -> {

                onRecyclerScrolled(scrollView, i, i1, i2, i3);
            });
        } else {
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    hostFragment.setRefreshEnabled(layoutManager.findFirstCompletelyVisibleItemPosition()==0);
                }
            });
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        this.clickListener = this;
        this.touchListener = this;
        notifyLoadEnded();
    }

    @Override
    public void onStatus(int code, String message) {

    }

    /**
     * Reads the prefix before ':' of the touched view's tag: PARENT lets the RecyclerView
     * intercept gestures again, while SVDETAIL stops it and its parents from intercepting, so the
     * inner view keeps the gesture. Returning false leaves the event to the view's normal
     * handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        String tag = v.getTag().toString();
        try {
            if (!tag.isEmpty()) {
                switch (tag.split(":")[0]) {
                    case "PARENT":
                        recyclerView.requestDisallowInterceptTouchEvent(false);
                        break;
                    case "SVDETAIL":
                        recyclerView.requestDisallowInterceptTouchEvent(true);
                        break;
                }
            }
        } catch (Exception e) {
            Log.e("CDALOG", "Error managing touch listeners " + e.getMessage());
        }
        return false;
    }
}
