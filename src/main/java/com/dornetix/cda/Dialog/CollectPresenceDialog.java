/*
 * Asks the signed-in principal to confirm presence at a meeting and sends the answer to the
 * server. Once the view exists, a background thread finds the principal in the current meeting and
 * requests the presence modes. onProgress routes the response by tag to showPresenceModes, which
 * either builds one radio button per mode or falls back to the layout's two buttons, then
 * preselects the stored choice. Confirm starts a second thread that reads the selection, writes it
 * into the principal and posts InsertPresence. The dialog is dismissed at once, so callers learn
 * the outcome only through getPresenceSubject.
 */
package com.dornetix.cda.Dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDALoadingIndicatorView;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.MeetingPresenceMode;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.List;

public class CollectPresenceDialog extends PriorityDialogFragment implements View.OnClickListener, SyncCallback {

    /**
     * Set by newInstance and passed to showDefault in show, so show displays the most recently
     * created dialog, not necessarily this one.
     */
    private static CollectPresenceDialog instance;
    private App app;

    private String meetingId;
    private String meetingSubject;
    private String presenceByPersonLabel;
    private String notPresentLabel;

    private Principal principal;

    /**
     * Cleared just before the insert request and set by onError; the next onProgress call reads
     * it.
     */
    private boolean hasError;

    private CDALoadingIndicatorView loadingIndicator;
    private RadioGroup modesGroup;
    private RadioButton notPresentButton;
    private RadioButton presentByPersonButton;
    private EditText commentInput;

    private TextView modesHeader;

    /**
     * Emits the principal's new presence flag after a successful insert, or an error when the
     * insert fails. As a PublishSubject it delivers only to observers already subscribed at that
     * moment, and after onError it emits nothing more.
     */
    private final PublishSubject<Boolean> presenceSubject = PublishSubject.create();

    public CollectPresenceDialog() {
    }

    @Override
    public void showDialog(FragmentManager supportFragmentManager, String tag) {
        // Calls the superclass show directly, bypassing the showDefault routing of the overridden
        // show below.
        super.show(supportFragmentManager, tag);
    }

    private Runnable fetchModesTask = new Runnable() {
        @Override
        public void run() {
            // Without a current meeting nothing is requested. The principal is looked up before
            // the request so it is set when the modes response reaches showPresenceModes. The
            // modes are requested by the meeting's catid.
            if(app.state.currentMeeting != null) {
                findCurrentPrincipal();
                RequestManager.getInstance().getMeetingPresenceModes(CollectPresenceDialog.this, app.state.currentMeeting.catid);
            }
        }
    };

    /**
     * Builds the choice list from a modes JSON response. Ids are assigned in order: not present
     * gets 0 with tag "", present by person gets 1 with tag "1" on servers supporting 4.6.7, and
     * then each mode gets the next id with its own id as tag. Example: three modes on a 4.6.7
     * server give ids 0, 1, 2, 3, 4; on an older server they give 0, 1, 2, 3.
     * selectCurrentPresence and submitPresenceTask rely on these ids and tags.
     */
    private void showPresenceModes(String response) {
        loadingIndicator.setVisibility(View.GONE);

        List<MeetingPresenceMode> modes = MeetingPresenceMode.fromJSON(response);
        if(modes != null && modes.size() > 0) {

            // The layout's fixed buttons are hidden, and the generated buttons take their place
            // inside modesGroup.
            notPresentButton.setVisibility(View.GONE);
            presentByPersonButton.setVisibility(View.GONE);

            if(modesGroup != null) {
                int index = 0;

                RadioButton notPresentButton = new RadioButton(getActivity());
                notPresentButton.setId(index);
                notPresentButton.setText(notPresentLabel);
                notPresentButton.setTag("");
                modesGroup.addView(notPresentButton);

                if (ServerVersionChecker.isVersionSupported("4.6.7")) {
                    index++;

                    RadioButton presentByPerson = new RadioButton(getActivity());
                    presentByPerson.setId(index);
                    presentByPerson.setText(presenceByPersonLabel);
                    presentByPerson.setTag("1");
                    modesGroup.addView(presentByPerson);
                }

                for (MeetingPresenceMode mode: modes) {
                    index++;
                    RadioButton newButton = new RadioButton(getActivity());
                    newButton.setId(index);
                    newButton.setText(mode.description);
                    newButton.setTag(mode.id);
                    modesGroup.addView(newButton);
                }
            }

            selectCurrentPresence();
        }
        else {
            // With a null or empty mode list, the group and its header are hidden and the fixed
            // buttons are used instead. Present by person is preselected only when the principal
            // is present and the server supports it; otherwise not present is preselected.
            modesGroup.setVisibility(View.GONE);
            modesHeader.setVisibility(View.GONE);
            notPresentButton.setVisibility(View.VISIBLE);

            if (ServerVersionChecker.isVersionSupported("4.6.7")) {
                presentByPersonButton.setVisibility(View.VISIBLE);
            }

            if(principal != null && principal.presence && ServerVersionChecker.isVersionSupported("4.6.7")) {
                presentByPersonButton.setChecked(true);
            } else {
                notPresentButton.setChecked(true);
            }
        }

        // Runs in both branches, so an earlier note is restored whether modes were loaded or not.
        if(principal != null && commentInput != null && StringUtils.isValid(principal.presenceNote)) {
            commentInput.setText(principal.presenceNote);
        }
    }

    /**
     * Takes the first meeting principal whose pid matches the signed-in principal. With no match,
     * principal stays null and every principal-dependent step in this class is skipped.
     */
    private void findCurrentPrincipal() {
        for (Principal p: app.state.currentMeeting.principals) {
            if(p.pid.equals(app.state.principal.pid)) {
                principal = p;
                break;
            }
        }
    }

    /**
     * Replaces the static instance on each call. The arguments travel in a Bundle, so they survive
     * fragment recreation and are read back in onCreate.
     */
    public static CollectPresenceDialog newInstance(int target, String meetingId, String meetingSubject) {
        instance = new CollectPresenceDialog();

        Bundle args = new Bundle();

        args.putInt("TARGET", target);
        args.putString("MEETINGID", meetingId);
        args.putString("MEETINGSUBJECT", meetingSubject);

        instance.setArguments(args);

        return instance;
    }

    /**
     * Checks the radio button that matches the principal's stored presence. When the principal is
     * present with a mode id, or the server is older than 4.6.7, the button whose tag equals that
     * id is checked. If no such button exists, findViewWithTag yields null, and the
     * NullPointerException from getId sends control to the fallback.
     */
    private void selectCurrentPresence() {
        // Offset of the first selectable id used by the fallback below
        int index = 0;
        if(principal != null && principal.presence) {
            try {
                if(!ServerVersionChecker.isVersionSupported("4.6.7") || !principal.presenceModeId.isEmpty()) {
                    View button = modesGroup.findViewWithTag(principal.presenceModeId);
                    modesGroup.check(button.getId());
                }
                else {
                    // On a newer server, a principal who is present but has no mode id counts as
                    // present by person, which is id 1.
                    index = 1;
                    modesGroup.check(1);
                }
            } catch (NullPointerException ignored) {
                // With index 0, a newer server maps mode "1", or an empty mode while present, to
                // id 1 (present by person). Every other case checks id 0 (not present).
                if(ServerVersionChecker.isVersionSupported("4.6.7")) {
                    if(principal.presenceModeId.equals("1")) {
                        modesGroup.check(index + 1);
                        return;
                    } else if(principal.presence && principal.presenceModeId.isEmpty()) {
                        modesGroup.check(index + 1);
                        return;
                    }
                }

                modesGroup.check(index);
            }
        }
        else {
            // An absent principal, or none found, preselects id 0, which is not present.
            modesGroup.check(0);
        }
    }

    /**
     * Runs on a worker thread started by onClick. The mode id comes from the checked generated
     * button's tag. With the fixed buttons instead, present by person yields "1", a checked not
     * present yields "", and neither checked yields notPresentLabel.
     */
    private Runnable submitPresenceTask = new Runnable() {
        @Override
        public void run() {
            String presenceModeId = "";
            String note = "";
            if(modesGroup != null && modesGroup.getChildCount() > 0 && modesGroup.getCheckedRadioButtonId() != -1) {
                View childView = modesGroup.findViewById(modesGroup.getCheckedRadioButtonId());
                presenceModeId = (String)childView.getTag();
            } else if (notPresentButton != null && presentByPersonButton != null) {
                if(presentByPersonButton.isChecked()) {
                    presenceModeId = "1";
                } else if(!notPresentButton.isChecked()) {
                    presenceModeId = notPresentLabel;
                }
            }

            if(commentInput != null) {
                note = commentInput.getText().toString();
            }
            if(principal != null) {
                // presence is true unless the id is blank or equals notPresentLabel. Example: tag
                // "1" gives true, and tag "" gives false.
                principal.presence = !notPresentLabel.equals(presenceModeId) && !StringUtils.isBlank(presenceModeId);
                principal.presenceModeId = presenceModeId;
                principal.presenceNote = note;
            }

            // The principal is updated before the request, so presenceSubject emits the new value
            // on success. A failed modes request does not count against the insert.
            hasError = false;
            RequestManager.getInstance().insertPresence(CollectPresenceDialog.this, meetingId, presenceModeId, note);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = App.getInstance();
        if(getArguments() != null) {
            meetingId = getArguments().getString("MEETINGID");
            meetingSubject = getArguments().getString("MEETINGSUBJECT");
        }

        // Resolved here because submitPresenceTask compares ids against notPresentLabel and
        // showPresenceModes uses both labels as button text.
        notPresentLabel = getString(R.string.label_not_present);
        presenceByPersonLabel = getString(R.string.label_presence_by_person);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_collect_presence, container, false);
        // Window setup: no title bar, a transparent window background, and the soft keyboard
        // hidden when the dialog opens.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Not cancelable, so the dialog closes only through Not now or Confirm.
        setCancelable(false);

        TextView dialogCollectPresenceTitle = rootView.findViewById(R.id.dialogCollectPresenceTitle);

        String title = getString(R.string.label_confirm_presence);
        // Example: with the subject "Board", the title becomes the confirm label followed by ":
        // Board". A blank subject leaves the plain label.
        if(StringUtils.isValid(meetingSubject)) {
            title = String.format("%s: %s", title, meetingSubject);
        }

        dialogCollectPresenceTitle.setText(title);

        dialogCollectPresenceTitle.setBackgroundColor(ThemeStorage.getPrimaryColor());
        modesHeader = rootView.findViewById(R.id.dialogCollectPresenceHeaderModes);
        rootView.findViewById(R.id.dialogCollectPresenceButtonContainer).setBackgroundColor(ThemeStorage.getPrimaryColor());

        TextView tvCollectMessage = rootView.findViewById(R.id.tvMessageCollectBoxPresence);
        tvCollectMessage.setText(String.format(getString(R.string.format_precence_collect_message), meetingSubject));

        View notNowButton = rootView.findViewById(R.id.tvNotNowCollectPresenceDialog);
        notNowButton.setTag(String.format("%s:%s","NOTNOW", this.meetingId));
        View confirmButton = rootView.findViewById(R.id.tvConfirmCollectPresenceDialog);
                confirmButton.setTag(String.format("%s:%s","PRESENCE", this.meetingId));


        notNowButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        loadingIndicator = rootView.findViewById(R.id.dialogCollectPresenceLoadingListModes);

        modesGroup = (RadioGroup) rootView.findViewById(R.id.dialogCollectPresenceAddServerConnectionType);
        notPresentButton = (RadioButton) rootView.findViewById(R.id.radioUncollectPresence);
        presentByPersonButton = (RadioButton) rootView.findViewById(R.id.radioPresenceByPerson);
        commentInput = (EditText) rootView.findViewById(R.id.dialogCollectPresenceComment);
        commentInput.clearFocus();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The fetch starts only here, after onCreateView has bound the views that the response
        // handler fills.
        new Thread(fetchModesTask).start();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Passes the static instance set by newInstance to showDefault, rather than this.
        showDefault(instance, manager, tag);
    }

    @Override
    public void onTaskStart() {

    }

    @Override
    public void onProgress(String response, String tag) {
        // A failed request (onError set hasError, or the server answered errors) ends the
        // presence subject with an error for the insert, and shows the layout's own buttons
        // in place of the modes list.
        if (!hasError && StringUtils.isValid(response) && !ChangePasswordDialog.hasErrors(response)) {
            // The tag names the request that produced the response. Any tag other than these two
            // is ignored on success.
            switch (tag) {
                case "InsertPresence":
                    if(principal != null) {
                        presenceSubject.onNext(principal.presence);
                    }
                    break;
                case "GetMeetingPresenceModes":
                    showPresenceModes(response);
                    break;
            }
        } else if (tag.equals("InsertPresence")) {
            presenceSubject.onError(new Exception(response));
        } else {
            showPresenceModes("");
        }

    }

    @Override
    public void onClick(View clickedView) {
        // Only Confirm submits. Both buttons dismiss right away, before the insert request
        // completes.
        if(clickedView.getId() == R.id.tvConfirmCollectPresenceDialog) {
            new Thread(submitPresenceTask).start();
        }

        this.dismiss();
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onError(Exception e) {
        // Only records the failure; the next onProgress call decides what to show or emit.
        hasError = true;
    }

    /**
     * Exposes the subject only as an Observable. Callers must subscribe before Confirm is tapped,
     * because emissions made before subscribing are lost.
     */
    public io.reactivex.rxjava3.core.Observable<Boolean> getPresenceSubject() {
        return presenceSubject;
    }
}
