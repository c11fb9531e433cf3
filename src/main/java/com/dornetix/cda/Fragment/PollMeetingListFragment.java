/*
 * Lists the Votazione entries of one meeting point, or of every meeting point in the current
 * meeting when no id is given, and opens the chosen one in the parent PollDialog. The id travels
 * in the arguments under "MPID", so it survives recreation. onCreate resolves the list from App
 * state, filling each meeting point through FillMeetingPointVotazioni. onCreateView binds the list
 * to a PollListAdapter whose selections feed votazioneClickListener. The fragment has to be a
 * child of a PollDialog, because onCreate casts its parent fragment.
 */
package com.dornetix.cda.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.Dialog.PollDialog;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Models.Votazione;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.adapters.PollListAdapter;
import com.dornetix.cda3.R;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

public class PollMeetingListFragment extends BaseFragment {
    private MeetingPoint meetingPoint;
    private List<Votazione> votazioni;
    /**
     * Assigned in onCreate from the parent fragment; a parent of any other type makes that cast
     * throw ClassCastException.
     */
    private PollDialog dialog;

    /**
     * Held as an RxJava Consumer, whose accept may throw, so it can call onVotazioneSelected
     * despite that method's throws clause.
     */
    private Consumer<Votazione> votazioneClickListener = s -> {
        onVotazioneSelected(s);
    };

    private void onVotazioneSelected(Votazione selected) throws Throwable {
        dialog.showPoll(selected, false);
    }

    /**
     * The id goes into the arguments bundle rather than a field, so the framework restores it when
     * the fragment is recreated.
     */
    public static PollMeetingListFragment newInstance(String mpid) {
        Bundle args = new Bundle();

        args.putString("MPID", mpid);

        PollMeetingListFragment fragment = new PollMeetingListFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog = (PollDialog)getParentFragment();

        Bundle args = getArguments();
        // The empty default means that missing arguments, a missing key and a blank id all take
        // the all-meeting-points branch.
        String mpid = "";
        if (args != null) {
            mpid = args.getString("MPID", "");
        }

        if (StringUtils.isBlank(mpid))
        {
            // A fresh list is built, and each meeting point is filled before its entries are
            // appended. Two points with 2 and 1 entries give 3 entries, in meeting-point order.
            votazioni = new ArrayList<>();

            // Fallback, cercare le votazioni in tutti i MeetingPoint
            for (MeetingPoint mp: App.getInstance().state.currentMeeting.meetingPoints) {
                MeetingPointDataSource.FillMeetingPointVotazioni(mp);
                votazioni.addAll(mp.votazioni);
            }
        }
        else
        {
            // The loop does not stop at a match, so if several meeting points share the id, the
            // last one wins.
            for (MeetingPoint mp: App.getInstance().state.currentMeeting.meetingPoints) {
                if (mp.mpid.equals(mpid))
                    meetingPoint = mp;
            }

            MeetingPointDataSource.FillMeetingPointVotazioni(meetingPoint);
            // The fragment keeps the model's own list object, so it shows whatever that list holds
            // when the adapter reads it.
            votazioni = meetingPoint.votazioni;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_poll_meeting_list, container, false);

        View header = result.findViewById(R.id.tvPollDialogTitle);
        // The header is tinted with the theme's primary color at creation time.
        header.setBackgroundColor(ThemeStorage.getPrimaryColor());

        RecyclerView recyclerViewVotazioni = result.findViewById(R.id.rvPollMeetingList);
        LinearLayoutManager manager = new LinearLayoutManager(this.getActivity());
        recyclerViewVotazioni.setLayoutManager(manager);
        recyclerViewVotazioni.setHasFixedSize(false);

        PollListAdapter adapter = new PollListAdapter(this.getActivity(), this.votazioni);
        recyclerViewVotazioni.setAdapter(adapter);
        // Each selection emitted by the adapter opens the poll through the parent dialog.
        adapter.pollSelections().subscribe(votazioneClickListener);

        return result;
    }

    @Override
    public void onStatus(int status, String msg) {

    }
}
