/*
 * Shows one poll, loaded by the id in the fragment arguments, inside a PollDialog parent fragment.
 * onCreateView fills the header, status, description, preference limits and send button from the
 * poll. setupResponseList wires the answer adapter so its selected and deselected streams call
 * addResponse and removeResponse, which edit poll.risposteUtente in place. The send click checks
 * the minimum and maximum counts and then hands the poll to the SingleMeetingFragment that is
 * current in the activity.
 */
package com.dornetix.cda.Fragment;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.DataSource.VotazioneDataSource;
import com.dornetix.cda.Dialog.PollDialog;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Votazione;
import com.dornetix.cda.Models.VotazioneRisposta;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.adapters.PollAnswerAdapter;
import com.dornetix.cda3.R;

import io.reactivex.rxjava3.functions.Consumer;

import java.util.Locale;

public class PollMeetingFragment extends BaseFragment implements View.OnClickListener {

    /**
     * onCreateView reads fields from it without a null check, so the id must match a stored poll.
     */
    private Votazione poll;
    private PollAnswerAdapter responseAdapter;
    /**
     * The parent fragment cast to PollDialog; it supplies the title, the multi-poll check and the
     * back navigation.
     */
    private PollDialog pollDialog;
    private RelativeLayout pollContainer;
    /**
     * Set in onCreate when the user already has answers, and set on a send click. The adapter
     * receives the value it has at creation time.
     */
    private boolean sendRequested = false;
    private Consumer<VotazioneRisposta> addResponseListener = (r) -> addResponse(r);
    private Consumer<VotazioneRisposta> removeResponseListener = (r) -> removeResponse(r);

    public PollMeetingFragment() {
    }

    /**
     * When multipleItemMaxNum is below 2, earlier answers are cleared so a new pick replaces the
     * old one. Example: with a maximum of 1 and one answer chosen, the list is cleared, 0 >= 1
     * fails and the new answer is added. With a maximum of 3 and three chosen, a snackbar is shown
     * and nothing is added. With a maximum of 0, the list is cleared and the limit check is
     * skipped.
     */
    private void addResponse(VotazioneRisposta response) throws Throwable {

        if (poll.multipleItemMaxNum < 2)
            poll.risposteUtente.clear();

        if (poll.multipleItemMaxNum > 0 && poll.risposteUtente.size() >= poll.multipleItemMaxNum) {
            Snackbar.make(pollContainer, getString(R.string.error_poll_too_much_response), Snackbar.LENGTH_LONG).show();
            return;
        }

        poll.risposteUtente.add(response.pdid);
        responseAdapter.notifyDataSetChanged();
    }

    /**
     * Only a stored answer is removed and triggers a refresh.
     */
    private void removeResponse(VotazioneRisposta response) throws Throwable {

        if (poll.risposteUtente.contains(response.pdid)) {
            poll.risposteUtente.remove(response.pdid);
            responseAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The adapter is given the poll's own lists, so it sees the same risposteUtente that
     * addResponse and removeResponse change. The boolean flag is tipologia == 2.
     */
    private void setupResponseList(View view) {

        RecyclerView rvResponses = (RecyclerView)view.findViewById(R.id.rvMultiplePollResponses);
        RecyclerView.LayoutManager rvLayoutManager = new LinearLayoutManager(getActivity());
        rvResponses.setLayoutManager(rvLayoutManager);
        rvResponses.setHasFixedSize(false);
        rvResponses.setAdapter(responseAdapter = new PollAnswerAdapter(this.getActivity(), poll.rispostePossibili, poll.risposteUtente, poll.voteList, poll.status, (poll.tipologia == 2), this.sendRequested, poll.multipleItemMaxNum));
        responseAdapter.getSelectedAnswers().subscribe(addResponseListener);
        responseAdapter.getDeselectedAnswers().subscribe(removeResponseListener);

    }

    public static PollMeetingFragment newInstance(String votazioneID) {

        Bundle arguments = new Bundle();
        arguments.putString("POLLID", votazioneID);

        PollMeetingFragment fragment = new PollMeetingFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * success picks the sent message; otherwise the sending-error message is shown.
     */
    public void showSendResult(boolean success) {
        Toast.makeText(getActivity(), getActivity().getString((success) ? R.string.label_poll_sent : R.string.error_poll_on_sending), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStatus(int serviceID, String key) {

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.tvPollSendResponse:
                // Both limits apply only when positive. Failing either shows a snackbar, and break
                // skips the send.
                if (poll.multipleItemMinNum > 0 && poll.risposteUtente.size() < poll.multipleItemMinNum) {
                    Snackbar.make(pollContainer, getString(R.string.error_poll_too_few_response), Snackbar.LENGTH_LONG).show();
                    break;
                }

                if (poll.multipleItemMaxNum > 0 && poll.risposteUtente.size() > poll.multipleItemMaxNum) {
                    Snackbar.make(pollContainer, getString(R.string.error_poll_too_much_response), Snackbar.LENGTH_LONG).show();
                    break;
                }

                this.sendRequested = true;

                // Requires the current activity to be a CdaBaseActivity whose current fragment is
                // a SingleMeetingFragment.
                SingleMeetingFragment singleMeetingFragment = (SingleMeetingFragment) ((CdaBaseActivity) app.getCurrentActivity()).getCurrentFragment();
                singleMeetingFragment.sendPollVotes(this.poll);
                break;
            case R.id.ivPollBack:
                pollDialog.showPollList(true);
                break;

        }

    }

    /**
     * The parent must be a PollDialog. Missing arguments give an empty id for the data source
     * lookup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.pollDialog = (PollDialog)this.getParentFragment();

        Bundle arguments = getArguments();
        String votingID = (arguments != null) ? arguments.getString("POLLID", "") : "";
        this.poll = VotazioneDataSource.getVotazione(votingID);
        this.sendRequested = (this.poll != null && this.poll.risposteUtente.size() > 0);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {

        View view = inflater.inflate(R.layout.fragment_poll_meeting, container, false);

        pollContainer = (RelativeLayout)view.findViewById(R.id.rlPollContainer);

        LinearLayout pollLayout = (LinearLayout)view.findViewById(R.id.llPollHeaderContainer);
        pollLayout.setBackgroundColor(ThemeStorage.getPrimaryColor());

        LinearLayout pollHeader = (LinearLayout)view.findViewById(R.id.llPollHeader);
        pollHeader.setBackgroundResource(R.drawable.box_rounded_blue);

        // The cast relies on box_rounded_blue inflating to a GradientDrawable so it can be
        // recolored with the accent.
        GradientDrawable headerBackground = (GradientDrawable)pollHeader.getBackground();
        headerBackground.setColor(ThemeStorage.getAccentColor());

        TextView tvVotazioneSegreta = (TextView)view.findViewById(R.id.tvVotazioneSegreta);
        tvVotazioneSegreta.setVisibility((poll.tipologia == 2 ? View.VISIBLE : View.GONE));

        View tlPollTitle = (View)view.findViewById(R.id.tlPollTitle);
        tlPollTitle.setBackgroundColor(ThemeStorage.getPrimaryColor());

        TextView tvTitle = (TextView)view.findViewById(R.id.tvPollDialogTitle);
        tvTitle.setText(this.pollDialog.getPollTitle((this.poll)));

        // Status: 1 = published, 2 = opened, 3 = closed
        TextView tvStatus = (TextView)view.findViewById(R.id.tvPollStatus);
        // Any other status leaves tvStatus with its layout defaults.
        switch (this.poll.status) {
            case 1:
                tvStatus.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.meetingStatusPublished));
                tvStatus.setText(this.getString(R.string.label_PUBLISHED));
                break;
            case 2:
                tvStatus.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.meetingStatusOpened));
                tvStatus.setText(this.getString(R.string.label_OPENED));
                break;
            case 3:
                tvStatus.setBackgroundColor(ContextCompat.getColor(this.getActivity(), R.color.meetingStatusClosed));
                tvStatus.setText(this.getString(R.string.label_CLOSED));
                break;
        }

        TextView tvPollTitle = (TextView)view.findViewById(R.id.tvPollTitle);
        tvPollTitle.setMovementMethod(new ScrollingMovementMethod());
        tvPollTitle.setText(this.poll.titolo);
        tvPollTitle.setVisibility(StringUtils.isBlank(this.poll.titolo) ? View.GONE : View.VISIBLE);

        TextView tvPollDescrizione = (TextView)view.findViewById(R.id.tvPollDescrizione);
        tvPollDescrizione.setMovementMethod(new ScrollingMovementMethod());
        tvPollDescrizione.setText(this.poll.descrizione);
        tvPollDescrizione.setVisibility(StringUtils.isBlank(this.poll.descrizione) ? View.GONE : View.VISIBLE);

        TextView tvPollNumeroPreferenze = (TextView) view.findViewById(R.id.tvPollNumeroPreferenze);
        // The hint appears only for status 2 with both limits non-zero. For example, a minimum of
        // 1 and a maximum of 3 shows the preference label followed by minimum 1 and maximum 3 in
        // lowercase labels.
        if (this.poll.status != 2 || this.poll.multipleItemMinNum == 0 || this.poll.multipleItemMaxNum == 0)
            tvPollNumeroPreferenze.setVisibility(View.GONE);
        else {
            tvPollNumeroPreferenze.setVisibility(View.VISIBLE);
            tvPollNumeroPreferenze.setText(String.format(Locale.getDefault(), "(%s: %s %d, %s %d)", getString(R.string.preferenze_esprimibili), getString(R.string.minimum).toLowerCase(), poll.multipleItemMinNum, getString(R.string.maximum).toLowerCase(), poll.multipleItemMaxNum));
        }

        TextView tvPollSendResponse = (TextView)view.findViewById(R.id.tvPollSendResponse);
        // Visible only for status 2. When tipologia is 2, it is also hidden once the user has any
        // stored answer, so those polls offer the button only before answers exist.
        tvPollSendResponse.setVisibility((this.poll.status == 2 && (this.poll.tipologia != 2 || this.poll.risposteUtente.size() == 0)) ? View.VISIBLE : View.GONE);
        tvPollSendResponse.setOnClickListener(this);

        ImageView ivBack = (ImageView)view.findViewById(R.id.ivPollBack);
        // The back arrow appears only when the dialog reports several polls; clicking it returns
        // to the poll list through onClick.
        ivBack.setVisibility(!this.pollDialog.hasMultiplePolls() ? View.GONE : View.VISIBLE);
        ivBack.setOnClickListener(this);

        setupResponseList(view);

        return view;
    }

}
