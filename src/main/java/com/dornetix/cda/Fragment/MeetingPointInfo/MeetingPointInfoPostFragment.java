/*
 * Lists the follow-ups created for one meeting point in a RecyclerView. The model comes from
 * newInstance or, after recreation, is looked up by the id saved under "MPID" and completed
 * through MeetingPointDataSource. onCreateView returns the bare layout when no meeting point is
 * available; otherwise it binds a CreatedFollowUpAdapter over getCreatedFollowUpData.
 */
package com.dornetix.cda.Fragment.MeetingPointInfo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.Models.MPDetailsData.CreatedFollowUpData;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.adapters.CreatedFollowUpAdapter;
import com.dornetix.cda3.R;

import java.util.List;

public class MeetingPointInfoPostFragment extends Fragment {
    /**
     * Set by newInstance, or rebuilt from the saved "MPID" key in onCreate; it can be null when
     * that lookup finds nothing.
     */
    private MeetingPoint meetingPoint;
    public MeetingPointInfoPostFragment() {
        // Required empty public constructor
    }

    public static MeetingPointInfoPostFragment newInstance(MeetingPoint mp)
    {
        MeetingPointInfoPostFragment result = new MeetingPointInfoPostFragment();

        result.meetingPoint = mp;

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs only on recreation; a first creation keeps the model passed to newInstance.
        if (savedInstanceState != null) {
            String mpid = savedInstanceState.getString("MPID");
            meetingPoint = MeetingPointDataSource.getMeetingPointById(mpid);
            if (meetingPoint != null)
            {
                MeetingPointDataSource.FillMeetingPoint(meetingPoint);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_meeting_point_info_post, container, false);

        // A null model, for example when the lookup in onCreate returned null, leaves the list
        // with no layout manager and no adapter.
        if (meetingPoint == null) {
            return result;
        }

        List <CreatedFollowUpData> followup = meetingPoint.getCreatedFollowUpData();

        RecyclerView attivitaList = result.findViewById(R.id.rlMPInfoPostAttivita);
        // requireContext throws when the fragment is not attached. The layout manager is set
        // before the adapter so the list can lay out its rows.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this.requireContext());
        attivitaList.setLayoutManager(layoutManager);
        CreatedFollowUpAdapter adapter = new CreatedFollowUpAdapter(this.getActivity(), followup);
        attivitaList.setAdapter(adapter);

        return result;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key must match the one onCreate reads; nothing is saved when meetingPoint is not set.
        if (meetingPoint != null) {
            outState.putString("MPID", meetingPoint.mpid);
        }
    }
}
