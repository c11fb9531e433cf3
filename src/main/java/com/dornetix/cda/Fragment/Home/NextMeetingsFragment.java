/*
 * Shows the home screen's upcoming meetings list, together with the free storage and the last sync
 * time. onCreateView looks up the views and fills them through updateMeetingsList, updateLastSync
 * and updateFreeSpace. startLoad repeats only the list refresh, posted through handler. The list
 * is built from the shared app.state meetings and selection, and each adapter receives the click
 * listener given to newInstance. When there are no meetings, the list is hidden and the activity's
 * ivNoMeetings image is shown instead.
 */
package com.dornetix.cda.Fragment.Home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cooltechworks.views.shimmer.ShimmerRecyclerView;
import com.dornetix.cda.Fragment.BaseFragment;
import com.dornetix.cda.Helpers.ViewHolderRegistry;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.StorageUtils;
import com.dornetix.cda.adapters.MeetingHomeAdapter;
import com.dornetix.cda3.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class NextMeetingsFragment extends BaseFragment {
    /**
     * Set only by newInstance and kept in a field rather than in the arguments bundle; every
     * MeetingHomeAdapter built by updateMeetingsList receives it.
     */
    private View.OnClickListener clickListener;
    /**
     * Shimmer placeholder list, hidden as soon as the sticky list has received an adapter.
     */
    private ShimmerRecyclerView nextMeetingsList;
    private StickyListHeadersListView stickyListView;
    private TextView freeSpaceText;
    private TextView lastSyncText;

    /**
     * Each construction clears the shared ViewHolderRegistry instance. WidgetFragment.newInstance
     * registers into the same registry and WidgetFragment.onCreateView reads it back, so the order
     * of these factory calls decides what a later WidgetFragment sees.
     */
    public static NextMeetingsFragment newInstance(View.OnClickListener listener)
    {
        NextMeetingsFragment result = new NextMeetingsFragment();
        result.clickListener = listener;

        ViewHolderRegistry.clearInstance();

        return result;
    }


    public void updateFreeSpace()
    {
        // The text view exists only after onCreateView has run, so an earlier call does nothing.
        if ((freeSpaceText != null))
        {
            freeSpaceText.setText(String.format(getString(R.string.format_free_space), StorageUtils.formatSize(getActivity(), StorageUtils.getAvailableStorage())));

        }
    }

    public void updateLastSync()
    {
        try {
            // The sync date is first formatted to an ISO string and then parsed back. An empty
            // result takes the "not available" text, and so does any exception thrown while
            // formatting or parsing, through the catch below.
            String lastSync = DateUtils.formatIsoDateTimeMillis(app.state.lastSyncDate);
            if (!lastSync.isEmpty()) {
                String sync = String.format(app.getString(R.string.message_last_sync) + ": %s", DateUtils.formatDateTime(getActivity(), DateUtils.parseIsoDate(lastSync)));
                lastSyncText.setText(sync);
            } else {
                lastSyncText.setText(String.format(app.getString(R.string.message_last_sync) + ": %s", getString(R.string.message_not_available)));
            }
        } catch(Exception e)
        {
            // Same fallback text as the empty-string branch above.
            lastSyncText.setText(String.format(app.getString(R.string.message_last_sync) + ": %s", getString(R.string.message_not_available)));
        }
    }

    public void updateMeetingsList() {
        // A new adapter is built from the current app.state on every call, so calling again picks
        // up a changed meeting list or selection.
        MeetingHomeAdapter meetingAdapter = new MeetingHomeAdapter(clickListener, this.getActivity(), app.state.meetings, app.state.selectedMeeting);
        // stickyListView is null before onCreateView; the adapter is then built but not attached,
        // and the shimmer list is left as it is.
        if (stickyListView != null) {
            stickyListView.setAdapter(meetingAdapter);

            nextMeetingsList.setVisibility(View.GONE);
            stickyListView.setVisibility(View.VISIBLE);
        }
        // The image is looked up in the hosting activity rather than in this fragment's view, and
        // a missing view is tolerated.
        ImageView nomeetings = this.getActivity().findViewById(R.id.ivNoMeetings);
        // A null or empty meetings list hides the sticky list again, even though it was just made
        // visible above, and shows the no-meetings image.
        if ((app.state.meetings != null) && (app.state.meetings.size() > 0)) {
            if (nomeetings != null) {
                nomeetings.setVisibility(View.GONE);
            }
        } else {
            if (stickyListView != null) {
                stickyListView.setVisibility(View.GONE);
            }
            if (nomeetings != null) {
                nomeetings.setVisibility(View.VISIBLE);
            }
        }

    }


    @Override
    public void onStatus(int status, String msg) {

    }

    @Override
    public void startLoad(String id, boolean background) {
        // Posting defers the refresh to the handler. The id and background arguments are not used.
        handler.post(()->{
            updateMeetingsList();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_next_meetings, container, false);

        freeSpaceText = result.findViewById(R.id.tvHomeAvailableSpace);
        updateFreeSpace();

        nextMeetingsList = result.findViewById(R.id.srvHomeNextMeetings);
        stickyListView = result.findViewById(R.id.lvHomeNextMeetings);
        lastSyncText = result.findViewById(R.id.tvHomeLastSync);

        // These calls come after the view lookups because each update method writes into the
        // fields assigned above; updateLastSync in particular needs lastSyncText to be set.
        updateMeetingsList();
        updateLastSync();
        updateFreeSpace();

        return  result;
    }

}
