/*
 * Lets the user share the current attachment with the participants of its linked meeting. onCreate
 * caches the attachment from app state; onCreateView enables the share switch and participant list
 * only when the user has the CanShareVideo capability for its cpid, it is not private, and its
 * meeting is found with participants; otherwise hideSharingControls greys everything out. Toggling
 * the switch checks connection state and selected participants, then either sends a start/stop
 * command to the host activity or opens MasterCodeDialog, after which verifyMasterCode or
 * onDismissed completes or undoes the switch. Flags on app.state (pendingAction, hasPendingAction,
 * selectedTags, currentMeeting) carry the flow between these steps.
 */
package com.dornetix.cda.Fragment.attachment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.Activity.DocumentActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDAButton;
import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Dialog.MasterCodeDialog;
import com.dornetix.cda.Fragment.BaseFragment;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.adapters.UsersVisibilityAdapter;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.List;

public class AttachmentSharingFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, MasterCodeDialog.DismissListener {
     private App app;
     /**
      * Captured once in onCreate; onCreateView and setupParticipants read its cpid, meetingId and
      * isPrivate.
      */
     private Attachment document;

     private Switch swShareScreen;
     private RecyclerView rvParticipants;
     private UsersVisibilityAdapter shareAdapter;
     /**
      * Looked up only when sharing is enabled, so they stay null otherwise; hideSharingControls
      * and onClick allow for that.
      */
     private CDAButton btnSelectAll, btnDeselectAll;
     private View svSharingBox;
     private View tvLabelAll;
     private View svNotEnabled;
     private View tvLabelNoPart;
     private TextView tvShareScreen;



    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        app = App.getInstance();
        document = app.state.currentAttachment;


    }

    /**
     * Disabled state: shows the not-enabled note, disables the switch, greys its label, and hides
     * the list, both labels and the select buttons.
     */
    private void hideSharingControls() {

        svSharingBox.setVisibility(View.INVISIBLE);
        svNotEnabled.setVisibility(View.VISIBLE);
        swShareScreen.setEnabled(false);
        tvShareScreen.setTextColor(ContextCompat.getColor( getActivity(), R.color.CDAGrey));
        tvLabelAll.setVisibility(View.GONE);
        tvLabelNoPart.setVisibility(View.GONE);
        rvParticipants.setVisibility(View.GONE);


        if(btnSelectAll!=null) btnSelectAll.setVisibility(View.GONE);
        if(btnDeselectAll!=null) btnDeselectAll.setVisibility(View.GONE);

    }

    /**
     * Names ticked in the adapter, or an empty list when it returns null; requires
     * setupParticipants to have created the adapter.
     */
    private List<String> getSelectedNames(){
        List<String> names = shareAdapter.getSharedUserNames()!=null ? shareAdapter.getSharedUserNames() : new ArrayList<>();
        return names;
    }

    /**
     * Called after the master code is checked or its dialog is dismissed; does nothing when no
     * view has focus.
     */
    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Check if no view has focus:
        View view = getActivity().getCurrentFocus();
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }
    /**
     * Vertical list with dividers; the adapter runs in SHARE mode for the attachment's cpid, and
     * its selection feeds getSelectedNames.
     */
    private void setupParticipants(List<Principal> participants) {

        rvParticipants.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        rvParticipants.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        shareAdapter = new UsersVisibilityAdapter(getActivity(), participants,document.cpid,UsersVisibilityAdapter.VisibilityMode.SHARE,false);
        rvParticipants.setAdapter(shareAdapter);

    }

    /**
     * Status 1 carries STARTSHARE or STOPSHARE for the document; the host activity must implement
     * StatusListener or the cast throws.
     */
    private void sendShareCommand(boolean isOn){

        String command = isOn ? "STARTSHARE:SHAREDOCUMENT" : "STOPSHARE:SHAREDOCUMENT";

        StatusListener listener = (StatusListener) getActivity();
        listener.onStatus(1, command);
    }
    /**
     * Compares app.state.pendingAction with the principal's master code. A match sets
     * hasPendingAction and sends the command for the switch's current state. A mismatch clears
     * pendingAction, and a null pendingAction or principal throws and is only logged. Every path
     * that does not send turns the switch off and shows a toast: the locking-screen error when the
     * code matched but the switch is missing, the wrong-code error otherwise.
     */
    public void verifyMasterCode() {
        hideKeyboard();
        try {


            // Cleared first, so a failed check leaves onCheckedChanged unable to send directly.
            app.state.hasPendingAction = false;

            if (app.state.pendingAction.equals(app.state.principal.masterCode)) {
                app.state.hasPendingAction = true;
                if (swShareScreen != null) {
                    sendShareCommand(swShareScreen.isChecked());
                    return;
                }

            } else {
                app.state.pendingAction = null;
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Error checking master code:" + ex.getMessage());
        }

        // Unchecking re-enters onCheckedChanged when this fragment is the listener; with
        // hasPendingAction false that call sends nothing.
        if (swShareScreen != null) {
            swShareScreen.setChecked(false);
        }

        String strText = getString(R.string.error_master_code_wrong);

        strText = app.state.hasPendingAction ? getString(R.string.error_locking_screen) : strText;

        Toast.makeText(getActivity(), strText, Toast.LENGTH_LONG).show();
    }

    /**
     * Unchecking fires onCheckedChanged like a user toggle; the participant list is then redrawn.
     */
    public void resetShareState() {

        swShareScreen.setChecked(false);

        if (shareAdapter != null) {
            shareAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Simply delegates to refreshAdapter.
     */
    public void refresh3() {

        refreshAdapter();

    }

    public void refreshAdapter() {
        if (shareAdapter != null) {
            shareAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Dialog closed: with no pendingAction recorded the switch is turned back off.
     */
    @Override
    public void onDismissed() {

        if (TextUtils.isEmpty(app.state.pendingAction)) {
            swShareScreen.setChecked(false);
        }
        hideKeyboard();
    }

    /**
     * Acts only while app.state.isDownloading is true; the error shown otherwise reports no
     * connection. Unless showHidden is set, the adapter's selection replaces
     * app.state.selectedTags. With at least one name, an already verified pendingAction sends the
     * new state directly; otherwise switching on clears pendingAction and opens the master code
     * dialog, and switching off sends nothing. Switching on with nobody selected shows an error
     * and flips the switch back, which re-enters here with false and does nothing.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){
        if (app.state.isDownloading) {

            if(!app.state.showHidden)
                app.state.selectedTags = getSelectedNames();

            if (app.state.selectedTags.size() > 0){

                    if (app.state.pendingAction != null && !app.state.pendingAction.isEmpty() && app.state.hasPendingAction) {
                        sendShareCommand(isChecked);
                    } else {
                        if(isChecked) {
                            app.state.pendingAction = null;
                            MasterCodeDialog.createWithTarget(2, "information").show(getActivity().getSupportFragmentManager(), "mastercode");
                        }
                    }

            }else if (isChecked) {
                ((DocumentActivity) getActivity()).showError(getString(R.string.error_message_no_users_selected), null);
                swShareScreen.setChecked(false);
            }

        } else if (isChecked) {
            ((DocumentActivity) getActivity()).showError(getString(R.string.error_message_no_connection_ss), null);
            swShareScreen.setChecked(false);
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_attachment_sharing, container, false);

        swShareScreen = (Switch) view.findViewById(R.id.swShareScreenDAD);
        // Initial position comes from app.state.syncPending; it is set before any listener is
        // attached, so it sends no command.
        swShareScreen.setChecked(app.state.syncPending);

        // Until participants are found the parent fragment receives toggles; the cast throws if it
        // does not implement the listener.
        swShareScreen.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) getParentFragment());

        svSharingBox = view.findViewById(R.id.llSharingBoxDAD);
        rvParticipants = (RecyclerView) view.findViewById(R.id.rvSharingParticipantsDAD);

        tvLabelAll = view.findViewById(R.id.tvSharingAllDAD);
        svNotEnabled = view.findViewById(R.id.tvSharingNotEnabledDAD);
        tvLabelNoPart = view.findViewById(R.id.tvSharingNoPartDAD);
        tvShareScreen = (TextView) view.findViewById(R.id.tvShareScreenTextDAD);

        view.findViewById(R.id.bgDocShareTitleBar).setBackgroundColor(ThemeStorage.getAccentColor());
        CDATextView tvBack = (CDATextView)view.findViewById(R.id.tvBackToDocInfo);
        tvBack.setBackgroundColor(ThemeStorage.getAccentColor());
        tvBack.setOnClickListener(this);


        // Sharing needs the CanShareVideo capability for the attachment's cpid and a non-private
        // attachment.
        if (CapabilityDataSource.canUserPerformAction("CanShareVideo", document.cpid) && !document.isPrivate ) {

            svSharingBox.setVisibility(View.VISIBLE);
            svNotEnabled.setVisibility(View.GONE);
            swShareScreen.setEnabled(true);
            tvShareScreen.setTextColor(ContextCompat.getColor( getActivity(), R.color.CDATextGreen));

            btnSelectAll = (CDAButton) view.findViewById(R.id.attachmentSharingSelectAllButton);
            btnSelectAll.setOnClickListener(this);


            btnDeselectAll = (CDAButton) view.findViewById(R.id.attachmentSharingDeselectAllButton);
            btnDeselectAll.setOnClickListener(this);



            Meeting meeting = null;
            // A blank or missing meetingId skips the lookup; a meeting that is found is also
            // stored as app.state.currentMeeting.
            if (!StringUtils.isBlank(document.meetingId)) {
                meeting = MeetingDataSource.getFilledMeetingById(document.meetingId);
            }

            if (meeting != null) {
                tvLabelAll.setVisibility(View.GONE);


                app.state.currentMeeting = meeting;
                if (meeting.principals != null && meeting.principals.size() > 0) {

                    tvLabelNoPart.setVisibility(View.GONE);
                    rvParticipants.setVisibility(View.VISIBLE);

                    // Only when participants exist does this fragment take the switch over from
                    // the parent fragment.
                    swShareScreen.setOnCheckedChangeListener(this);

                    setupParticipants(meeting.principals);

                } else {


                    // Meeting without participants: switch disabled and greyed, no-participants
                    // label shown.
                    rvParticipants.setVisibility(View.GONE);
                    swShareScreen.setEnabled(false);
                    tvShareScreen.setTextColor(ContextCompat.getColor( getActivity(), R.color.CDAGrey));
                    tvLabelNoPart.setVisibility(View.VISIBLE);
                }

            } else {
                hideSharingControls();
            }

        }
        else{
            hideSharingControls();
        }

        return view;
    }

    @Override
    public void onStatus(int status, String message) {

    }

    @Override
    public void onClick(View v) {

        // The select-all and deselect-all buttons set every row in the adapter; any other click
        // forwards the view's tag as a status-2 command to the host activity, logging a missing
        // tag or a host that is not a StatusListener.
        if(v == btnDeselectAll || v == btnSelectAll) {
            if (shareAdapter != null) shareAdapter.selectAll(v == btnSelectAll);
        } else {
            try {
                String command = v.getTag().toString();
                try {
                    StatusListener listener = (StatusListener) getActivity();
                    listener.onStatus(2, command);
                } catch (Exception ex) {
                    Log.e("CDALOG", "Error passing command from AttachmentNoteFragment" + ex.getMessage());
                }
            } catch (Exception ex) {
                Log.d("CDALOG", "ERROR:" + ex.getMessage());

            }
        }


    }
}
