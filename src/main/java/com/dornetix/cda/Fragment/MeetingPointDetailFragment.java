/*
 * Shows the detail of one meeting point: a title bar coloured by the point's state and a list of
 * its items. Tapping an item asks the host activity to load that item's document. The points
 * arrive through newInstance into a static field, and onCreateView reads them to build the title
 * and the adapter. The back label pops this fragment and tells the fragment tagged
 * "SmallMeetingFragment" to show its lists again. The host activity must implement StatusListener
 * for item clicks to work.
 */
package com.dornetix.cda.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Models.SubItemExpandable;
import com.dornetix.cda.adapters.MeetingItemsAdapter;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

import java.util.List;

public class MeetingPointDetailFragment extends BaseFragment
{

    private RecyclerView recyclerView;

    private MeetingItemsAdapter adapter;
    private MeetingSmallFragment meetingListFragment;
    /**
     * Static, so every instance shares it, and each newInstance call replaces the list that
     * existing instances read. onCreateView reads element 0, so the list must hold at least one
     * point.
     */
    private static List<MeetingPoint> meetingPoints;

    public MeetingPointDetailFragment()
    {
        // Required empty public constructor
    }

    public static MeetingPointDetailFragment newInstance(List<MeetingPoint> meetingPoints)
    {
        MeetingPointDetailFragment fragment = new MeetingPointDetailFragment();
        MeetingPointDetailFragment.meetingPoints = meetingPoints;
        return fragment;
    }

    private void setupRecyclerView(RecyclerView recyclerView)
    {
        // No adapter is set when there is no current attachment, because the adapter needs its
        // atid; the list then stays empty.
        if (recyclerView != null && app.state.currentAttachment != null)
        {

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setHasFixedSize(false);

            // An empty list also leaves the view without an adapter; adapter then stays null and
            // onResume skips scrolling.
            if (meetingPoints.size() > 0)
            {
                adapter = MeetingItemsAdapter.createForMeetingPoints(getActivity(), meetingPoints, app.state.currentAttachment.atid);
                // Each item click emitted by the adapter is forwarded to onItemClicked.
                adapter.getItemClicks().subscribe(item -> onItemClicked(item));
                recyclerView.setAdapter(adapter);
            }
        }
    }

    private void onItemClicked(SubItemExpandable item) throws Throwable
    {
        // The cast throws if the host activity does not implement StatusListener.
        StatusListener listener = (StatusListener) getActivity();
        // For an item whose _id is 12, the host receives status 1 with LOADNEWDOC:12.
        String callId = String.format("LOADNEWDOC:%s", item._id);

        listener.onStatus(1, callId);
    }

    private void onBackClicked(View view)
    {
        // The pop is only queued, so showLists runs while this fragment is still attached.
        // meetingListFragment is null if onCreate found no fragment with that tag.
        getFragmentManager().popBackStack();

        meetingListFragment.showLists();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        app = (App) getActivity().getApplication();

        // Looked up once here; onBackClicked relies on this reference.
        meetingListFragment = (MeetingSmallFragment) getFragmentManager().findFragmentByTag("SmallMeetingFragment");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_detail_small_meeting_points, container, false);

        view.findViewById(R.id.bgMeetingTitleBar).setBackgroundColor(ThemeStorage.getAccentColor());
        ((TextView) view.findViewById(R.id.tvSingleMeetingPointTitle)).setText(meetingPoints.get(0).title.isEmpty() ? meetingPoints.get(0).pointIndex : meetingPoints.get(0).title);

        LinearLayout meetingPointTitleBar = view.findViewById(R.id.bgMeetingTitleBar);
        // A status of 0 takes precedence over the type. Such a point is gray whatever its type,
        // type 1 is gold, and anything else gets the primary colour. This replaces the accent
        // colour set just above.
        if (meetingPoints.get(0).status == 0)
            meetingPointTitleBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.BGK_gray_meeting_point));
        else if (meetingPoints.get(0).meetingPointType == 1)
            meetingPointTitleBar.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.BGK_gold_meeting_point));
        else
            meetingPointTitleBar.setBackgroundColor(ThemeStorage.getPrimaryColor());


        TextView backToIndexLabel = view.findViewById(R.id.tvBackToIndexLabel);
        backToIndexLabel.setBackgroundColor(ThemeStorage.getAccentColor());
        backToIndexLabel.setOnClickListener(view1 -> onBackClicked(view1));

        recyclerView = (RecyclerView) view.findViewById(R.id.rvListDetailSmallMainMeetingPoints);
        setupRecyclerView(recyclerView);

        return view;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStatus(int status, String msg)
    {

    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (adapter != null)
        {
            // Scrolls back to the highlighted item each time the fragment returns to the
            // foreground.
            adapter.scrollToHighlight();
        }
    }
}
