/*
 * Shows a popup listing a meeting's participants, either by invitation status or by attendance,
 * with filter rows and counts for each view. Participant links come from the in-memory current
 * meeting when one is loaded, otherwise from the meeting-to-principal data source, and each link
 * is paired with its principal record before it is handed to a UsersVisibilityAdapter. onCreate
 * reads the construction arguments. onCreateView loads the full list, checks the two viewing
 * capabilities, wires the tabs and filter rows with "OP:DATA" tags and computes the counts, and
 * onResume places the window near an anchor. Every tap goes through onClick, which either switches
 * tabs or rebuilds the adapter for the chosen filter, and display goes through the parent class's
 * priority queue.
 */
package com.dornetix.cda.Dialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dornetix.cda.App;
import com.dornetix.cda.CustomView.CDATextView;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.Meeting2PrincipalDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.DataSource.PrincipalDataSource;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.Meeting2Principal;
import com.dornetix.cda.Models.Principal;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda3.R;
import com.dornetix.cda.adapters.UsersVisibilityAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One click listener serves every tappable view, and each view's tag, not its id, selects the
 * action in onClick.
 */
public class ParticipantsDialog extends PriorityDialogFragment implements View.OnClickListener {

    /**
     * Parameters
     */
    private List<Meeting2Principal> meetingPrincipals;
    /**
     * Used only when no meeting is loaded in app state, as the key for the data-source lookup.
     */
    private String meetingId;
    /**
     * Company of the meeting, read in onCreateView; it scopes both capability checks and is passed
     * to every adapter, and stays null if the meeting is not found.
     */
    private String companyId;
    /**
     * When true, the lists show the meeting's guest links instead of its regular participants.
     */
    private boolean guests;
    /**
     * With guests, also lets links flagged isHidden through; without it they are skipped.
     */
    private boolean hidden;

    /**
     * Stuff
     */
    private static ParticipantsDialog instance = null;
    /**
     * Application singleton set in onCreate; both getters read its current meeting, so they must
     * not run before onCreate.
     */
    private App app;
    /**
     * Vertical offset of the window from the top edge, applied in onResume.
     */
    private int top;
    /**
     * Horizontal offset of the window measured from the end edge, because onResume uses END
     * gravity.
     */
    private int right;
    /**
     * Width of the anchor the arrow points at; onResume uses half of it for the arrow's end
     * margin.
     */
    private int width;
    /**
     * Result of the CanViewMeetingInviteStatus check; it gates the invites tab and every invite
     * filter in onClick.
     */
    private boolean canViewInvites;
    /**
     * Result of the CanViewMeetingPresences check; it gates the presences tab and both presence
     * filters in onClick.
     */
    private boolean canViewPresences;

    /**
     * View
     */
    private View rootView;
    private RecyclerView invitesList;
    private RecyclerView presencesList;
    private TextView title;
    private View presencesFilterLayout;
    private CDATextView invitesSelector;
    private CDATextView presencesSelector;

    private CDATextView allInvitesCount;
    private CDATextView pendingInvitesCount;
    private CDATextView refusedInvitesCount;
    private CDATextView allPresencesCount;
    private CDATextView pendingPresencesCount;

    private CDATextView allInvitesLabel;
    private CDATextView pendingInvitesLabel;
    private CDATextView refusedInvitesLabel;
    private CDATextView allPresencesLabel;
    private CDATextView pendingPresencesLabel;

    private View allInvitesIndicator;
    private View pendingInvitesIndicator;
    private View refusedInvitesIndicator;
    private View allPresencesIndicator;
    private View pendingPresencesIndicator;

    /**
     * Adapters
     */
    private List<Principal> principals;
    /**
     * Adapters are replaced rather than updated whenever a filter is tapped, so refreshAdapters
     * only reaches the current ones.
     */
    private UsersVisibilityAdapter invitesAdapter;
    private UsersVisibilityAdapter presencesAdapter;

    //region Getters
    private List<Principal> getPrincipalsByPresence(Boolean presence) {
        // Returns the participants whose presence flag equals presence, or all of them when
        // presence is null, and as a side effect replaces meetingPrincipals with the unfiltered
        // link list it scanned. Example: links with presence true, false, false and presence false
        // give two principals; presence null gives three.
        List<Principal> principals = new ArrayList<>();
        meetingPrincipals = new ArrayList<>();
        // A loaded current meeting wins over the data source, and meetingId is then ignored.
        if (app.state.currentMeeting != null) {
            if (guests == true) {
                for (Meeting2Principal m2p : app.state.currentMeeting.meeting2PrincipalsGuests) {
                    // Visible guests always pass; hidden ones pass only if the hidden argument was
                    // set.
                    if (!m2p.isHidden || (m2p.isHidden && hidden == true))
                        meetingPrincipals.add(m2p);
                }
            } else {
                // Regular participants are taken as the meeting's own list with no isHidden
                // filter, and meetingPrincipals then refers to that same list object.
                meetingPrincipals = app.state.currentMeeting.meeting2Principals;
            }
        } else
            meetingPrincipals = Meeting2PrincipalDataSource.getMeeting2PrincipalsByMeetingId(meetingId, guests, hidden);

        // A null presence short-circuits before the comparison, so the Boolean is only unboxed
        // when it holds a value.
        for (Meeting2Principal m2p : meetingPrincipals)
            if (presence == null || m2p.presence == presence) {
                // Links whose principal can't be found are dropped, so the result can be shorter
                // than meetingPrincipals.
                Principal p = PrincipalDataSource.getPrincipalById(m2p.pid);
                if (p != null) {
                    // Attaches the link to its principal so the adapter can read that link's
                    // status.
                    p.m2p = m2p;
                    principals.add(p);
                }
            }
        return principals;
    }

    /**
     * Loads links exactly as getPrincipalsByPresence does but filters on inviteStatus. Example:
     * links with statuses 0, 1, 2, 3 give four principals for -1, two (statuses 0 and 1) for 1,
     * and one for 3.
     */
    private List<Principal> getPrincipalsByInviteStatus(int inviteStatus) {
        List<Principal> principals = new ArrayList<>();
        // This overwrite of meetingPrincipals is what onCreateView later counts from.
        meetingPrincipals = new ArrayList<>();
        if (app.state.currentMeeting != null) {
            if (guests == true) {
                for (Meeting2Principal m2p : app.state.currentMeeting.meeting2PrincipalsGuests) {
                    if (!m2p.isHidden || (m2p.isHidden && hidden == true))
                        meetingPrincipals.add(m2p);
                }
            } else {
                meetingPrincipals = app.state.currentMeeting.meeting2Principals;
            }
        } else
            meetingPrincipals = Meeting2PrincipalDataSource.getMeeting2PrincipalsByMeetingId(meetingId, guests, hidden);
        // A negative status matches everything; status 1 also matches status 0
        for (Meeting2Principal m2p : meetingPrincipals)
            if (m2p.inviteStatus == inviteStatus || inviteStatus < 0 || (inviteStatus == 1 && m2p.inviteStatus == 0)) {
                Principal p = PrincipalDataSource.getPrincipalById(m2p.pid);
                if (p != null) {
                    p.m2p = m2p;
                    principals.add(p);
                }
            }
        return principals;
    }
    //endregion

    //region Intent handling

    public static ParticipantsDialog newInstance(String meetingId, boolean guests, boolean hidden, int top, int right, int width) {
        // Stores the arguments in a Bundle so the fragment can be recreated with them, and
        // onCreate reads them back. The new dialog is also kept in the static instance field,
        // which show passes to the queue.
        instance = new ParticipantsDialog();
        Bundle args = new Bundle();
        args.putString("MEETINGID", meetingId);
        args.putBoolean("GUESTS", guests);
        args.putBoolean("HIDDEN", hidden);
        args.putInt("TOP", top);
        args.putInt("RIGHT", right);
        args.putInt("WIDTH", width);
        instance.setArguments(args);
        return instance;
    }

    /**
     * getDimension returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid scaling twice;
     * the active selector gets the larger font_10 size and bold, the inactive one font_8 and
     * regular.
     */
    private void setSelectorActive(CDATextView selector, boolean active){
        selector.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(active ? R.dimen.font_10: R.dimen.font_8));
        if(active)
            selector.setBoldFont();
        else
            selector.setRegularFont();
    }

    /**
     * Resets all five filter rows to a regular font with a hidden indicator, then highlights only
     * the row named by filter; an unknown name leaves all five reset. It needs the label fields,
     * which onCreateView assigns only when meetingPrincipals is non-null.
     */
    private void showFilter(String filter){
        allInvitesLabel.setRegularFont();
        allInvitesCount.setRegularFont();
        allInvitesIndicator.setVisibility(View.GONE);
        pendingInvitesLabel.setRegularFont();
        pendingInvitesCount.setRegularFont();
        pendingInvitesIndicator.setVisibility(View.GONE);
        refusedInvitesLabel.setRegularFont();
        refusedInvitesCount.setRegularFont();
        refusedInvitesIndicator.setVisibility(View.GONE);
        allPresencesLabel.setRegularFont();
        allPresencesCount.setRegularFont();
        allPresencesIndicator.setVisibility(View.GONE);
        pendingPresencesLabel.setRegularFont();
        pendingPresencesCount.setRegularFont();
        pendingPresencesIndicator.setVisibility(View.GONE);

        switch (filter){
            case("IALL"): {
                allInvitesLabel.setBoldFont();
                allInvitesCount.setBoldFont();
                allInvitesIndicator.setVisibility(View.VISIBLE);
            }break;
            case("IPENDING"): {
                pendingInvitesLabel.setBoldFont();
                pendingInvitesCount.setBoldFont();
                pendingInvitesIndicator.setVisibility(View.VISIBLE);
            }break;
            case("IREFUSED"): {
                refusedInvitesLabel.setBoldFont();
                refusedInvitesCount.setBoldFont();
                refusedInvitesIndicator.setVisibility(View.VISIBLE);
            }break;
            case("PALL"): {
                allPresencesLabel.setBoldFont();
                allPresencesCount.setBoldFont();
                allPresencesIndicator.setVisibility(View.VISIBLE);
            }break;
            case("PPENDING"): {
                pendingPresencesLabel.setBoldFont();
                pendingPresencesCount.setBoldFont();
                pendingPresencesIndicator.setVisibility(View.VISIBLE);
            }break;
        }
    }
    //endregion

    //region Listeners

    @Override
    public void show(FragmentManager manager, String tag) {
        // Routes the request through the priority queue at medium priority, passing the most
        // recently created instance rather than this.
        showDefault(instance, manager, tag);
    }

    @Override
    public void showDialog(FragmentManager manager, String tag) {
        // Performs the actual display by calling DialogFragment.show directly, skipping the
        // overridden show so the dialog is not enqueued again.
        super.show(manager, tag);
    }

    @Override
    public void onClick(View view) {
        try {
            // Tags have the form OP:DATA; a view without a tag, or a tag without a colon, throws
            // here or on tag[1] and ends in the catch below.
            String[] tag = view.getTag().toString().split(":");
            String op = tag[0];
            String data = tag[1];
            if (op != null && data != null) {
                switch (op) {
                    case ("MAILTO"):
                    case ("MAILTOPEC"): {
                        // The address is encoded so characters such as spaces survive in the
                        // mailto URI; only the text before any second colon reaches it.
                        Uri uri = Uri.parse("mailto:" + Uri.encode(data))
                                .buildUpon()
                                .build();
                        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
                        // mail.
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_SENDTO, uri),
                                getString(R.string.label_send_mail)));
                    }
                    break;
                    case("INVITES"):{
                        // Returns before touching any view when the user lacks the right, so a
                        // disabled tab does nothing.
                        if(!canViewInvites)
                            return;
                        // The invites filter row has no field of its own, so it is looked up again
                        // from rootView on each tap.
                        View llFilterInvitesPrincipalDialog = rootView.findViewById(R.id.llFilterInvitesPrincipalDialog);
                        if(invitesList != null && presencesList!= null){
                            invitesList.setVisibility(View.VISIBLE);
                            presencesList.setVisibility(View.GONE);
                            llFilterInvitesPrincipalDialog.setVisibility(View.VISIBLE);
                            presencesFilterLayout.setVisibility(View.GONE);
                        }
                        if(invitesSelector != null)
                            setSelectorActive(invitesSelector, true);
                        // The other selector is restyled only when its tab is usable, so a
                        // disabled tab keeps its greyed look.
                        if(canViewPresences && presencesSelector != null)
                            setSelectorActive(presencesSelector, false);
                        if(title != null)
                            title.setText(R.string.label_invitation_status);
                    }break;
                    case("PRESENCES"):{
                        if(!canViewPresences)
                            return;
                        View llFilterInvitesPrincipalDialog = rootView.findViewById(R.id.llFilterInvitesPrincipalDialog);
                        if(invitesList!= null && presencesList!= null){
                            invitesList.setVisibility(View.GONE);
                            presencesList.setVisibility(View.VISIBLE);
                            llFilterInvitesPrincipalDialog.setVisibility(View.GONE);
                            presencesFilterLayout.setVisibility(View.VISIBLE);
                        }
                        // As in the invites case, a disabled invites tab is left with its greyed
                        // style.
                        if(canViewInvites && invitesSelector != null)
                            setSelectorActive(invitesSelector, false);
                        if(presencesSelector != null)
                            setSelectorActive(presencesSelector, true);
                        if(title != null)
                            title.setText(R.string.label_presence_status);
                    }break;
                    case("IALL"):{
                        if(!canViewInvites)
                            return;
                        showFilter("IALL");
                        // -1 lists all links; a new adapter is built on the new list and set on
                        // the RecyclerView, replacing the earlier one.
                        principals = getPrincipalsByInviteStatus(-1);
                        invitesAdapter = new UsersVisibilityAdapter(getActivity(), principals, companyId, UsersVisibilityAdapter.VisibilityMode.INVITE, guests);
                        invitesAdapter.notifyDataSetChanged();
                        if (invitesList != null)
                            invitesList.setAdapter(invitesAdapter);
                    }break;
                    case("IPENDING"):{
                        if(!canViewInvites)
                            return;
                        showFilter("IPENDING");
                        // Status 1 also brings in status 0 links, matching what onCreateView
                        // counts as pending invites.
                        principals = getPrincipalsByInviteStatus(1);
                        invitesAdapter = new UsersVisibilityAdapter(getActivity(), principals, companyId, UsersVisibilityAdapter.VisibilityMode.INVITE, guests);
                        invitesAdapter.notifyDataSetChanged();
                        if (invitesList != null)
                            invitesList.setAdapter(invitesAdapter);
                    }break;
                    case("IREFUSED"):{
                        if(!canViewInvites)
                            return;
                        showFilter("IREFUSED");
                        // Status 3 is the value onCreateView counts as refused.
                        principals = getPrincipalsByInviteStatus(3);
                        invitesAdapter = new UsersVisibilityAdapter(getActivity(), principals, companyId, UsersVisibilityAdapter.VisibilityMode.INVITE, guests);
                        invitesAdapter.notifyDataSetChanged();
                        if (invitesList != null)
                            invitesList.setAdapter(invitesAdapter);
                    }break;
                    case("PALL"):{
                        if(!canViewPresences)
                            return;
                        showFilter("PALL");
                        // null turns the presence filter off, so every link is listed.
                        principals = getPrincipalsByPresence(null);
                        presencesAdapter = new UsersVisibilityAdapter(getActivity(), principals, companyId, UsersVisibilityAdapter.VisibilityMode.PRESENCE, guests);
                        presencesAdapter.notifyDataSetChanged();
                        if (presencesList != null)
                            presencesList.setAdapter(presencesAdapter);
                    }break;
                    case("PPENDING"):{
                        if(!canViewPresences)
                            return;
                        showFilter("PPENDING");
                        // false keeps only links not yet marked present, the same ones counted as
                        // pending presences.
                        principals = getPrincipalsByPresence(false);
                        presencesAdapter = new UsersVisibilityAdapter(getActivity(), principals, companyId, UsersVisibilityAdapter.VisibilityMode.PRESENCE, guests);
                        presencesAdapter.notifyDataSetChanged();
                        if (presencesList != null)
                            presencesList.setAdapter(presencesAdapter);
                    }break;
                }
            }

        } catch (Exception ex) {
            // Any failure in a tap handler is logged and swallowed, so the dialog stays open.
            Log.d("CDALOG", "ERROR:" + ex.getMessage());

        }
    }

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the arguments stored by newInstance; with no arguments the fields keep their
        // defaults of null, 0 and false.
        super.onCreate(savedInstanceState);
        app = App.getInstance();
        Bundle args = getArguments();
        if (args != null) {
            meetingId = args.getString("MEETINGID");
            top = args.getInt("TOP");
            right = args.getInt("RIGHT");
            width = args.getInt("WIDTH");
            guests = args.getBoolean("GUESTS");
            hidden = args.getBoolean("HIDDEN");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_partecipants, container, false);

        // The title bar is removed and the window background made transparent, so only the
        // layout's own shape shows.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Loads every link up front; both adapters start on this same list, and the call also sets
        // meetingPrincipals for the counts further down.
        principals = getPrincipalsByInviteStatus(-1);

        // companyId must be resolved here, before the capability checks that depend on it.
        Meeting meeting = MeetingDataSource.getMeetingById(meetingId);
        if(meeting != null)
            companyId = meeting.cpid;
        // These two results decide which tab is shown first and which taps onClick accepts.
        canViewInvites = CapabilityDataSource.canUserPerformAction("CanViewMeetingInviteStatus", companyId);
        canViewPresences = CapabilityDataSource.canUserPerformAction("CanViewMeetingPresences", companyId);
        invitesAdapter = new UsersVisibilityAdapter(getActivity(), principals, companyId, UsersVisibilityAdapter.VisibilityMode.INVITE, guests);
        presencesAdapter = new UsersVisibilityAdapter(getActivity(), principals, companyId, UsersVisibilityAdapter.VisibilityMode.PRESENCE, guests);
        invitesAdapter.notifyDataSetChanged();
        presencesAdapter.notifyDataSetChanged();
        invitesList = rootView.findViewById(R.id.lvInvitesParticipantsDialog);
        invitesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        invitesList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        LinearLayout llFilterLayout = rootView.findViewById(R.id.llFilterInvitesPrincipalDialog);
        llFilterLayout.setBackgroundColor(ThemeStorage.getPrimaryColor());

        if(invitesList != null)
            invitesList.setAdapter(invitesAdapter);
        invitesSelector = rootView.findViewById(R.id.tvSelectInvitesParticipantDialog);
        // With invite rights the invites tab is the starting view; otherwise its selector is
        // greyed and gets no tag or listener, so tapping it does nothing.
        if(canViewInvites){
            invitesList.setVisibility(View.VISIBLE);
            llFilterLayout.setVisibility(View.VISIBLE);
            if(invitesSelector != null){
                invitesSelector.setTag("INVITES:GOTO");
                invitesSelector.setOnClickListener(this);
            }
        }
        else{
            invitesSelector.setTextColor(ContextCompat.getColor(requireContext(), R.color.greyC));
            invitesSelector.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.box_rounded_lower_left_button_disabled));
            llFilterLayout.setVisibility(View.GONE);
            invitesList.setVisibility(View.GONE);
        }

        presencesList = rootView.findViewById(R.id.lvPresenceParticipantsDialog);
        presencesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        presencesList.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        presencesFilterLayout = rootView.findViewById(R.id.llFilterPresencesPrincipalDialog);
        presencesFilterLayout.setBackgroundColor(ThemeStorage.getPrimaryColor());
        if(presencesList != null)
            presencesList.setAdapter(presencesAdapter);
        presencesSelector = rootView.findViewById(R.id.tvSelectPresencesParticipantDialog);

        title = rootView.findViewById(R.id.tvTitlePrincipalDialog);

        // The presences tab is shown here only when invites can't be viewed; otherwise it waits
        // until its selector is tapped.
        if(canViewPresences) {
            if(presencesSelector != null) {
                presencesSelector.setTag("PRESENCES:GOTO");
                presencesSelector.setOnClickListener(this);
            }

            if(!canViewInvites){
                presencesList.setVisibility(View.VISIBLE);
                presencesFilterLayout.setVisibility(View.VISIBLE);

                if(presencesSelector != null) {
                    // Styles the selector as selected with a blue background and white text, since
                    // it is the only usable tab.
                    presencesSelector.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.box_rounded_lower_right_blue));
                    presencesSelector.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
                }

                title.setText(R.string.label_presence_status);
            }
        }
        else {
            presencesSelector.setTextColor(ContextCompat.getColor(requireContext(), R.color.greyC));
            presencesSelector.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.box_rounded_lower_right_button_disabled));
            presencesFilterLayout.setVisibility(View.GONE);
            presencesList.setVisibility(View.GONE);
        }



        View buttons = rootView.findViewById(R.id.llButtonsParticipantDialog);
        buttons.setBackgroundColor(ThemeStorage.getPrimaryColor());
        View bottomSpacer = rootView.findViewById(R.id.vBottomSpacerParticipantDialog);

        // With neither right, the tab bar and title are hidden and the invites list, which holds
        // every link, is shown with a spacer below it.
        if(!canViewInvites && !canViewPresences){
            buttons.setVisibility(View.GONE);
            bottomSpacer.setVisibility(View.VISIBLE);
            invitesList.setVisibility(View.VISIBLE);
            title.setVisibility(View.GONE);
        }
        else {
            buttons.setVisibility(View.VISIBLE);
            bottomSpacer.setVisibility(View.GONE);
        }

        // Each filter row gets an OP:FILTER tag; onClick dispatches only on the part before the
        // colon.
        LinearLayout llAllInvitesParticipantDialog = rootView.findViewById(R.id.llAllInvitesParticipantDialog);
        if(llAllInvitesParticipantDialog != null) {
            llAllInvitesParticipantDialog.setTag("IALL:FILTER");
            llAllInvitesParticipantDialog.setOnClickListener(this);
        }
        LinearLayout llPendingInvitesParticipantDialog = rootView.findViewById(R.id.llPendingInvitesParticipantDialog);
        if(llPendingInvitesParticipantDialog != null) {
            llPendingInvitesParticipantDialog.setTag("IPENDING:FILTER");
            llPendingInvitesParticipantDialog.setOnClickListener(this);
        }
        LinearLayout llRefusedInvitesParticipantDialog = rootView.findViewById(R.id.llRefusedInvitesParticipantDialog);
        if(llRefusedInvitesParticipantDialog != null) {
            llRefusedInvitesParticipantDialog.setTag("IREFUSED:FILTER");
            llRefusedInvitesParticipantDialog.setOnClickListener(this);
        }
        LinearLayout llAllPresencesParticipantDialog = rootView.findViewById(R.id.llAllPresencesParticipantDialog);
        if(llAllPresencesParticipantDialog != null) {
            llAllPresencesParticipantDialog.setTag("PALL:FILTER");
            llAllPresencesParticipantDialog.setOnClickListener(this);
        }
        LinearLayout llPendingPresencesParticipantDialog = rootView.findViewById(R.id.llPendingPresencesParticipantDialog);
        if(llPendingPresencesParticipantDialog != null) {
            llPendingPresencesParticipantDialog.setTag("PPENDING:FILTER");
            llPendingPresencesParticipantDialog.setOnClickListener(this);
        }

        allInvitesIndicator = rootView.findViewById(R.id.tvAllInvitesParticipantIndicator);
        pendingInvitesIndicator = rootView.findViewById(R.id.tvPendingInvitesParticipantIndicator);
        refusedInvitesIndicator = rootView.findViewById(R.id.tvRefusedInvitesParticipantIndicator);
        allPresencesIndicator = rootView.findViewById(R.id.tvAllPresencesParticipantIndicator);
        pendingPresencesIndicator = rootView.findViewById(R.id.tvPendingPresencesParticipantIndicator);

        // The counts use meetingPrincipals from the -1 load above, so they include links whose
        // principal is missing, and "all" is that list's size on both tabs. Example: statuses 0,
        // 1, 2, 3 with presences false, true, true, false give all 4, pending invites 2, refused 1
        // and pending presences 2.
        if(this.meetingPrincipals != null){
            int countPendingInvite = 0;
            int countPRefused = 0;
            int countPendingPresence = 0;
            for(int i = 0; i < this.meetingPrincipals.size(); i++){
                Meeting2Principal item = meetingPrincipals.get(i);
                // Every status other than 2 and 3 counts as pending
                if (item.inviteStatus != 2) {
                    if (item.inviteStatus == 3)
                        countPRefused++;
                    else
                        countPendingInvite++;
                }
                // A false presence means the participant is not yet present.
                if(!item.presence)
                    countPendingPresence++;
            }
            allInvitesCount = rootView.findViewById(R.id.tvAllInvitesNumberParticipantDialog);
            // Formatting with LocaleManager.locale renders the digits in the app's chosen locale.
            allInvitesCount.setText(String.format(LocaleManager.locale, "(%d)", this.meetingPrincipals.size()));
            pendingInvitesCount = rootView.findViewById(R.id.tvPendingInvitesNumberParticipantDialog);
            pendingInvitesCount.setText(String.format(LocaleManager.locale, "(%d)", countPendingInvite));
            refusedInvitesCount = rootView.findViewById(R.id.tvRefusedInvitesNumberParticipantDialog);
            refusedInvitesCount.setText(String.format(LocaleManager.locale, "(%d)", countPRefused));
            allPresencesCount = rootView.findViewById(R.id.tvAllPresencesNumberParticipantDialog);
            allPresencesCount.setText(String.format(LocaleManager.locale, "(%d)", this.meetingPrincipals.size()));
            pendingPresencesCount = rootView.findViewById(R.id.tvPendingPresencesNumberParticipantDialog);
            pendingPresencesCount.setText(String.format(LocaleManager.locale, "(%d)", countPendingPresence));

            // The labels are looked up only inside this block, and showFilter depends on them.
            allInvitesLabel = rootView.findViewById(R.id.tvAllInvitesParticipantDialog);
            pendingInvitesLabel = rootView.findViewById(R.id.tvPendingInvitesParticipantDialog);
            refusedInvitesLabel = rootView.findViewById(R.id.tvRefusedInvitesParticipantDialog);
            allPresencesLabel = rootView.findViewById(R.id.tvAllPresencesParticipantDialog);
            pendingPresencesLabel = rootView.findViewById(R.id.tvPendingPresencesParticipantDialog);


        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The position is set in onResume, once the dialog window exists; with TOP|END gravity, x
        // and y are offsets from the end and top edges.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.END;
        params.y = top;
        params.x = right;
        getDialog().getWindow().setAttributes(params);

        View arrow = rootView.findViewById(R.id.ivArrowParticipantDialog);
        if(arrow != null){
            ViewGroup.MarginLayoutParams arrowParams = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
            // Gives the arrow an end margin of half the anchor width minus the size_2 dimension.
            // Example: a width of 200 px with size_2 at 4 px gives a margin of 96 px.
            arrowParams.setMargins(0, 0, (width / 2) - (int)getResources().getDimension(R.dimen.size_2), 0);

            // Tints the arrow with the theme's accent color, and requestLayout applies the new
            // margin.
            ViewUtils.setDrawableTint(arrow.getBackground(), ThemeStorage.getAccentColor());
            arrow.requestLayout();
        }
    }

    /**
     * Only re-renders the current adapters, which keep the list they were built with, so a change
     * must be made in those Principal or link objects, not in a new list.
     */
    public void refreshAdapters(){
        if(invitesAdapter != null)
            invitesAdapter.notifyDataSetChanged();
        if(presencesAdapter != null)
            presencesAdapter.notifyDataSetChanged();
    }
}
