/*
 * Hosts meeting polls in a floating dialog, covering either all polls of the current meeting or
 * those of one meeting point. onCreate gathers the poll list. onCreateView puts either a list
 * fragment (for several polls) or a single poll fragment into the child container, and showPoll
 * and showPollList swap between them. When launched with a caller position, onResume anchors the
 * window beside the caller, with an arrow pointing at it. After a vote, onVoteSubmitted shows the
 * result and then returns to the list or closes; closing refreshes the meeting point shown by
 * SingleMeetingFragment.
 */
package com.dornetix.cda.Dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.Fragment.PollMeetingFragment;
import com.dornetix.cda.Fragment.PollMeetingListFragment;
import com.dornetix.cda.Fragment.SingleMeetingFragment;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Models.Votazione;
import com.dornetix.cda.Utils.ScreenUtils;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PollDialog extends PriorityDialogFragment {

    private static PollDialog instance;

    /**
     * Caller position in pixels, read from the arguments. When both top and right are 0, the
     * dialog is centered instead.
     */
    public int right = 0;
    public int top = 0;
    public int callerHeight = 0;

    private List<Votazione> polls;

    /**
     * Set only when a meeting point id is given. When it is null, refreshMeetingPoint does nothing
     * and the list fragment receives an empty id.
     */
    private MeetingPoint meetingPoint;

    private FrameLayout container;
    private Fragment currentFragment;
    private View arrowView;

    /**
     * Runs one second after a vote. isAdded guards against the dialog having closed in the
     * meantime. With several polls the list slides back in; otherwise the dialog closes.
     */
    private void showListOrDismiss() {
        if(this.isAdded() && this.hasMultiplePolls()) {
            this.showPollList(true);
        }
        else if(this.isAdded()){
            this.dismiss();
        }
    }


    /**
     * Centered dialog covering all polls of the current meeting.
     */
    public static PollDialog newInstance() {
        return newInstanceWithPosition(0, 0, 0, 0, "");
    }

    public static PollDialog newInstanceWithPosition(int top, int right, int height, int width, String meetingPointId) {

        instance = new PollDialog();

        Bundle args = new Bundle();
        args.putInt("TOP", top);
        args.putInt("RIGHT", right);
        args.putInt("CALLERHEIGHT", height);
        args.putInt("CALLERWIDTH", width);
        args.putString("MPID", meetingPointId);

        instance.setArguments(args);

        return instance;
    }

    /**
     * Acts only when MainActivity currently shows SingleMeetingFragment and a meeting point is
     * set. It reloads the point's data and refreshes that fragment's adapter so vote changes
     * appear.
     */
    private void refreshMeetingPoint() {
        App app = App.getInstance();
        if(app.getCurrentActivity() instanceof MainActivity) {
            if(((MainActivity)app.getCurrentActivity()).getCurrentFragment() instanceof SingleMeetingFragment) {
                if(this.meetingPoint != null) {
                    MeetingPointDataSource.FillMeetingPoint(this.meetingPoint);
                    ((SingleMeetingFragment)((MainActivity)app.getCurrentActivity()).getCurrentFragment()).refreshAdapter();
                }
            }
        }
    }

    @Override
    public void showDialog(FragmentManager supportFragmentManager, String tag) {
        super.show(supportFragmentManager, tag);
    }

    /**
     * Numbers the poll by its position when there are several. Example: with three polls, the
     * second one gives the poll label followed by "(2/3)". A null poll, a single poll or no match
     * gives the plain label.
     */
    public String getPollTitle(Votazione poll) {
        if(poll != null && this.polls.size() > 1) {
            for (int i = 0; i < this.polls.size(); i++) {
               Votazione singlePoll = this.polls.get(i);
               if(singlePoll.pollId.equals(poll.pollId)) {
                   return String.format(Locale.getDefault(),"%s (%d/%d)", getString(R.string.votazione), i + 1, this.polls.size());
               }
            }
        }
        return getString(R.string.votazione);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String meetingPointId = "";

        Bundle arguments = getArguments();
        if (arguments != null) {
            this.top = arguments.getInt("TOP");
            this.right = arguments.getInt("RIGHT");
            this.callerHeight = arguments.getInt("CALLERHEIGHT");
            arguments.getInt("CALLERWIDTH");
            meetingPointId = arguments.getString("MPID","");
        }

        // With a blank id, every meeting point's polls are filled and collected in order.
        // Otherwise the point whose mpid matches is picked (the last one if several match), and
        // its poll list is used directly as the same list object.
        if(StringUtils.isBlank(meetingPointId)) {

            this.polls = new ArrayList<>();

            List<MeetingPoint> meetingPoints = App.getInstance().state.currentMeeting.meetingPoints;
            for (MeetingPoint meetingPoint : meetingPoints) {
                MeetingPointDataSource.FillMeetingPointVotazioni(meetingPoint);
                this.polls.addAll(meetingPoint.votazioni);
            }
        }
        else {

            List<MeetingPoint> meetingPoints = App.getInstance().state.currentMeeting.meetingPoints;
            for (MeetingPoint point : meetingPoints) {
                if(point.mpid.equals(meetingPointId)) {
                    this.meetingPoint = point;
                }
            }

            MeetingPointDataSource.FillMeetingPointVotazioni(this.meetingPoint);
            this.polls = this.meetingPoint.votazioni;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_poll_meeting, container, false);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.container = rootView.findViewById(R.id.flPollDialog);

        this.arrowView = rootView.findViewById(R.id.pollMeetingDialogArrowRight);

        // Expects at least one poll: with an empty list, polls.get(0) throws. The first fragment
        // is added without animation.
        if(this.hasMultiplePolls()) {
            this.showPollList(false);
        }
        else {
            this.showPoll(polls.get(0), false);
        }

        return rootView;
    }


    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        // Runs after the dialog closes, so the meeting screen reflects the votes just submitted.
        this.refreshMeetingPoint();
    }

    @Override
    public void onResume() {
        super.onResume();


        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        FragmentActivity parent = getActivity();
        // Anchored mode uses END|TOP, so x counts from the right screen edge and y from the top.
        params.gravity = (this.top == 0 && this.right == 0) ? Gravity.CENTER : Gravity.END | Gravity.TOP;
        if(this.top != 0 || this.right != 0) {
            // The window is lifted by the caller's height, and both offsets are reduced by half of
            // size_10.
            params.y = (int) (this.top - this.callerHeight - getResources().getDimension(R.dimen.size_10) / 2);
            params.x = (int) (this.right - getResources().getDimension(R.dimen.size_10) / 2);

            int height = ScreenUtils.getScreenHeight(parent);
            int dif = 0;
            // If a window size_300 tall would pass the screen bottom, it is pinned size_300 plus
            // spacing_10 above the bottom, and dif records how far it moved up. Example: with a
            // 1000 px screen, 300 px, 10 px spacing, top 800, callerHeight 50 and size_10 of 10
            // px, y is 745, is pinned to 690, and dif is 55.
            if(this.top + getResources().getDimension(R.dimen.size_300) > height) {
                dif = height - (int) getResources().getDimension(R.dimen.size_300) - (int) getResources().getDimension(R.dimen.spacing_10);
                dif = params.y - dif;
                params.y = height - (int) getResources().getDimension(R.dimen.size_300) - (int) getResources().getDimension(R.dimen.spacing_10);
            }

            getDialog().getWindow().setAttributes(params);

            this.arrowView.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) this.arrowView.getLayoutParams();
            // The arrow's top margin is callerHeight plus half of size_6, plus dif when the window
            // was lifted, so the arrow keeps pointing at the caller. In the example, with a 6 px
            // size_6, the margin is 55 + 50 + 3 = 108.
            if (dif == 0) {
                p.setMargins(0, this.callerHeight + (int) getResources().getDimension(R.dimen.size_6) / 2, 0, 0);
            }
            else {
                p.setMargins(0, dif + this.callerHeight + (int) getResources().getDimension(R.dimen.size_6) / 2, 0, 0);
            }
            this.arrowView.requestLayout();
        }
        else {
            // Centered mode shows no arrow.
            getDialog().getWindow().setAttributes(params);
            this.arrowView.setVisibility(View.GONE);
        }
    }

    /**
     * True only for more than one poll; a null list or a single poll gives false.
     */
    public boolean hasMultiplePolls() {
        return this.polls != null && this.polls.size() > 1;
    }


    @Override
    public void show(FragmentManager manager, String tag) {
        showDefault(instance, manager, tag);
    }


    public void showPollList(boolean animate) {
        if(this.hasMultiplePolls()) {
            // The list fragment gets the meeting point id, or an empty id for the whole meeting.
            // When animated, the list slides in from the right.
            this.currentFragment = PollMeetingListFragment.newInstance(this.meetingPoint != null ? this.meetingPoint.mpid : "");

            FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
            if(animate) {
                transaction.setCustomAnimations(R.animator.slide_in_right, R.animator.slide_out_left);
            }
            transaction.replace(this.container.getId(), this.currentFragment, "lista_votazioni");
            transaction.commit();
        }
        else {
            // With one poll or none there is no list to show, so the dialog closes instead.
            this.dismiss();
        }
    }

    /**
     * animate true slides forward (in from the right, out to the left), and false slides back (in
     * from the left, out to the right). Animations apply only with several polls, so a lone poll
     * appears without sliding.
     */
    public void showPoll(Votazione poll, boolean animate) {
        int enterId = animate ? R.animator.slide_in_right : R.animator.slide_in_left;
        int exitId = animate ? R.animator.slide_out_left : R.animator.slide_out_right;

        this.currentFragment = PollMeetingFragment.newInstance(poll.pollId);

        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        if(this.hasMultiplePolls()) {
            transaction.setCustomAnimations(enterId, exitId);
        }
        transaction.replace(this.container.getId(), this.currentFragment, "votazione");
        transaction.commit();
    }

    /**
     * The outcome is shown on the poll fragment if that fragment is current; one second later
     * showListOrDismiss runs. The no-argument Handler binds to the calling thread's looper, so
     * this must be called on a thread that has one, such as the main thread.
     */
    public void onVoteSubmitted(boolean success) {
        if(this.currentFragment instanceof PollMeetingFragment) {
            ((PollMeetingFragment)this.currentFragment).showSendResult(success);
        }

        new Handler().postDelayed(this::showListOrDismiss, 1000);
    }
}
