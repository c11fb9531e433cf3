/*
 * Shows meetings for a date range as a month grid with a weekday header and a sticky-header list
 * of the same meetings, or an empty-state child fragment when none match. newInstance stores the
 * filter in the argument bundle, onCreate reads it back and looks up a host MeetingListFragment,
 * onCreateView finds the views, and onResume sets the click listener and reports
 * LOADENDED:CALENDAR to the activity. applyFilter stores a new filter, writes it back into the
 * arguments, loads and filters meetings, then posts label, binding and refresh work to handler.
 * The posted work uses the views found in onCreateView, and clicks forward the view tag to the
 * activity with the target code.
 */
package com.dornetix.cda.Fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.DataSource.CompanyDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Models.CalendarDay;
import com.dornetix.cda.Models.Company;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.adapters.CalendarAdapter;
import com.dornetix.cda.adapters.DayOfWeekAdapter;
import com.dornetix.cda.adapters.MeetingHomeAdapter;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CalendarMeetingFragment extends FilterableFragment  {
    private List<Meeting> meetings;
    private List<String> weekDayNames;
    private CalendarAdapter calendarAdapter;

    private TextView monthNameView;
    private TextView nextMonthView;
    private TextView previousMonthView;
    private GridView weekDaysGrid;
    private GridView calendarGrid;
    private StickyListHeadersListView dayMeetingsList;

    private EmptyStateFragment emptyFragment;

    private Date dateFrom;
    private Date dateTo;
    private List<String> categories;
    private boolean previewState = false;

    private MeetingListFragment hostFragment;

    private View.OnClickListener clickListener;
    private int target;
    private boolean offlineWarning;

    /**
     * Shared by the grid and the day list; enables the host's pull-to-refresh only while the first
     * visible item index is 0, that is, while the view is scrolled to its top. It dereferences
     * hostFragment, so onCreateView registers it only when a host was found.
     */
    AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView absListView, int i) {

        }

        @Override
        public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            hostFragment.setRefreshEnabled(i==0);
        }
    };

    /**
     * Any failure, such as a missing activity or one that is not a CdaBaseActivity, is logged and
     * swallowed.
     */
    private void notifyLoadEnded() {
        try {
            ((CdaBaseActivity) getActivity()).onStatus(this.target, "LOADENDED:CALENDAR");
        } catch (Exception e) {
            Log.e("CDALOG", "Error passing data to activity:" + e.getMessage());
        }
    }

    /**
     * Labels the current, next and previous month from dateFrom, upper-cased in
     * LocaleManager.locale; dateFrom must be non-null. The same Calendar is moved twice, so with
     * dateFrom in March the labels read March, then April, then February after the -2 step.
     */
    private void updateMonthLabels() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM yyyy", LocaleManager.locale);

        Calendar finalDay = Calendar.getInstance();
        finalDay.setTime(dateFrom);
        String toShow = sdf.format(finalDay.getTime());
        monthNameView.setText(toShow.toUpperCase());

        finalDay.add(Calendar.MONTH, 1);
        toShow = sdf.format(finalDay.getTime());
        nextMonthView.setText(toShow.toUpperCase());
        nextMonthView.setOnClickListener(clickListener);

        finalDay.add(Calendar.MONTH, -2);
        toShow = sdf.format(finalDay.getTime());
        previousMonthView.setText(toShow.toUpperCase());
        previousMonthView.setOnClickListener(clickListener);
    }

    /**
     * Runs from a handler post, so isAdded guards against a fragment that was detached in the
     * meantime. Rebuilds the weekday header and the month grid anchored at dateFrom, then either
     * shows the day list and removes the empty-state fragment, or hides the list and adds the
     * empty state.
     */
    private void bindMeetings(Company c) {
        if(this.isAdded()) {
            BaseAdapter dayOfWeek = new DayOfWeekAdapter(getActivity(), weekDayNames, ContextCompat.getColor(requireContext(), R.color.grey8),ContextCompat.getColor(requireContext(), R.color.transparent));
            dayOfWeek.notifyDataSetChanged();
            weekDaysGrid.setAdapter(dayOfWeek);

            // The same next meeting for the company is passed to both the grid adapter and the
            // list adapter.
            Meeting nextMeeting = MeetingDataSource.getNextMeeting(c);
            this.calendarAdapter = new CalendarAdapter(getActivity(), dateFrom, meetings, nextMeeting, clickListener);
            calendarAdapter.notifyDataSetChanged();
            calendarGrid.setAdapter(calendarAdapter);

            if (meetings != null && meetings.size() > 0) {
                if (dayMeetingsList != null) {
                    dayMeetingsList.setVisibility(View.VISIBLE);
                }

                // emptyFragment stays referenced after removal, so a later empty result reuses the
                // same instance.
                if (emptyFragment != null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.remove(emptyFragment);
                    ft.commit();
                }

                MeetingHomeAdapter meetingAdapter = new MeetingHomeAdapter(clickListener, getActivity(), meetings, nextMeeting,false);
                meetingAdapter.notifyDataSetChanged();
                dayMeetingsList.setAdapter(meetingAdapter);
            } else {
                if (dayMeetingsList != null) {
                    dayMeetingsList.setVisibility(View.GONE);
                }
                // Created once and reused; the tag lookup keeps repeated empty results from adding
                // a second copy.
                if (this.emptyFragment == null) {
                    this.emptyFragment = EmptyStateFragment.newInstance(getString(R.string.format_no_meetings_for_company), R.drawable.ic_meetings_big);
                }
                if(getFragmentManager().findFragmentByTag("emptyFragment")==null) {
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.meetingListCalendarEmptyFragment, emptyFragment, "emptyFragment");
                    ft.commit();
                }
            }
        }
    }

    public CalendarMeetingFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     *
     *
     * @return A new instance of fragment CalendarMeetingFragment.
     */
    public static CalendarMeetingFragment newInstance(int target, boolean previewState, String cpid, List<String> categories, long from, long to, boolean offlineWarning) {
        CalendarMeetingFragment fragment = new CalendarMeetingFragment();
        Bundle args = new Bundle();

        args.putInt("TARGET", target);
        args.putBoolean("PREVIEWSTATE", previewState);
        args.putString("CPID",cpid);
        // Categories travel as one ';'-joined string; onCreate splits it and keeps only the text
        // before the first '|' in each entry.
        args.putString("CATEGORIES",StringUtils.join(categories,";"));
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
        // Keeps only the part of each category before the first '|', so "12|Board" becomes "12";
        // this is the form compared against Meeting.catid below.
        this.categories = new ArrayList<>();
        for (String c : categories) {
            this.categories.add(c.split("\\|")[0]);
        }

        getArguments().putBoolean("PREVIEWSTATE", this.previewState);
        getArguments().putString("CATEGORIES",StringUtils.join(this.categories,";"));
        // from and to must be non-null here, since getTime is called on them.
        getArguments().putLong("DATEFROM",this.dateFrom.getTime());
        getArguments().putLong("DATETO",this.dateTo.getTime());

        handler.post(()->updateMonthLabels());

        // Rotates the weekday names one place left: with seven entries the header reads wD[1]
        // through wD[6], then wD[0], wrapped back by j -= wD.length.
        String[] wD = getResources().getStringArray(R.array.weekDaysNames);
        this.weekDayNames = new ArrayList<>();

        for (int i=0; i<wD.length; i++) {
            int j = (i+1);
            if (j>=wD.length) {
                j-=wD.length;
            }
            this.weekDayNames.add(wD[j]);
        }

        // Preview mode and full mode use different calendar queries over the same range and
        // company.
        List<Meeting> minMeetings =
                (this.previewState) ?
                        MeetingDataSource.getCalendarPreviewMeetingBetween(from, to, currentCompany) :
                        MeetingDataSource.getCalendarAllMeetingBetween(from, to, currentCompany);

        this.meetings = new ArrayList<>();
        for (Meeting m : minMeetings){
            // A meeting is kept when no company matched cpid, when its catid is among the selected
            // categories, or when ServerVersionChecker reports 4.5.4 as unsupported, which
            // bypasses category filtering.
            if (currentCompany==null||this.categories.contains(m.catid) || !ServerVersionChecker.isVersionSupported("4.5.4"))
                this.meetings.add(m);
        }
        // Binding is posted after meetings is rebuilt, so the posted task sees this call's list;
        // the refresh runnable is posted after it.
        handler.post(() -> {
            bindMeetings(currentCompany);
        });

        handler.post(getRefreshRunnable());
    }

    /**
     * Returns the grid's item at position as a CalendarDay, or null when the adapter is not yet
     * built, the item is not a CalendarDay, or the lookup otherwise fails.
     */
    public CalendarDay getCalendarDay(int position){
        try{
            return ((CalendarDay) calendarAdapter.getItem(position));
        } catch (Exception e) {
            Log.e("CDALOG","Error getting calendar day with multiple meetings:"+e.getMessage());
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        try {
            // Tags have the form ORIGIN:COMMAND; a tag without ':' makes tagSplit[1] throw, and a
            // null tag throws here, both landing in the outer catch that calls showMessage(null).
            String[] tagSplit = v.getTag().toString().split(":");

            String origin = tagSplit[0];
            String command = tagSplit[1];

            if(origin==null||command==null)
                return;

            switch (origin) {

            }
            // The full tag, not just its parts, is forwarded to the activity together with the
            // target code from the arguments.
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
        // Only a MeetingListFragment in the activity's container becomes hostFragment; otherwise
        // the scroll listeners are never registered.
        Fragment hf = getActivity().getSupportFragmentManager().findFragmentById(com.pspdfkit.R.id.container);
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

            // Bundle.getLong yields 0 for a missing key, so an absent date becomes new Date(0)
            // rather than null.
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
        View v = inflater.inflate(R.layout.fragment_meeting_list_calendar, container, false);
        this.monthNameView = (TextView) v.findViewById(R.id.tvMonthNameMLC);
        this.nextMonthView = (TextView) v.findViewById(R.id.tvNextMonthMLC);
        this.previousMonthView  = (TextView) v.findViewById(R.id.tvPrevMonthMLC);
        this.weekDaysGrid  = (GridView) v.findViewById(R.id.gvCalWeekDaysMLC);
        this.calendarGrid  = (GridView) v.findViewById(R.id.gvCalendarMLC);
        this.dayMeetingsList  = (StickyListHeadersListView) v.findViewById(R.id.lvMeetingsCalendarDayMLC);
        if(hostFragment!=null) {
            this.calendarGrid.setOnScrollListener(scrollListener);
            this.dayMeetingsList.setOnScrollListener(scrollListener);
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapters built in bindMeetings take clickListener as it is at that moment; it is
        // only assigned here.
        this.clickListener = this;
        notifyLoadEnded();
    }

    /**
     * Status messages sent to this fragment are ignored.
     */
    @Override
    public void onStatus(int code, String message) {

    }
}
