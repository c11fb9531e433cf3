/*
 * Drives the screen for one meeting: a header with date, place, participants and guests, a status
 * bar with open, close and presence-collection actions, and a list of agenda points. Two routes
 * carry all input. onClick matches known views first, then "TYPE:VALUE" tags on views. onStatus
 * splits dialog answers of the same form, and onProgress switches on the message name of finished
 * requests and tasks. State is shared through app.state.currentMeeting and the local meeting
 * field, which are reloaded together from the database. onCreate restores the meeting,
 * onCreateView finds the fixed views, and onResume posts updateViewRunnable and starts the update
 * checker. A status change runs from a confirm dialog to onStatus, which records pendingStatus and
 * sends it, to onProgress, which applies pendingStatus only on an OK answer.
 */
package com.dornetix.cda.Fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.dornetix.cda.Activity.AttachmentDialogActivity;
import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.CapabilityDataSource;
import com.dornetix.cda.DataSource.Meeting2PrincipalDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.DataSource.MeetingPointDataSource;
import com.dornetix.cda.DataSource.NoteDataSource;
import com.dornetix.cda.DataSource.PrincipalDataSource;
import com.dornetix.cda.DataSource.VotazioneDataSource;
import com.dornetix.cda.Dialog.AudioNoteDialog;
import com.dornetix.cda.Dialog.AudioRepository;
import com.dornetix.cda.Dialog.CollectPresenceDialog;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Dialog.MeetingPointInfoDialog;
import com.dornetix.cda.Dialog.MinutesDialog;
import com.dornetix.cda.Dialog.NotesDialog;
import com.dornetix.cda.Dialog.ParticipantsDialog;
import com.dornetix.cda.Dialog.PollDialog;
import com.dornetix.cda.Dialog.SpeakersDetailDialog;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Helpers.ThemeStorage;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.Meeting2Principal;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Models.Note;
import com.dornetix.cda.Models.ServerResponse;
import com.dornetix.cda.Models.Votazione;
import com.dornetix.cda.Utils.ConversationNotifier;
import com.dornetix.cda.Utils.ImageUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ScreenUtils;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.ViewUtils;
import com.dornetix.cda.adapters.MeetingPointAdapter;
import com.dornetix.cda.annotation.AnnotationSyncManager;
import com.dornetix.cda.annotation.AttachmentNavigator;
import com.dornetix.cda.annotation.MeetingUpdateChecker;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import android.database.sqlite.SQLiteConstraintException;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleMeetingFragment  extends BaseFragment implements View.OnClickListener, SyncCallback {

    /**
     * The action layouts are looked up again and rewired on each bindMeetingStatus, so onClick
     * compares against whatever views were bound last.
     */
    private RelativeLayout backToPreviousLayout;
    private LinearLayout openActionLayout, presenceCollectLayout, closeActionLayout, statusBarLayout, presenceStatusLayout;
    private RelativeLayout attachmentLayout,minutesLayout;
    private View participantsCell;
    private View guestsCell;
    private View videoConferenceCell;
    /**
     * Blocks a second tap on the attachment, point-attachment and map actions while one is
     * starting; error paths in onClick and each onResume set it back to false.
     */
    private boolean actionInProgress = false;
    /**
     * Raw server answer handed from the GetAttachmentByATID case to storeAttachmentRunnable; it is
     * written and read under the lock on that runnable and set back to null after each run.
     */
    private  String pendingResponse3;
    private  String currentAtid;
    /**
     * Created anew on each onResume and started only when the meeting has no update waiting; the
     * StoreMeetingDetail case restarts it, so it must not be used before the first onResume.
     */
    private MeetingUpdateChecker meetingStats;
    private RecyclerView meetingPointsList;
    private MeetingPointAdapter meetingPointsAdapter;
    private SwipeRefreshLayout refreshLayout;
    private ParticipantsDialog participantsDialog;
    private Votazione currentPoll;
    private AudioRepository speechToTextDialog;
    private NotesDialog mpNoteDialog;
    private PollDialog pollDialog;
    private SpeakersDetailDialog speakersDialog;
    private AttachmentNavigator attachmentDownloader;
    /**
     * Set when the textual note screen is opened so that the next onResume reloads the meeting
     * from the database once, then clears it.
     */
    private boolean reloadPending = false;
    private Meeting2Principal currentParticipant;
    private View conversationsActionView;
    private Meeting meeting;
    /**
     * Target status sent with setMeetingStatus and copied into meeting.status when the server
     * answers OK; -1 is the start value and is also what the presence toggle sends as its status
     * argument.
     */
    private int pendingStatus = -1;
    private boolean lastOpenFromExternal = true;
    private View.OnClickListener clickListener;
    private SyncCallback listener;
    /**
     * Created in onCreate with the no-argument constructor, so it posts to the looper of the
     * thread that created the fragment; updateViewRunnable always runs through it.
     */
    private Handler handler4;
    /**
     * Rebuilds the agenda list and the status bar from the meeting. Points are loaded from the
     * database only when the list is null, then each one is filled before the adapter is built. A
     * meeting with zero points skips the adapter but still rebinds the status bar. The refresh
     * runnable is posted at the end in every case, even with no meeting.
     */
    Runnable updateViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (meeting != null) {
                if (meeting.meetingPoints == null) {
                    meeting.meetingPoints = MeetingPointDataSource.getMeetingPointByMeetingId(meeting.mid);
                }
                if (meeting.meetingPoints != null) {
                    if (meeting.meetingPoints.size() > 0) {
                        for (int i = 0; i < meeting.meetingPoints.size(); i++) {
                            MeetingPointDataSource.FillMeetingPoint(meeting.meetingPoints.get(i));
                        }
                        // Must run after the points are filled, since it reads their attachments
                        // and may drop the meeting's offline mark, which changes the options menu.
                        checkOfflineAttachments();
                        // The adapter gets its two capability checks, for draft points and point
                        // tags, evaluated once here against the meeting's cpid, so a change of
                        // rights shows only after the next rebuild.
                        meetingPointsAdapter = new MeetingPointAdapter(clickListener, getActivity(), meeting.meetingPoints,
                                CapabilityDataSource.canUserPerformAction("CanViewDraftMeetingPoints", meeting.cpid),CapabilityDataSource.canUserPerformAction("CanViewMeetingPointTags", meeting.cpid),
                                app.state.showNotifications, app.state.allowCache, app.state.importFile.isSavedInTmpFolder());
                        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                        meetingPointsList.setLayoutManager(layoutManager);
                        meetingPointsList.setHasFixedSize(false);
                        meetingPointsList.setAdapter(meetingPointsAdapter);
                        meetingPointsList.setVisibility(View.VISIBLE);
                    }
                    // Runs whenever a point list exists, empty or not; with a null list the status
                    // bar is left as it was.
                    bindMeetingStatus(getView());
                }
                showUpdateAvailableMenu(false);
            }
            // Posted outside the null check on meeting, so the refresh runnable fires even when
            // there is nothing to show.
            handler.post(getRefreshRunnable());
        }
    };

    /**
     * Checked in order: a locked meeting (status 90) shows the locked dialog, a guest gets the
     * offline dialog, and only then does the time window decide. The "CONFIRMOPEN:MEETING" action
     * matches the CONFIRMOPEN case of onStatus, which computes the target status from the current
     * one.
     */
    private void handleOpenMeeting() {
        if (meeting.status == 90) {
            showMeetingLockedDialog();
        }else if (app.state.isGuest) {
            showOfflineDialog();
        } else {
            // The meeting can be opened only from 6 hours before its start to 6 hours after it.
            if (isWithinMeetingWindow()) {
                showConfirmStatusDialog("CONFIRMOPEN:MEETING");
            } else {
                showOutOfDateDialog(getString(R.string.cannot_open_meeting));
            }
        }
    }
    /**
     * Runs on a worker thread from the GetAttachmentByATID case. It reads DATA.Attachment from
     * pendingResponse3 and runs a StoreTask for "StoreAttachment" with listener, which onResume
     * sets to this fragment. That task's result comes back to the StoreAttachment case of
     * onProgress.
     */
    private Runnable storeAttachmentRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                AsyncTask<Object, Void, String> task = new StoreTask(listener);
                // A missing DATA or Attachment key, or a null pendingResponse3, throws here and
                // lands in the first catch, which reports the raw answer as an error.
                JSONObject dataContent = (new JSONObject(pendingResponse3)).getJSONObject("DATA");
                JSONObject item = dataContent.getJSONObject("Attachment");
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "StoreAttachment", app, item);
            } catch (Exception e) {
                Log.d("CDALOG", "ERROR:" + e.getMessage());
                // The refresh runnable is posted 10 ms later on both failure paths, so the screen
                // is refreshed even though no store task runs.
                handleErrorResponse(pendingResponse3);
                handler.postDelayed(getRefreshRunnable(), 10);
            } catch (OutOfMemoryError e) {
                Log.d("CDALOG", "ERROR:" + e.getMessage());
                handler.postDelayed(getRefreshRunnable(), 10);
            }
            // Cleared after success or failure, so a later run never reuses an old answer.
            pendingResponse3 = null;
        }
    };

    /**
     * Writes the meeting to the database; onProgress starts it on a new thread after a status
     * change so the write stays off the thread running the callback.
     */
    private Runnable updateMeetingRunnable = new Runnable() {
        @Override
        public void run() {
            MeetingDataSource.updateMeeting(meeting);
        }
    };

    /**
     * Run on its own thread by refreshMeetingAfterUpdate for non-guests, so the call it makes does
     * not block the caller.
     */
    private Runnable reloadRunnable = () -> {
        registerForUpdates();
    };

    /**
     * The third argument is sent as NOTE_CANNOTE: TEXTNOTE passes true for a new note, and the
     * open paths pass the note capability check. Both flags are set before starting the activity
     * so that onResume reloads the meeting on return and the attachment guard holds until then. A
     * null noteId with an mpid asks for a new note on that point. A noteId with a null mpid opens
     * an existing one.
     */
    private void openTextualNote(String noteId, String mpid, boolean viewOnly) {
        actionInProgress = true;
        reloadPending = true;
        Intent intent = new Intent(getActivity(), com.dornetix.cda.Activity.TextualNoteActivity.class);
        // NOTE_ATID and NOTE_HATID are sent empty, since these notes belong to the meeting or a
        // point, not to an attachment.
        intent.putExtra("NOTE_CANNOTE", viewOnly);
        intent.putExtra("NOTE_ID", noteId);
        intent.putExtra("NOTE_MID", meeting.mid);
        intent.putExtra("NOTE_MPID", mpid);
        intent.putExtra("NOTE_ATID", "");
        intent.putExtra("NOTE_HATID", "");
        intent.putExtra("NOTE_WRITE_ONLY", false);
        startActivity(intent);
    }

    /**
     * Shows the loading progress, then starts the meeting detail and stats services together;
     * reloading the meeting from the database is done in the StoreMeetingDetail case of
     * onProgress.
     */
    private void requestMeetingDetail() {
        handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
        ServiceManager.getInstance().startServices(getActivity(), ServiceManager.ServiceType.GET_MEETING_DETAIL, ServiceManager.ServiceType.UPDATE_STATS);
    }

    /**
     * Removes the speech-to-text fragment added in showSpeechToTextDialog. Any failure of the
     * transaction, such as a null dialog or a state that no longer allows commits, is swallowed so
     * onPause can go on.
     */
    private void clearSpeechToTextDialog() {
        try {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.remove(speechToTextDialog);
            ft.commit();
        } catch (Exception e) {
        }
        // Resets the list's bottom padding even when the removal failed.
        setListBottomPadding(0);
    }

    /**
     * Does nothing without a meeting; the dialog's answer is delivered later through its subject,
     * not on return from this method.
     */
    private void showPresenceCollectDialog() {
        if (meeting != null) {
            CollectPresenceDialog presenceDialog = CollectPresenceDialog.newInstance(2, meeting.mid, meeting.subject);
            presenceDialog.show(getChildFragmentManager(), "collect_presence");
            // The dialog's answer comes back through its presence subject and is saved as this
            // user's presence; a failed save is shown as the server's error.
            presenceDialog.getPresenceSubject().subscribe((io.reactivex.rxjava3.functions.Consumer<? super Boolean>) isPresent -> savePresence(isPresent),
                    error -> handleErrorResponse(error.getMessage()));
        }
    }

    /**
     * The dialog is placed from the tapped view's screen geometry; a null view puts it at all-zero
     * offsets. offsetX is the distance from the view's left edge to the screen's right edge:
     * screen 1200, view width 100 and right edge 1000 give 1200 + 100 - 1000 = 300.
     */
    private void showMeetingPointNoteDialog(final View theClickedView, String mpid) {
        int offsetX = 0, offsetY = 0, itemHeight = 0, itemWidth = 0;
        if (theClickedView != null) {
            // Equal to screen width minus the view's left edge, because its right edge minus its
            // width is its left edge.
            offsetX = ScreenUtils.getScreenWidth(getActivity()) + theClickedView.getWidth() - ViewUtils.getRightRelativeTo(theClickedView, null);
            offsetY = ViewUtils.getTopRelativeTo(theClickedView, null);
            itemWidth = theClickedView.getWidth();
            itemHeight = theClickedView.getHeight();
        }
        mpNoteDialog = NotesDialog
                .newInstance(2, meeting.cpid,meeting.mid,mpid,offsetY, offsetX, itemHeight, itemWidth);
        mpNoteDialog.show(getActivity().getSupportFragmentManager(), "mpnote");
    }

    /**
     * Inserts the participant row first and falls back to an update when the row already exists,
     * which shows up as a constraint exception. When no participant is known it is looked up by
     * meeting and principal id. If found, the method calls itself once, and that second call takes
     * the save branch because currentParticipant is now set. If not found, nothing is saved.
     */
    private void savePresence(Boolean isPresent) {
        if (currentParticipant != null) {
            currentParticipant.presence = isPresent;
            try {
                Meeting2PrincipalDataSource.insertMeeting2Principal(currentParticipant);
            } catch (SQLiteConstraintException e) {
                Meeting2PrincipalDataSource.updateMeeting2Principal(currentParticipant);
            }
            bindMeetingStatus(getView());
        } else {
            // A participant missing from the database leaves the presence unsaved and the status
            // bar unchanged.
            currentParticipant = Meeting2PrincipalDataSource.getMeeting2PrincipalsByMeetingIdAndPrincipalId(meeting.mid, app.state.principal.pid);
            if (currentParticipant != null) {
                savePresence(isPresent);
            }
        }
    }

    /**
     * Rebinds the header, the status bar, the attachment and minutes badges and the presence box,
     * and does nothing when the view or meeting is null. Status codes map to labels: 10 preview,
     * 20 published, 30 opened, 40 closed and 90 locked. The actions shown follow from them: open
     * at 20, back, presence and close at 30, back at 40. Any other code leaves the label and
     * actions as they were.
     */
    private void bindMeetingStatus(View view) {
        if (view != null && meeting != null) {
            updateHeader();
            RelativeLayout secondLayout;
            View separator = view.findViewById(R.id.vSeparatorMeetingStatus);
            TextView statusText = (TextView) view.findViewById(R.id.tvStatusState);
            TextView dateText = (TextView) view.findViewById(R.id.tvStatusTime);
            LinearLayout actionLayout = (LinearLayout) view.findViewById(R.id.llMeetingStatusActions);
            ImageView presenceCollectInfo = (ImageView) view.findViewById(R.id.ivStatusRaccoltaPresenze);
            backToPreviousLayout = (RelativeLayout) view.findViewById(R.id.rlStatusBackToPrevious);
            openActionLayout = (LinearLayout) view.findViewById(R.id.llStatusApri);
            presenceCollectLayout = (LinearLayout) view.findViewById(R.id.llStatusRaccoltaPresenze);
            closeActionLayout = (LinearLayout) view.findViewById(R.id.llStatusChiudi);
            backToPreviousLayout.setOnClickListener(this);
            openActionLayout.setOnClickListener(this);
            presenceCollectLayout.setOnClickListener(this);
            closeActionLayout.setOnClickListener(this);
            // Uses the device default locale, while updateHeader formats with
            // LocaleManager.locale.
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
            if (meeting != null) {
                dateText.setVisibility(View.VISIBLE);
                // The action-bar visibility set in these cases is overridden by the tablet check
                // further down; the switch still decides which of the four actions inside it are
                // visible.
                switch (meeting.status) {
                    case 10:
                        statusText.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.meetingStatusPreview));
                        statusText.setText(getString(R.string.label_PREVIEW));
                        actionLayout.setVisibility(View.INVISIBLE);
                        dateText.setVisibility(View.GONE);
                        break;
                    case 20:
                        statusText.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.meetingStatusPublished));
                        statusText.setText(getString(R.string.label_PUBLISHED));
                        actionLayout.setVisibility(View.VISIBLE);
                        backToPreviousLayout.setVisibility(View.GONE);
                        openActionLayout.setVisibility(View.VISIBLE);
                        presenceCollectLayout.setVisibility(View.GONE);
                        closeActionLayout.setVisibility(View.GONE);
                        dateText.setVisibility(View.GONE);
                        break;
                    case 30:
                        statusText.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.meetingStatusOpened));
                        statusText.setText(getString(R.string.label_OPENED));
                        actionLayout.setVisibility(View.VISIBLE);
                        backToPreviousLayout.setVisibility(View.VISIBLE);
                        openActionLayout.setVisibility(View.GONE);
                        presenceCollectLayout.setVisibility(View.VISIBLE);
                        closeActionLayout.setVisibility(View.VISIBLE);
                        if (meeting.openingDate != null) {
                            dateText.setText(timeFormat.format(meeting.openingDate));
                        } else {
                            dateText.setVisibility(View.GONE);
                        }
                        break;
                    case 40:
                        statusText.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.meetingStatusClosed));
                        statusText.setText(getString(R.string.label_CLOSED));
                        actionLayout.setVisibility(View.VISIBLE);
                        backToPreviousLayout.setVisibility(View.VISIBLE);
                        openActionLayout.setVisibility(View.GONE);
                        presenceCollectLayout.setVisibility(View.GONE);
                        closeActionLayout.setVisibility(View.GONE);
                        if (meeting.endDate != null || meeting.effectiveEndDate != null) {
                            dateText.setText(timeFormat.format(
                                    (meeting.effectiveEndDate != null ? meeting.effectiveEndDate : meeting.endDate))
                            );
                        } else {
                            dateText.setVisibility(View.GONE);
                        }
                        break;
                    case 90:
                        statusText.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.meetingStatusLocked));
                        statusText.setText(getString(R.string.label_LOCKED));
                        actionLayout.setVisibility(View.INVISIBLE);
                        dateText.setVisibility(View.GONE);
                        break;
                }
                // The drawable follows presenceCollect alone, whatever the status; the presence
                // action itself is visible only at status 30.
                presenceCollectInfo.setImageDrawable(ContextCompat.getDrawable(getActivity(), meeting.presenceCollect
                        ? R.mipmap.ic_lucchetto_aperto : R.mipmap.ic_lucchetto_chiuso));
                // Actions are shown only on a tablet, for a status other than 90 or 10, and when
                // the user may change the meeting status. The bar takes the admin colours only
                // then; otherwise it goes white with an accent separator.
                if (App.getInstance().isTablet()) {
                    if (meeting.status == 90 || meeting.status == 10 ||
                            !CapabilityDataSource.canUserPerformAction("CanChangeMeetingStatus", meeting.cpid)) {
                        actionLayout.setVisibility(View.INVISIBLE);
                        statusBarLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                        separator.setBackgroundColor(ThemeStorage.getAccentColor());
                    } else {
                        actionLayout.setVisibility(View.VISIBLE);
                        statusBarLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.meeting_admin_bar));
                        separator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.meeting_admin_line));
                    }
                } else {
                    actionLayout.setVisibility(View.INVISIBLE);
                    statusBarLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.white));
                    separator.setBackgroundColor(ThemeStorage.getAccentColor());
                }

                attachmentLayout = (RelativeLayout) view.findViewById(R.id.rlAttachmentSingleMeeting);
                secondLayout = (RelativeLayout) view.findViewById(R.id.rlAttachmentNumSingleMeeting);
                // The attachments area is clickable when the meeting has any attachment folder,
                // folder-level attachment or direct attachment, or when an imported file sits in
                // the temporary folder.
                if ((meeting.AttachmentFolders != null &&
                        meeting.AttachmentFolders.attachmentFolders != null &&
                        meeting.AttachmentFolders.attachmentFolders.size() > 0) ||
                        (meeting.AttachmentFolders != null &&
                                meeting.AttachmentFolders.attachments != null &&
                                meeting.AttachmentFolders.attachments.size() > 0) ||
                        (meeting.Attachments != null && meeting.Attachments.size() > 0) ||
                        app.state.importFile.isSavedInTmpFolder()) {
                    attachmentLayout.setOnClickListener(this);
                    // The badge count comes from the database, not from the lists tested above, so
                    // the area can be clickable while the badge is hidden at zero.
                    int intValue = AttachmentDataSource.getMeetingGeneralAttachmentCount(meeting.mid);
                    TextView attachmentCountText = (TextView) view.findViewById(R.id.tvAttachmentNumSingleMeeting);
                    secondLayout.setVisibility(intValue > 0 ? View.VISIBLE : View.GONE);
                    attachmentCountText.setText(String.valueOf(intValue));
                    GradientDrawable attachmentCountTextBg = (GradientDrawable) attachmentCountText.getBackground();
                    // The badge turns the error colour when either the direct attachments or the
                    // folder attachments contain news; otherwise it uses the accent colour.
                    if (meeting.anyNews(meeting.Attachments) || (meeting.AttachmentFolders != null && meeting.anyNews(meeting.AttachmentFolders.attachments))) {
                        attachmentCountTextBg.setColor(ThemeStorage.getErrorColor());
                    } else {
                        attachmentCountTextBg.setColor(ThemeStorage.getAccentColor());
                    }
                } else {
                    attachmentLayout.setOnClickListener(null);
                    secondLayout.setVisibility(View.INVISIBLE);
                }
                minutesLayout = (RelativeLayout) view.findViewById(R.id.rlMinutesSingleMeeting);
                secondLayout = (RelativeLayout) view.findViewById(R.id.rlMinutesNumSingleMeeting);

                // The minutes badge counts the draft and final reports, giving 0 to 2; with both
                // present it shows 2, and it is red if either one is new.
                if (meeting.draftReport != null || meeting.finalReport != null) {
                    minutesLayout.setOnClickListener(this);
                    int intValue = 0;
                    if (meeting.draftReport != null){
                        intValue++;
                    }
                    if (meeting.finalReport != null){
                        intValue++;
                    }
                    TextView minutesCountText = (TextView) view.findViewById(R.id.tvMinutesNumSingleMeeting);
                    secondLayout.setVisibility(intValue > 0 ? View.VISIBLE : View.GONE);
                    minutesCountText.setText(String.valueOf(intValue));
                    GradientDrawable minutesCountTextBg = (GradientDrawable) minutesCountText.getBackground();
                    if ((meeting.draftReport != null && meeting.draftReport.isNewFeed)
                            || (meeting.finalReport != null && meeting.finalReport.isNewFeed)) {
                        minutesCountTextBg.setColor(ThemeStorage.getErrorColor());
                    } else {
                        minutesCountTextBg.setColor(ThemeStorage.getAccentColor());
                    }
                } else {
                    minutesLayout.setOnClickListener(null);
                    secondLayout.setVisibility(View.INVISIBLE);
                }
                // The status bar starts hidden in onCreateView and is first shown here, once a
                // meeting has been bound.
                statusBarLayout.setVisibility(View.VISIBLE);
                updatePresenceStatus(view);
            }
        }
    }

    private void updateTitleBar() {
        final View view = getView();
        if (view != null) {
            View bgTitleBar = view.findViewById(R.id.bgMeetingTitleBar);
            if (bgTitleBar != null) {
                bgTitleBar.setBackgroundColor(ThemeStorage.getPrimaryColor());
            }
        }
    }

    /**
     * Drops the meeting's offline mark when any attachment of any point does not have the green
     * dot drawable. The mark is cleared in memory and in the database, and the menu is rebuilt.
     * Once cleared, the check is skipped for the remaining points, though their attachments are
     * still queried. A meeting not marked for offline use is left untouched.
     */
    private void checkOfflineAttachments() {
        for (MeetingPoint mp : meeting.meetingPoints) {
            List<Attachment> attachment = AttachmentDataSource.getMeetingPointAllAttachment(mp.mpid);
            if (meeting.isMarkedForUseOffline) {
                boolean allow = true;
                for (Attachment item : attachment) {
                    // One attachment without the green dot is enough to stop the scan of that
                    // point.
                    if (item.getIdBackgroundDot() != R.drawable.circle_green) {
                        allow = false;
                        break;
                    }
                }
                if (!allow) {
                    meeting.isMarkedForUseOffline = false;
                    MeetingDataSource.markMeetingForOfflineUse(meeting.mid,false);
                    app.getCurrentActivity().invalidateOptionsMenu();
                }
            }
        }
    }

    /**
     * Same guard order as opening: locked, then guest, then confirm. The "CONFIRMCLOSE:MEETING"
     * action is turned into status 40 from 30, or back to 30 from any other status, in onStatus.
     */
    private void confirmCloseMeeting(){
        if (meeting.status == 90) {
            showMeetingLockedDialog();
        }else if (app.state.isGuest) {
            showOfflineDialog();
        } else {
            showConfirmStatusDialog("CONFIRMCLOSE:MEETING");
        }
    }

    /**
     * Same guard order as opening, with the same 6-hour window. The message wording depends on
     * whether collection is on now, and the confirm dialog answers with "CONFIRMCOLLECT:PRESENCE",
     * which onStatus toggles.
     */
    private void confirmPresenceCollect(){
        if (meeting.status == 90) {
            showMeetingLockedDialog();
        }else if (app.state.isGuest) {
            showOfflineDialog();
        } else {
            if(isWithinMeetingWindow()) {
                showConfirmCollectDialog(getString(meeting.presenceCollect ? R.string.label_confirm_stop_collecting_presences : R.string.label_confirm_collecting_presences));
            } else {
                showOutOfDateDialog(getString(R.string.cannot_change_meeting_presence_collect));
            }
        }
    }
    /**
     * Counts guests that are not hidden, or every guest when the user may see hidden ones: 3
     * guests with 1 hidden give 2 without the capability and 3 with it. Assumes
     * meeting2PrincipalsGuests is non-null; updateHeader checks that before calling.
     */
    private int countVisibleGuests() {
        final boolean canViewHiddenGuests = CapabilityDataSource.canUserPerformAction("CanViewHiddenGuests", meeting.cpid);
        int guestCount = 0;
        for(Meeting2Principal guest : meeting.meeting2PrincipalsGuests) {
            if (!guest.isHidden || canViewHiddenGuests) {
                guestCount++;
            }
        }
        return guestCount;
    }

    /**
     * The OK button returns "CONFIRMCOLLECT:PRESENCE" and cancel returns "CANCEL:CANCEL", which
     * matches no case in onStatus.
     */
    private void showConfirmCollectDialog(String message) {
        GenericDialog genericDialog = GenericDialog.newInstance(2,
                getString(R.string.title_warning), message, getString(R.string.label_cancel), null,  getString(R.string.label_OK), "CANCEL:CANCEL", null, "CONFIRMCOLLECT:PRESENCE", false);
        genericDialog.show(getChildFragmentManager(), "confirmCollectPresences");
    }

    /**
     * The statusAction string given by the caller becomes the OK button's action, so it must have
     * the "TYPE:VALUE" form that onStatus splits.
     */
    private void showConfirmStatusDialog(String statusAction) {
        GenericDialog confirmDialog = GenericDialog.newInstance(2,
                getString(R.string.title_warning), getString(R.string.label_confirm_meeting_status_change), getString(R.string.label_cancel), null,  getString(R.string.label_OK), "CANCEL:CANCEL", null, statusAction, false);
        confirmDialog.show(getChildFragmentManager(), "confirm");
    }

    /**
     * A single-button dialog with no action strings.
     */
    private void showOutOfDateDialog(String errorMessage) {
        GenericDialog confirmDialog = GenericDialog.newInstance(0,
                getString(R.string.title_warning), errorMessage, null, getString(R.string.label_OK), null, null, null, null, false);
        confirmDialog.show(getChildFragmentManager(), "outOfDate");
    }

    /**
     * Adds the speech-to-text fragment into fragment_background on each onResume and keeps it in
     * speechToTextDialog so that onPause can remove it. Failures are swallowed.
     */
    private void showSpeechToTextDialog() {
        try {
            speechToTextDialog = AudioRepository.newInstance(meeting.mid);
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.fragment_background, speechToTextDialog, "SpeechToTextDialog");
            ft.commit();
        } catch (Exception e) {
        }
    }
    /**
     * Loads the participants' user names into app.state.selectedTags only when the meeting has at
     * least one principal; with none, the previous value is left in place.
     */
    private void loadParticipantNames() {
        if (meeting.principals == null || meeting.principals.size() <= 0) return;
        app.state.selectedTags = PrincipalDataSource.getMeetingsParticipantsUserName(meeting.mid);
    }

    /**
     * A guest gets a warning dialog and no request is sent. Otherwise the note is requested by id,
     * and the answer comes back in the GetPersonalNoteByNoteID case of onProgress, which stores
     * and opens it.
     */
    private void fetchNote(Note note) {
        if (app.state.isGuest) {
            GenericDialog offlineDialog = GenericDialog.newInstance(0, getString(R.string.title_warning), getString(R.string.message_offline_note_not_available), null, getString(R.string.label_OK),null, null, null, null, true);
            offlineDialog.show(getChildFragmentManager(), "offlineMode");
            return;
        }
        RequestManager.getInstance().getPersonalNoteById(this, note.noteID);
        handler.post(getProgressRunnable(getString(R.string.message_wait_a_sec)));
    }

    /**
     * Looks up the signed-in principal among the meeting participants only when none is cached,
     * matching pid without regard to case. An entry whose comparison throws, such as one with a
     * null pid, is logged and skipped. The first match wins.
     */
    private void findCurrentPrincipal() {
        if (currentParticipant == null && meeting.meeting2Principals != null && meeting.meeting2Principals.size() > 0) {
            for (int i = 0; i < meeting.meeting2Principals.size(); i++) {
                try {
                    if (meeting.meeting2Principals.get(i).pid.equalsIgnoreCase(app.state.principal.pid)) {
                        currentParticipant = meeting.meeting2Principals.get(i);
                        break;
                    }
                } catch (Exception e) {
                    Log.e("CDALOG", "error checking participant id");
                }
            }
        }
    }

    /**
     * The box takes taps only at status 30 with collection on. Without a participant it is hidden.
     * A confirmed presence shows it at every status except 10 and 90. An unconfirmed one shows it
     * only at 30 with collection on, worded by the collection state.
     */
    private void updatePresenceStatus(View view) {
        final TextView presenceStatus = (TextView)view.findViewById(R.id.tvStatoPresenza);
        // Set before the visibility checks, so it also applies when the box is then hidden.
        presenceStatusLayout.setOnClickListener(meeting.status == 30 && meeting.presenceCollect ? this : null);
        if (currentParticipant == null) {
            findCurrentPrincipal();
        }
        if (currentParticipant == null) {
            presenceStatusLayout.setVisibility(View.GONE);
        }else if (currentParticipant.presence) {
            // A confirmed presence stays visible after the meeting closes, for example at status
            // 40.
            presenceStatusLayout.setVisibility(meeting.status == 10 || meeting.status == 90 ? View.GONE : View.VISIBLE);
            presenceStatusLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.box_rounded_presenza_confermata));
            presenceStatus.setText(getString(R.string.label_presence_confirmed));
        } else {
            // The "confirm presence" branch below is set up but only becomes visible if collection
            // is on, so at present it shows the "not confirmed" wording.
            presenceStatusLayout.setVisibility(meeting.status == 30 && meeting.presenceCollect ? View.VISIBLE : View.GONE);
            if (meeting.presenceCollect) {
                presenceStatusLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.box_rounded_presenza_non_confermata));
                presenceStatus.setText(getString(R.string.label_presence_not_confirmed));
            } else {
                presenceStatusLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.box_rounded_conferma_presenza));
                presenceStatus.setText(getString(R.string.label_confirm_presence));
            }
        }
    }

    /**
     * Fills the activity's toolbar header, which must be a MainActivity, with subject, start date
     * pieces, company, category, description and location. Each has a news marker tinted with the
     * error colour. It also wires the map, video, participants and guests cells to this fragment's
     * onClick. Nothing is done without a header or meeting.
     */
    private void updateHeader() {
        View header = ((MainActivity) getActivity()).getActiveToolbarView();
        if (header != null && meeting != null) {
            ((MainActivity) getActivity()).setToolbarTitle(meeting.subject);

            if (meeting.subjectIsNewFeed) {
                ((MainActivity) getActivity()).setToolbarIcon(
                        ImageUtils.getTintedDrawable(getActivity(), R.drawable.ic_is_new, ThemeStorage.getErrorColor()));
            }

            View mapCell = header.findViewById(R.id.header_cell_1);
            if (mapCell != null) {
                // This tag is split by onClick into "MAP" and "GOTO", and the MAP case builds the
                // geo link from the meeting's location fields.
                mapCell.setTag("MAP:GOTO");
                mapCell.setOnClickListener(this);
            }

            // The start date is shown in three pieces with LocaleManager.locale: weekday and time,
            // day number, and month with year.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE - HH:mm", LocaleManager.locale);
            TextView textView = (TextView) header.findViewById(R.id.tvSingleMeetingDayTime);
            textView.setText(dateFormatter.format(meeting.startDate));

            ImageView dayTimeNews = (ImageView) header.findViewById(R.id.ivSingleMeetingDayTimeNews);
            dayTimeNews.setVisibility(meeting.startTimeIsNewFeed ? View.VISIBLE : View.GONE);
            ViewUtils.setTint(dayTimeNews, ThemeStorage.getErrorColor());

            dateFormatter = new SimpleDateFormat("dd", LocaleManager.locale);
            textView = (TextView) header.findViewById(R.id.tvSingleMeetingDayNumber);
            textView.setText(dateFormatter.format(meeting.startDate));

            dateFormatter = new SimpleDateFormat("MMMM - yyyy", LocaleManager.locale);
            textView = (TextView) header.findViewById(R.id.tvSingleMeetingDate);
            textView.setText(dateFormatter.format(meeting.startDate));

            textView = (TextView) header.findViewById(R.id.tvSingleMeetingCompany);
            textView.setText(meeting.companyName);
            ImageView companyNews = (ImageView) header.findViewById(R.id.ivSingleMeetingCompanyNews);
            companyNews.setVisibility(meeting.companyIsNewFeed ? View.VISIBLE : View.GONE);
            ViewUtils.setTint(companyNews, ThemeStorage.getErrorColor());

            textView = (TextView) header.findViewById(R.id.tvSingleMeetingCategory);
            textView.setText(meeting.categoryName);
            ImageView categoryNews = (ImageView) header.findViewById(R.id.ivSingleMeetingCategoryNews);
            categoryNews.setVisibility(meeting.categoryIsNewFeed ? View.VISIBLE : View.GONE);
            ViewUtils.setTint(categoryNews, ThemeStorage.getErrorColor());

            textView = (TextView) header.findViewById(R.id.tvSingleMeetingDescr);
            textView.setText(meeting.descr);
            textView.setMovementMethod(new ScrollingMovementMethod());
            ImageView descriptionNews = (ImageView) header.findViewById(R.id.ivSingleMeetingDescrNews);
            descriptionNews.setVisibility(meeting.descriptionIsNewFeed ? View.VISIBLE : View.GONE);
            ViewUtils.setTint(descriptionNews, ThemeStorage.getErrorColor());

            textView = (TextView) header.findViewById(R.id.tvSingleMeetingLocation);
            textView.setText(meeting.locationName);
            ImageView locationNews = (ImageView) header.findViewById(R.id.ivSingleMeetingLocationNews);
            locationNews.setVisibility(meeting.locationIsNewFeed ? View.VISIBLE : View.GONE);
            ViewUtils.setTint(locationNews, ThemeStorage.getErrorColor());

            videoConferenceCell = header.findViewById(R.id.cvVideoConference);
            // The video cell shows only for an opened meeting (status 30) with either an external
            // video link or the in-app meeting enabled and a non-blank lastFolderPath. Its label
            // shows on tablets only, and onClick prefers the external link when there is one.
            if(app.state.currentMeeting != null &&
                    app.state.currentMeeting.status == 30 &&
                    ((app.state.currentMeeting.xMeetEnabled && !StringUtils.isBlank(app.state.lastFolderPath)) || !StringUtils.isBlank(app.state.currentMeeting.extVideoLink))) {
                header.findViewById(R.id.tvVideoConference).setVisibility(app.isTablet() ? View.VISIBLE : View.GONE);
                videoConferenceCell.setVisibility(View.VISIBLE);
                videoConferenceCell.setOnClickListener(this);
            } else {
                videoConferenceCell.setVisibility(View.GONE);
            }

            participantsCell = header.findViewById(R.id.header_cell_3);
            if (CapabilityDataSource.canUserPerformAction("CanViewParticipants", meeting.cpid)) {
                if (participantsCell != null) {
                    participantsCell.setVisibility(View.VISIBLE);
                    participantsCell.setOnClickListener(this);
                }
                if (meeting.meeting2Principals != null) {
                    RelativeLayout relativeLayout = (RelativeLayout) header.findViewById(R.id.rlSingleMeetingPartecipantsNum);
                    TextView partecipantsCount = (TextView) header.findViewById(R.id.tvSingleMeetingPartecipantsNum);
                    // The participant count is the full list size, hidden entries included, unlike
                    // the guest count below.
                    partecipantsCount.setText(String.valueOf(meeting.meeting2Principals.size()));
                    if (meeting.anyNews(meeting.meeting2Principals)) {
                        relativeLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.circle_color_red));
                        GradientDrawable bgShape = (GradientDrawable) relativeLayout.getBackground();
                        bgShape.setColor(ThemeStorage.getErrorColor());
                    } else {
                        relativeLayout.setBackground(null);
                    }
                }
            }

            guestsCell = header.findViewById(R.id.header_cell_6);
            if (CapabilityDataSource.canUserPerformAction("CanViewGuests", meeting.cpid) && meeting.meeting2PrincipalsGuests != null) {
                if (guestsCell != null) {
                    guestsCell.setOnClickListener(this);
                    RelativeLayout relativeLayout = (RelativeLayout) header.findViewById(R.id.rlSingleMeetingPartecipantsGuestsNum);
                    TextView guestsCount = (TextView) header.findViewById(R.id.tvSingleMeetingPartecipantsGuestsNum);
                    // Uses countVisibleGuests, so hidden guests are left out unless the user may
                    // see them.
                    guestsCount.setText(String.valueOf(countVisibleGuests()));
                    if (meeting.anyNews(meeting.meeting2PrincipalsGuests)) {
                        relativeLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.circle_color_red));
                        GradientDrawable bgShape = (GradientDrawable) relativeLayout.getBackground();
                        bgShape.setColor(ThemeStorage.getErrorColor());
                    } else {
                        relativeLayout.setBackground(null);
                    }
                }
            }
        }
    }

    // True from 6 hours before to 6 hours after the meeting start time
    private boolean isWithinMeetingWindow() {
        Calendar start = Calendar.getInstance();
        start.setTime(meeting.startDate);
        // Calendar.set with year, month and day rewrites only those fields and keeps the time of
        // day, so the window is centred on the start time itself: a 14:00 start gives 08:00 to
        // 20:00.
        start.set(
                start.get(Calendar.YEAR),
                start.get(Calendar.MONTH),
                start.get(Calendar.DAY_OF_MONTH)
        );
        // Adding to Calendar.HOUR shifts by whole hours, rolling the date over when needed; the
        // second add of 12 moves from 6 hours before to 6 hours after.
        start.add(Calendar.HOUR, -6);
        Date startDate = start.getTime();
        start.add(Calendar.HOUR, 12);
        Date endDate = start.getTime();
        Date now = new Date();
        // Both bounds are exclusive: a check at exactly 6 hours before or after the start fails.
        return now.after(startDate) && now.before(endDate);
    }

    /**
     * Any exception, such as a detached fragment with no activity, counts as no connection.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager conn = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = conn.getActiveNetworkInfo();
            return (networkInfo != null && networkInfo.isConnected());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Runs on a worker thread from the CONFIRMOPENATTACHMENT case. It reads the attachment bytes
     * from local storage into app.state.currentAttachment, then loads its newer version. Posting
     * order keeps the document screen opening at 50 ms, before the refresh at 100 ms.
     */
    private void prepareAttachmentDocument() {
        app.state.currentAttachment.dataContent = LocalFileManager.
                readAttachmentContent(app.state.currentAttachment.atid, app.state.currentAttachment.extension);
        app.state.currentAttachment.loadNewerVersionContent();
        handler.postDelayed(getRefreshRunnable(), 100);
        // openPrepareDocument starts the activity that reads app.state.currentAttachment, so the
        // content must be set before this post.
        handler.postDelayed(() -> openPrepareDocument(), 50);
    }
    private void registerForUpdates() {
        RequestManager.getInstance().insertUnsyncedNotes(this);
    }

    private void onUpdateAvailableClicked(View view) {
        requestMeetingDetail();
    }

    private void openPrepareDocument() {
        Intent intent = new Intent(getActivity(), PrepareDocumentActivity.class);
        startActivity(intent);
    }

    /**
     * Handler for the swipe gesture. A guest or a device without a connection gets a warning and
     * the spinner is stopped; otherwise the spinner stays on until the StoreMeetingDetail case of
     * onProgress turns it off.
     */
    private void refreshOrShowOffline() {
        if (app.state.isGuest || !isNetworkConnected()) {
            String message = app.state.isGuest ? getString(R.string.message_offline_meeting_not_available) : getString(R.string.message_no_connection_meeting_not_available);
            GenericDialog offlineDialog = GenericDialog.newInstance(0, getString(R.string.title_warning), message, null, getString(R.string.label_OK),null, null, null, null, true);
            offlineDialog.show(getChildFragmentManager(), "offlineMode");
            refreshLayout.setRefreshing(false);
        } else {
            refreshLayout.setRefreshing(true);
            requestMeetingDetail();
        }
    }

    public static SingleMeetingFragment newInstance() {
        SingleMeetingFragment fragment = new SingleMeetingFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reloads the meeting from the database into both app.state.currentMeeting and meeting, then
     * rebuilds the view through handler4. Unlike refreshMeetingAfterUpdate, it sends nothing to
     * the server.
     */
    public void reloadMeeting() {
        handler.post(getRefreshRunnable());
        handler.post(getProgressRunnable(getString(R.string.message_updating)));
        app.state.currentMeeting = MeetingDataSource.getFilledMeetingById(meeting.mid);
        meeting = app.state.currentMeeting;
        handler4.post(updateViewRunnable);
    }

    public void setListBottomPadding(int padding) {
        meetingPointsList.setPadding(0, 0, 0, padding);
    }

    /**
     * Opens the poll dialog for the point id next to the tapped view, with the same offset
     * arithmetic as the note dialog. The dialog is kept in pollDialog so the PollVote case can
     * tell it the outcome.
     */
    public void showPollDialog(final View theClickedView, String mpid) {
        int offsetX = 0, offsetY = 0, itemHeight = 0, itemWidth = 0;
        if (theClickedView != null) {
            offsetX = ScreenUtils.getScreenWidth(getActivity()) + theClickedView.getWidth() - ViewUtils.getRightRelativeTo(theClickedView, null);
            offsetY = ViewUtils.getTopRelativeTo(theClickedView, null);
            itemWidth = theClickedView.getWidth();
            itemHeight = theClickedView.getHeight();
        }
        pollDialog = PollDialog.newInstanceWithPosition(offsetY,offsetX, itemHeight, itemWidth, mpid);
        pollDialog.show(getChildFragmentManager(), "poll_meeting_dialog");
    }
    public void showSpeakersDialog(final View theClickedView, String mpid) {
        int offsetX = 0, offsetY = 0, itemHeight = 0, itemWidth = 0;
        if (theClickedView != null) {
            offsetX = ScreenUtils.getScreenWidth(getActivity()) + theClickedView.getWidth() - ViewUtils.getRightRelativeTo(theClickedView, null);
            offsetY = ViewUtils.getTopRelativeTo(theClickedView, null);
            itemWidth = theClickedView.getWidth();
            itemHeight = theClickedView.getHeight();
        }
        speakersDialog = SpeakersDetailDialog.newInstance(2, mpid, app.state.showNotifications, app.state.allowCache, offsetY, offsetX, itemHeight, itemWidth);
        speakersDialog.show(getActivity().getSupportFragmentManager(), "mpspeakers");
    }
    public void showInfoToast(String message) {
        try {
            View view = getActivity().getLayoutInflater().inflate(R.layout.toast_info_bar, null);
            TextView textView = (TextView) view.findViewById(R.id.tvInfoMessage);
            textView.setText(message);
            Toast toast = new Toast(getActivity());
            toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(view);
            toast.show();
        } catch (Exception e) {
            Log.e("CDALOG", "Error showing info bar");
        }
    }
    public void refreshAdapter() {
        meetingPointsAdapter.notifyDataSetChanged();
    }
    /**
     * Keeps the poll in currentPoll for the PollVote case of onProgress, which saves it locally
     * only when the server accepts. Votes are sent only for a non-guest with network; otherwise
     * only currentPoll changes.
     */
    public void sendPollVotes(Votazione votazione) {
        currentPoll = votazione;
        if (!app.state.isGuest && RequestManager.getInstance().isNetworkAvailable()) {
            handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
            Intent intent = ServiceManager.getInstance().createServiceIntent(getActivity(), ServiceManager.ServiceType.SEND_POLL_VOTES);
            if (intent != null) {
                intent.putExtra("PollID", votazione.pollId);
                intent.putExtra("MID", votazione.mid);
                // The user's answers are copied into an ArrayList because putStringArrayListExtra
                // takes that type.
                ArrayList<String> votes = new ArrayList<>(votazione.risposteUtente);
                intent.putStringArrayListExtra("Votes", votes);
                ServiceManager.getInstance().startServiceWithIntent(getActivity(), intent, ServiceManager.ServiceType.SEND_POLL_VOTES);
            }
        }
    }

    /**
     * app.state.statusText holds the point id so that storeMeetingReport can find the same file
     * later. A blank id selects the whole-meeting report and a point id selects the point panel
     * report. A guest or a device without network gets the locally stored report if one exists, or
     * an error dialog.
     */
    public void requestReport(String mpid) {
        // Set before either branch so both the offline read and the later storeMeetingReport use
        // the same key.
        app.state.statusText = mpid;
        if (app.state.isGuest || !RequestManager.getInstance().isNetworkAvailable()) {
            byte[] content = LocalFileManager.readReport(StringUtils.isBlank(app.state.statusText) ? meeting.mid : app.state.statusText);
            if (content != null) {
                GenericDialog reportDialog = GenericDialog.newInstance(0, getString(R.string.title_warning), getString(R.string.loading_local_report), null, getString(R.string.label_OK),null, null, "LOADREPORT:LOADREPORT", null, true);
                reportDialog.show(getChildFragmentManager(), "reportLoadedLocally");
            } else {
                GenericDialog noReportDialog = GenericDialog.newInstance(0, getString(R.string.title_warning), getString(R.string.error_cannot_print_report), null, getString(R.string.label_OK),null, null, null, null, true);
                noReportDialog.show(getChildFragmentManager(), "noReportOffline");
            }
        } else {
            handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
            Intent intent = ServiceManager.getInstance().createServiceIntent(getActivity(), ServiceManager.ServiceType.GET_REPORT_MEETING);
            if (intent != null) {
                intent.putExtra("MID", meeting.mid);
                intent.putExtra("MPID", mpid);
                intent.putExtra("ConvertInPDF", true);
                // A blank mpid asks for the meeting detail report, any other value for the meeting
                // point panel report; both are converted to PDF.
                intent.putExtra("ReportType", StringUtils.isBlank(mpid) ? "MEETING_DETAIL_INFO" : "MEETINGPOINT_PANEL_CONTROL");
                ServiceManager.getInstance().startServiceWithIntent(getActivity(), intent, ServiceManager.ServiceType.GET_REPORT_MEETING);
            }
        }
    }
    /**
     * Receives dialog and screen actions as "TYPE:VALUE" strings and switches on the type. The
     * value carries an id: a point id for new notes, a note id for open and delete. Any exception
     * is logged only, including a message without a colon, which fails on the second index.
     * Unknown types do nothing.
     */
    @Override
    public void onStatus(int resultCode, String resultMessage) {
        try {
            // "CONFIRMOPEN:MEETING" splits into type "CONFIRMOPEN" and value "MEETING".
            String[] statusData = resultMessage.split(":");
            String statusType = statusData[0];
            String statusValue = statusData[1];
            if (statusType != null && statusValue != null) {
                switch (statusType) {
                    case "DRAFT":
                    case "FINAL":
                        // Picks the draft or final report's atid, then downloads it on a new
                        // thread through the attachment navigator with the shared progress,
                        // update, decryption and pending runnables.
                        if (statusType.equals("DRAFT")) {
                            currentAtid = app.state.currentMeeting.draftReport.atid;
                        } else {
                            currentAtid = app.state.currentMeeting.finalReport.atid;
                        }
                        // currentAtid is also set by the MPLINK click, so it always holds the last
                        // attachment asked for.
                        Runnable actionRunnable = attachmentDownloader.createAttachmentRunnable(currentAtid, false,
                                getProgressRunnable(getString(R.string.message_info_loading)),
                                getUpdateRunnable(),
                                getActionRunnable(getString(R.string.label_decryption_attachment)),
                                getPendingRunnable(),
                                null);
                        Thread actionThread = new Thread(actionRunnable);
                        actionThread.start();
                        break;
                    case "AUDIONOTE":
                        if (CapabilityDataSource.canUserPerformAction("CanNoteAudioMeetingPoint", meeting.cpid)) {
                            AudioNoteDialog audioNoteDialog = AudioNoteDialog.newInstance(2, null, meeting.mid, statusValue, Boolean.TRUE);
                            audioNoteDialog.setCancelable(false);
                            audioNoteDialog.show(getActivity().getSupportFragmentManager(), "audionote");
                        }
                        break;
                    case "TEXTNOTE":
                        if (CapabilityDataSource.canUserPerformAction("CanNoteMeetingPoint", meeting.cpid)) {
                            openTextualNote(null, statusValue, true);
                        }
                        break;
                    case "OPENAUDIONOTE":
                        boolean canEditAudioNote = CapabilityDataSource.canUserPerformAction("CanNoteAudioMeetingPoint", meeting.cpid);
                        Note audioNote = NoteDataSource.getNoteById(statusValue);
                        if (audioNote != null) {
                            // The audio note is fetched from the server when it needs an update or
                            // its file is missing on the device; otherwise it opens from local
                            // storage, editable only with the audio note capability.
                            if (audioNote.updateNeeded() || !LocalFileManager.noteExists(statusValue)) {
                                fetchNote(audioNote);
                            } else {
                                AudioNoteDialog audioNoteDialog = AudioNoteDialog.newInstance(2, statusValue, meeting.mid, null, canEditAudioNote);
                                audioNoteDialog.setCancelable(false);
                                audioNoteDialog.show(getActivity().getSupportFragmentManager(), "audionote");
                            }
                        }
                        break;
                    case "OPENTEXTNOTE":
                        boolean canEditTextNote = CapabilityDataSource.canUserPerformAction("CanNoteMeetingPoint", meeting.cpid);
                        Note textNote = NoteDataSource.getNoteById(statusValue);
                        if (textNote != null) {
                            // Only text notes with images depend on a local file, so a text-only
                            // note always opens directly.
                            if (textNote.hasImages && (textNote.updateNeeded() || !LocalFileManager.noteExists(statusValue))) {
                                fetchNote(textNote);
                            } else {
                                openTextualNote(statusValue, null, canEditTextNote);
                            }
                        }
                        break;
                    case "DELETENOTE":
                        Note deleteNote = NoteDataSource.getNoteById(statusValue);
                        if (deleteNote != null) {
                            // The note is not removed: status 0 and isSync false record the
                            // deletion locally. refreshMeetingAfterUpdate then reloads the meeting
                            // and, for non-guests, calls insertUnsyncedNotes.
                            deleteNote.status = 0;
                            deleteNote.isSync = false;
                            NoteDataSource.updateNote(deleteNote);
                            refreshMeetingAfterUpdate();
                        }
                        break;
                    case "CONFIRMOPEN":
                        if (CapabilityDataSource.canUserPerformAction("CanChangeMeetingStatus", meeting.cpid)) {
                            handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                            // Opening and going back share this case: status 20 or 40 move to 30,
                            // and any other status, such as 30, moves to 20.
                            pendingStatus = (meeting.status == 20 || meeting.status == 40 ? 30 : 20);
                            // Collection survives only when the current status is 30, so reopening
                            // from 20 or 40 always starts with it off.
                            meeting.presenceCollect = (meeting.presenceCollect && meeting.status == 30);
                            // The opening time is set locally before the server answers and is
                            // kept even if the server refuses.
                            meeting.openingDate = new Date();
                            RequestManager.getInstance().setMeetingStatus(this, meeting.mid, pendingStatus, meeting.presenceCollect);
                        }
                        break;
                    case "SAVE":
                        Note persistedNote = app.state.currentNote;
                        if (persistedNote != null) {
                            NoteDataSource.insertOrUpdateNote(persistedNote);
                            if (persistedNote.noteType == 1) {
                                LocalFileManager.writeNote(persistedNote.noteID, persistedNote.audioFile);
                            } else if (persistedNote.noteType == 0 && persistedNote.hasImages) {
                                LocalFileManager.writeNote(persistedNote.noteID, persistedNote.arrayOfPages);
                            }
                            reloadMeeting();
                            app.state.currentNote = null;
                        }
                        break;
                    case "CONFIRMCLOSE":
                        if (CapabilityDataSource.canUserPerformAction("CanChangeMeetingStatus", meeting.cpid)) {
                            handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                            // Status 30 moves to 40; any other status moves back to 30.
                            pendingStatus = (meeting.status == 30 ? 40 : 30);
                            RequestManager.getInstance().setMeetingStatus(this, meeting.mid, pendingStatus, meeting.presenceCollect);
                        }
                        break;
                    case "CONFIRMCOLLECT":
                        if (CapabilityDataSource.canUserPerformAction("CanChangeMeetingStatus", meeting.cpid)) {
                            // The annotation sync step depends on the current collection state:
                            // stopping downloads, starting uploads. Both steps run only when
                            // app.state.shareSocket is set. Starting also opens the presence
                            // dialog when the user has not yet confirmed presence.
                            if (meeting.presenceCollect) {
                                if (app.state.shareSocket != null) {
                                    AnnotationSyncManager.getInstance().downloadAsync();
                                }
                            } else {
                                if (app.state.shareSocket != null) {
                                    AnnotationSyncManager.getInstance().uploadAsync();
                                    if (currentParticipant != null && !currentParticipant.presence) {
                                        showPresenceCollectDialog();
                                    }
                                }
                            }
                            // The flag flips locally before the request. Status -1 asks the server
                            // to change only the collection flag.
                            meeting.presenceCollect = !meeting.presenceCollect;
                            // Keeps the current status so that applying pendingStatus on success
                            // changes nothing.
                            pendingStatus = meeting.status;
                            RequestManager.getInstance().setMeetingStatus(this, meeting.mid, -1, meeting.presenceCollect);
                        }
                        break;
                    case "NOSAVE":
                        break;
                    case "CONFIRMOPENATTACHMENT":
                        // Reading the attachment runs on its own thread while the progress is
                        // shown.
                        Thread tempThread = new Thread(() -> prepareAttachmentDocument());
                        tempThread.start();
                        handler.post(getProgressRunnable(getString(R.string.message_info_loading)));
                        break;
                }
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Error in fragment interactions to SingleMeetingFragment " + ex.getMessage());
        }
    }
    /**
     * Locks rotation for the duration of a task; onProgress unlocks it on every path.
     */
    @Override
    public void onTaskStart() {
        applyRotationLock();
    }
    @Override
    public void onProgress(String result, String message) {
        handler.post(getRefreshRunnable());
        // A result that arrives when the fragment is hidden or detached, or that confirmAction
        // rejects, only resets offline and label and stops the spinner. onError sets offline and
        // label; confirmAction gets the offline flag as its third argument.
        if (!isVisible() || !isAdded() || !confirmAction(result, message, offline)) {
            offline = false;
            label = "";
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        } else {
            switch (message) {
                case "SetMeetingStatus":
                    Log.d("CDALOG","SET_MEETING_STATUS response:" + result);
                    try {
                        final ServerResponse serverResponse = ServerResponse.fromJSON(new JSONObject(result));
                        if (serverResponse != null && serverResponse.dataResponse != null) {
                            // Only an explicit "OK" status, compared without case, commits
                            // pendingStatus; any other status, an error body, or a parse failure
                            // goes to handleErrorResponse.
                            if (serverResponse.dataResponse.status != null && serverResponse.dataResponse.status.equalsIgnoreCase("OK")) {
                                // The effective dates follow the new status. Status 20 clears
                                // both, and status 30 clears the end and sets the start from the
                                // server clock only the first time. Status 40 records the server
                                // time as the end.
                                meeting.status = pendingStatus;
                                switch (meeting.status) {
                                    case 20:
                                        meeting.effectiveEndDate = null;
                                        meeting.effectiveStartDate = null;
                                        break;
                                    case 30:
                                        meeting.effectiveEndDate = null;
                                        if (meeting.effectiveStartDate == null) {
                                            meeting.effectiveStartDate = serverResponse.dataResponse.serverDate;
                                        }
                                        break;
                                    case 40:
                                        meeting.effectiveEndDate = serverResponse.dataResponse.serverDate;
                                        break;
                                }
                                // The database write runs on a new thread while the view is
                                // rebound at once from the changed object.
                                new Thread(updateMeetingRunnable).start();
                                bindMeetingStatus(getView());
                            } else {
                                handleErrorResponse(result);
                            }
                        } else {
                            if (serverResponse != null && serverResponse.errorResponse != null) {
                                handleErrorResponse(result);
                            }
                        }
                    } catch (Exception e) {
                        Log.d("CDALOG", "ERROR:" + e.getMessage());
                        handleErrorResponse(result);
                    }
                    break;
                case "GetAttachmentByATID":
                    Log.d("CDALOG","GET_ATTACH response:" + result);
                    try {
                        // Cleared first so that the StoreAttachment case can tell whether storing
                        // produced an attachment.
                        app.state.currentAttachment = null;
                        handler.post(getProgressRunnable(getString(R.string.message_wait_a_sec)));
                        new Thread(() -> {
                            // The lock on storeAttachmentRunnable keeps two concurrent answers
                            // from overwriting pendingResponse3 between the write and the run.
                            synchronized (storeAttachmentRunnable) {
                                pendingResponse3 = result;
                                storeAttachmentRunnable.run();
                            }
                        }).start();
                    } catch (Exception e) {
                        Log.d("CDALOG","ERROR:" + e.getMessage());
                        handleErrorResponse(result);
                    }
                    break;
                case "StoreAttachment":
                    try {
                        // A null attachment here means nothing filled it after the
                        // GetAttachmentByATID case cleared it; the method reports the error,
                        // unlocks rotation and returns before the common unlock.
                        if (app.state.currentAttachment == null) {
                            handleErrorResponse(result);
                            unlockOrientation();
                            return;
                        } else {
                            Intent intent = new Intent(getActivity(), PrepareDocumentActivity.class);
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        Log.d("CDALOG","ERROR:" + e.getMessage());
                        handleErrorResponse(result);
                    }
                    break;
                case "StoreReportMeeting":
                    try {
                        Log.d("CDALOG","STORE REPORT DONE");
                        storeMeetingReport();
                    } catch (Exception e) {
                        Log.d("CDALOG","ERROR:" + e.getMessage());
                        handleErrorResponse(result);
                    }
                    break;
                case "StoreMeetingDetail":
                    Log.d("CDALOG", String.format("%s: %s", message, result));
                    // The detail is read back from the database by the current meeting id.
                    // Resetting currentParticipant makes updatePresenceStatus search again in the
                    // fresh participant list.
                    app.state.currentMeeting = MeetingDataSource.getFilledMeetingById(app.state.currentMeeting.mid);
                    meeting = app.state.currentMeeting;
                    currentParticipant = null;

                    ((MainActivity) getActivity()).updateTitle();
                    refreshLayout.setRefreshing(false);
                    showUpdateAvailableMenu(false);
                    // The update checker is restarted only when no newer version is waiting.
                    if (!meeting.updateAvailable) {
                        meetingStats.start(meeting.mid);
                    }
                    handler4.post(updateViewRunnable);
                    break;
                case "PollVote":
                    Log.e("CDALOG", String.format("%s: %s", message, result));
                    boolean _r = false;
                    try {
                        // A body without DATA or result leaves _r false and is treated as a failed
                        // vote.
                        JSONObject dataContent = (new JSONObject(result)).getJSONObject("DATA");
                        _r = dataContent.getBoolean("result");
                    } catch (JSONException ignored) {
                    }
                    if (_r) {
                        VotazioneDataSource.updateVotazione(currentPoll);
                    }
                    // An open poll dialog is told the outcome. Otherwise the list is refreshed and
                    // a toast reports success or failure.
                    if (pollDialog != null && pollDialog.isVisible()) {
                        pollDialog.onVoteSubmitted(_r);
                    } else {
                        meetingPointsAdapter.notifyDataSetChanged();
                        Toast.makeText(getActivity(), getActivity().getString(_r
                                ? R.string.label_poll_sent : R.string.error_poll_on_sending), Toast.LENGTH_LONG).show();
                    }
                    break;
                case "StorePrincipalPictures":
                    if (participantsDialog != null && participantsDialog.isVisible()) {
                        participantsDialog.refreshAdapters();
                    }
                    break;
                case "StoreConversations":
                    Log.d("CDALOG", String.format("%s: %s", message, result));
                    ((MainActivity) getActivity()).refreshConversationDrawer();
                    break;
                case "GetPersonalNoteByNoteID":
                    Log.d("CDALOG","GET_PERSONAL_NOTE_BY_NOTEID response:" + result);
                    try {
                        boolean canEdit;
                        final JSONObject dataContent = (new JSONObject(result)).getJSONObject("DATA");
                        final JSONObject persistedNote = dataContent.getJSONObject("Note");
                        final Note currentNote = Note.fromJSON(persistedNote);
                        if (currentNote != null) {
                            NoteDataSource.insertOrUpdateNote(currentNote);
                            // Type 0 opens the text note screen and type 1 the audio dialog, each
                            // editable by its own capability; other types are only stored.
                            if (currentNote.noteType == 0) {
                                canEdit = CapabilityDataSource.canUserPerformAction("CanNoteMeetingPoint", meeting.cpid);
                                openTextualNote(currentNote.noteID, null, canEdit);
                            } else if (currentNote.noteType == 1) {
                                canEdit = CapabilityDataSource.canUserPerformAction("CanNoteAudioMeetingPoint", meeting.cpid);
                                AudioNoteDialog audioNoteDialog = AudioNoteDialog.newInstance(2, currentNote.noteID, meeting.mid, null, canEdit);
                                audioNoteDialog.setCancelable(false);
                                audioNoteDialog.show(getActivity().getSupportFragmentManager(), "audionote");
                            }
                        }
                    } catch (Exception e) {
                        Log.d("CDALOG","ERROR:" + e.getMessage());
                        handleErrorResponse(result);
                    }
                    break;
                default:
                    unlockOrientation();
                    break;
            }
        }
        // Runs after every case, so rotation is unlocked even when the result was rejected above.
        unlockOrientation();
    }
    /**
     * Views bound in updateHeader and bindMeetingStatus are matched first, by equality. Anything
     * else must carry a "TYPE:VALUE" tag. A view without a tag, or a tag without a colon, throws
     * inside the try; the catch shows the default message and clears actionInProgress.
     */
    @Override
    public void onClick(View clickedView) {
        if (clickedView.equals(participantsCell)) {
            if (app.state.currentMeeting != null) {
                int offsetY = ViewUtils.getTopRelativeTo(clickedView, null);
                // Here offsetX is the gap between the cell's right edge and the screen's right
                // edge, unlike the point dialogs, which measure from the left edge.
                int offsetX = ScreenUtils.getScreenWidth(getActivity()) - ViewUtils.getRightRelativeTo(clickedView, null);
                int itemWidth = clickedView.getWidth();
                participantsDialog = ParticipantsDialog.newInstance(app.state.currentMeeting.mid, false, true, offsetY, offsetX, itemWidth);
                participantsDialog.show(getActivity().getSupportFragmentManager(), ParticipantsDialog.class.getSimpleName());
            }
        } else if (clickedView.equals(guestsCell)) {
            int offsetY = ViewUtils.getTopRelativeTo(clickedView, null);
            int offsetX = ScreenUtils.getScreenWidth(getActivity() != null ? getActivity() : app.getCurrentActivity()) - ViewUtils.getRightRelativeTo(clickedView, null);
            int itemWidth = clickedView.getWidth();
            boolean canViewHiddenGuests = CapabilityDataSource.canUserPerformAction("CanViewHiddenGuests", app.state.currentMeeting.cpid);
            ParticipantsDialog.newInstance(app.state.currentMeeting.mid, true, canViewHiddenGuests, offsetY, offsetX, itemWidth)
                    .show(getActivity().getSupportFragmentManager(), ParticipantsDialog.class.getSimpleName());
        } else if (clickedView.equals(videoConferenceCell)) {
            if(!StringUtils.isBlank(app.state.currentMeeting.extVideoLink)) {
                ((MainActivity)App.getInstance().getCurrentActivity()).openUrl(app.state.currentMeeting.extVideoLink);
            } else {
                ((MainActivity)App.getInstance().getCurrentActivity()).requestCameraPermissions();
            }
        } else if (clickedView.equals(backToPreviousLayout) || clickedView.equals(openActionLayout)) {
            handleOpenMeeting();
        } else if (clickedView.equals(presenceCollectLayout)) {
            confirmPresenceCollect();
        } else if (clickedView.equals(closeActionLayout)) {
            confirmCloseMeeting();
        } else if (clickedView.equals(presenceStatusLayout)) {
            showPresenceCollectDialog();
        } else if (clickedView.equals(attachmentLayout)) {
            // The guard stays on after the activity starts and is cleared by the next onResume, so
            // taps are ignored until the user returns.
            if (actionInProgress) return;
            actionInProgress = true;
            int offsetX = ScreenUtils.getScreenWidth(getActivity()) + clickedView.getWidth() - ViewUtils.getRightRelativeTo(clickedView, null);
            int leftMargin = ViewUtils.getLeftRelativeTo(clickedView, null);
            int topMargin = ViewUtils.getBottomRelativeTo(clickedView, null);
            int callerWidth = clickedView.getWidth();
            Intent intent = new Intent(getActivity(), AttachmentDialogActivity.class);
            intent.putExtra("ACTIVITYTITLE", getString(R.string.label_general_attachments));
            intent.putExtra("MEETING_CPID", app.state.currentMeeting.cpid);
            intent.putExtra("MEETINGID", app.state.currentMeeting.mid);
            intent.putExtra("TOPMARGIN", topMargin);
            intent.putExtra("RIGHTMARGIN", offsetX);
            intent.putExtra("LEFTMARGIN", leftMargin);
            intent.putExtra("CALLERWIDTH", callerWidth);
            intent.putExtra("REQUESTARROW", 1);
            startActivity(intent);
        } else if (clickedView.equals(minutesLayout)) {
            int topMargin = ViewUtils.getTopRelativeTo(clickedView, null);
            int leftMargin = ViewUtils.getLeftRelativeTo(clickedView, null);
            int callerWidth = clickedView.getWidth();
            MinutesDialog minutesDialog = MinutesDialog.newInstance(2,
                    app.state.currentMeeting.mid, topMargin, leftMargin, callerWidth);
            minutesDialog.show(getActivity().getSupportFragmentManager(), "minutes_dialog");
        } else {
            try {
                // A tag such as "MPNOTE:42" gives type "MPNOTE" and the point id "42".
                String[] tagArray = clickedView.getTag().toString().split(":");
                String tagType = tagArray[0];
                String tagContent = tagArray[1];
                if (tagType != null && tagContent != null) {
                    switch (tagType) {
                        case "MPNOTE":
                            showMeetingPointNoteDialog(clickedView, tagContent);
                            break;
                        case "MPSPEAKERS":
                            showSpeakersDialog(clickedView, tagContent);
                            break;
                        case "MPPOLL":
                            showPollDialog(clickedView, tagContent);
                            break;
                        case "MPATTS":
                            if (actionInProgress) return;
                            actionInProgress = true;
                            int screenWidth = ScreenUtils.getScreenWidth(getActivity());
                            int buttonLeft = ViewUtils.getLeftRelativeTo(clickedView, null);
                            // Distance from the button's left edge to the screen's right edge:
                            // screen 1200, width 80, right edge 600 give 680.
                            int buttonRight = screenWidth + clickedView.getWidth() - ViewUtils.getRightRelativeTo(clickedView, null);
                            int buttonTop = ViewUtils.getTopRelativeTo(clickedView, null);
                            int buttonWidth = clickedView.getWidth();
                            int buttonHeight = clickedView.getHeight();
                            try {
                                Intent intent = new Intent(getActivity(), AttachmentDialogActivity.class);
                                intent.putExtra("ACTIVITYTITLE", getString(R.string.label_Attachments));
                                intent.putExtra("MEETING_CPID", meeting.cpid);
                                intent.putExtra("MEETINGID", meeting.mid);
                                intent.putExtra("MEETINGPOINTID", tagContent);
                                intent.putExtra("TOPMARGIN", buttonTop);
                                intent.putExtra("RIGHTMARGIN", buttonRight);
                                intent.putExtra("LEFTMARGIN", buttonLeft);
                                intent.putExtra("CALLERWIDTH", buttonWidth);
                                intent.putExtra("CALLERHEIGHT", buttonHeight);
                                intent.putExtra("REQUESTARROW", 2);
                                startActivity(intent);
                            } catch (Exception e) {
                                showMessage(null);
                                Log.d("CDALOG", "ERROR:" + e.getMessage());
                                actionInProgress = false;
                            }
                            break;
                        case "MPLINK":
                            try {
                                MeetingPoint targetPoint = null;
                                for (MeetingPoint meetingPoint : meeting.meetingPoints) {
                                    if (tagContent.equalsIgnoreCase(meetingPoint.mpid)) {
                                        targetPoint = meetingPoint;
                                        break;
                                    }
                                }
                                if (targetPoint != null) {
                                    currentAtid = targetPoint.refATID;
                                    app.state.currentFolder = currentAtid;
                                    // refPageNum is 1-based and currentPage 0-based, so page 3
                                    // becomes 2.
                                    app.state.currentPage = targetPoint.refPageNum - 1;
                                    Runnable actionRunnable = attachmentDownloader.createAttachmentRunnable(currentAtid, false,
                                            getProgressRunnable(getString(R.string.message_info_loading)),
                                            getUpdateRunnable(),
                                            getActionRunnable(getString(R.string.label_decryption_attachment)),
                                            getPendingRunnable(),
                                            null);
                                    Thread actionThread = new Thread(actionRunnable);
                                    actionThread.start();
                                } else {
                                    Log.e("CDALOG", "ERROR: meeting point listed but not exists!!!");
                                }
                            } catch (Exception e) {
                                showMessage(null);
                                Log.d("CDALOG", "ERROR:" + e.getMessage());
                                actionInProgress = false;
                            }
                            break;
                        case "MPADDINFOS":
                            for (MeetingPoint tempMeetingPoint : meeting.meetingPoints) {
                                if (tagContent.equalsIgnoreCase(tempMeetingPoint.mpid)) {
                                    MeetingPointInfoDialog meetingPointInfoDialog = MeetingPointInfoDialog.newInstance(tempMeetingPoint.mpid);
                                    meetingPointInfoDialog.show(getChildFragmentManager(), "MeetingPointInfoDialog");
                                    break;
                                }
                            }
                            break;
                        case "MAP":
                            if (actionInProgress) return;
                            actionInProgress = true;
                            // The five location parts are joined with "+". Double spaces are cut
                            // to one, and the remaining spaces become "+", so "A B" and "C" give
                            // "A+B+C" before the other parts.
                            String mapUrl = "geo:0,0?q=%s";
                            final String address = String.format("%s+%s+%s+%s+%s", app.state.currentMeeting.locationAddress, app.state.currentMeeting.locationCity,
                                    app.state.currentMeeting.locationZipCode, app.state.currentMeeting.locationRegion, app.state.currentMeeting.locationCountry)
                                    .replace("  "," ");
                            mapUrl = String.format(mapUrl, address.replace(" ", "+"));
                            startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapUrl)));
                            break;
                        case "DISCUSSIONS":
                            ((MainActivity) getActivity()).toggleRightDrawer();
                            break;
                        case "BACK":
                            goBack();
                            break;
                        case "PRESENCE":
                            showPresenceCollectDialog();
                            break;
                    }
                }
            } catch (Exception e) {
                // Catches a missing or malformed tag as well as errors from the cases, and clears
                // the guard so later taps still work.
                showMessage(null);
                Log.d("CDALOG", "ERROR:" + e.getMessage());
                actionInProgress = false;
            }
        }
    }
    /**
     * The navigator gets this fragment and the base handler, so download results arrive through
     * the callbacks here. A saved meeting id is reloaded and filled before the shared meeting is
     * copied into meeting. The profile picture service starts only for non-guests when the version
     * check for 3.0.0 passes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachmentDownloader = new AttachmentNavigator(getActivity(), this, handler);
        handler4 = new Handler();
        // A recreated fragment reads back the id stored under "arg_mid" by onSaveInstanceState,
        // since app.state.currentMeeting is cleared in onDestroy.
        if (savedInstanceState != null) {
            String meetingId = savedInstanceState.getString("arg_mid");
            if (StringUtils.isValid(meetingId)) {
                app.state.currentMeeting = MeetingDataSource.getMeetingById(meetingId);
                MeetingDataSource.fillMeeting(app.state.currentMeeting);
            }
        }

        if (app.state.currentMeeting != null) {
            meeting = app.state.currentMeeting;
            loadParticipantNames();
            // Profile pictures are loaded only for non-guests when the version check for 3.0.0
            // passes.
            if (!app.state.isGuest && ServerVersionChecker.isVersionSupported("3.0.0")) {
                ServiceManager.getInstance().startService(getActivity(), ServiceManager.ServiceType.LOAD_PRINCIPAL_PICTURES);
            }
        }

        setHasOptionsMenu(true);
    }
    /**
     * Shows the conversations action only when the version check for 3.0.0 passes, a meeting is
     * current and app.state.isRecording is set. Its action view's badge is registered for the
     * meeting and its button is wired to this fragment's onClick.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        MenuItem item = menu.findItem(R.id.action_show_conversations);
        if (item != null) {
            // When any condition fails the item is hidden and conversationsActionView keeps its
            // old value.
            if (ServerVersionChecker.isVersionSupported("3.0.0") && app.state.currentMeeting != null && app.state.isRecording) {
                item.setVisible(true);
                conversationsActionView = item.getActionView();
                if (conversationsActionView != null) {
                    ConversationNotifier.getInstance().registerBadge(meeting, conversationsActionView);
                    ImageButton ibConversations = (ImageButton) conversationsActionView.findViewById(R.id.ib_conversations);
                    if (ibConversations != null) {
                        ibConversations.setOnClickListener(this);
                    }
                }
            } else {
                item.setVisible(false);
            }
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View theView = inflater.inflate(R.layout.fragment_single_meeting, container, false);
        statusBarLayout = (LinearLayout)theView.findViewById(R.id.llMeetingStatus);
        // The status bar and presence box stay hidden until bindMeetingStatus has a meeting to
        // show.
        statusBarLayout.setVisibility(View.GONE);
        presenceStatusLayout = (LinearLayout)theView.findViewById(R.id.llStatoPresenza);
        presenceStatusLayout.setVisibility(View.GONE);
        refreshLayout = (SwipeRefreshLayout) theView.findViewById(R.id.swipe_container);
        // The swipe gesture either warns about offline use or requests fresh meeting details.
        refreshLayout.setOnRefreshListener(() -> refreshOrShowOffline());
        meetingPointsList = (RecyclerView) theView.findViewById(R.id.rvSingleMeetingPoints);
        return theView;
    }
    @Override
    public void onDestroy() {
        // Clears the shared meeting so no later screen sees it; onSaveInstanceState has already
        // stored its id.
        app.state.currentMeeting = null;
        super.onDestroy();
    }
    @Override
    public void onError(Exception ex) {
        // Only recorded here; the next onProgress passes offline to confirmAction and then resets
        // both fields.
        offline = true;
        label = ex.getMessage();
    }
    @Override
    public void onFinish() {
    }
    @Override
    public void onPause() {
        ((MainActivity) getActivity()).lockRightDrawer();
        // Drops every pending post on handler, such as a delayed refresh; handler4 is left as it
        // is.
        handler.removeCallbacksAndMessages(null);
        if (mpNoteDialog!=null) {  mpNoteDialog.dismiss();  }
        if (speakersDialog!=null) {  speakersDialog.dismiss();  }
        if (pollDialog!=null) { pollDialog.dismiss(); }
        clearSpeechToTextDialog();
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        if (app.state.currentMeeting == null) {
            app.state.currentMeeting = meeting;
        }
        // Both listeners are set here, not in onCreate, so updateViewRunnable and the attachment
        // store task get this fragment as their callback.
        listener = this;
        app.state.currentScreen = "SINGLE";
        clickListener = this;
        actionInProgress = false;
        if (app.state.importFile.isOpenFromExternalFile() == lastOpenFromExternal) {
            lastOpenFromExternal = !lastOpenFromExternal;
        }
        // Set by openTextualNote, so coming back from the note screen reloads the meeting once.
        if (reloadPending) {
            reloadPending = false;
            reloadMeeting();
        }
        updateTitleBar();
        if (ServerVersionChecker.isVersionSupported("3.0.0") && app.state.isRecording) {
            ((MainActivity) getActivity()).setupConversationDrawer(
                    meeting.cpid, "Meeting", meeting.mid, meeting.subject);
            if (conversationsActionView != null) {
                ConversationNotifier.getInstance().registerBadge(meeting, conversationsActionView);
            }
        }
        // Re-adds the speech-to-text fragment that onPause removed.
        showSpeechToTextDialog();
        handler4.post(updateViewRunnable);
        // A fresh checker is made on every resume and started only when the meeting has no update
        // waiting.
        meetingStats = new MeetingUpdateChecker();
        if (!meeting.updateAvailable) {
            meetingStats.start(meeting.mid);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (app.state.currentMeeting != null) {
            outState.putString("arg_mid", app.state.currentMeeting.mid);
        }
        super.onSaveInstanceState(outState);
    }
    @Override
    public void onStop() {
        ((MainActivity) getActivity()).lockRightDrawer();
        if (app.state.readObjectsByType != null &&
                !app.state.isGuest &&
                RequestManager.getInstance().isNetworkAvailable() &&
                ServerVersionChecker.isVersionSupported("4.5.4")) {
            // Sends the collected read marks once and drops them, so the next stop does not send
            // them again. This runs only for non-guests with network when the version check for
            // 4.5.4 passes.
            RequestManager.getInstance().markAsRead(null, app.state.readObjectsByType);
            app.state.readObjectsByType = null;
        }
        super.onStop();
    }
    @Override
    public boolean goBack() {
        // An open right drawer is closed first and consumes the back action; otherwise the base
        // class handles it. Either way, true is returned.
        if (((MainActivity) getActivity()).isRightDrawerOpen()) {
            ((MainActivity) getActivity()).toggleRightDrawer();
        } else {
            super.goBack();
        }
        return true;
    }
    /**
     * Finds the stored report by the key requestReport put into app.state.statusText, or by the
     * meeting id when that is blank. It wraps the report in a manual PDF attachment and opens the
     * document screen. A missing file shows an error dialog instead.
     */
    public void storeMeetingReport() {
        String medCode = StringUtils.isBlank(app.state.statusText) ? meeting.mid : app.state.statusText;
        byte[] fileContent = LocalFileManager.readReport(medCode);
        if (fileContent == null) {
            GenericDialog noReportDialog = GenericDialog.newInstance(0, getString(R.string.title_warning), getString(R.string.error_loading_meeting_report), null, getString(R.string.label_OK),null, null, null, null, true);
            noReportDialog.show(getChildFragmentManager(), "noReportContent");
        } else {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
            // Spaces in the category become underscores, followed by today's date as ddMMyyyy:
            // "Board A" gives "Board_A_" and eight digits.
            String newFileName = meeting.categoryName.replace(" ","_") + "_" + dateFormatter.format(new Date());
            app.state.currentAttachment = Attachment.createManualAttachment(medCode, newFileName, meeting.mid, app.state.statusText, "pdf");
            Intent intent = new Intent(getActivity(), PrepareDocumentActivity.class);
            startActivity(intent);
        }
    }
    /**
     * Shows or hides the update item in the activity's options menu; its click requests fresh
     * meeting details, and showing it also raises the info toast. A menu that is missing or not
     * ready, or any error, only logs.
     */
    public void showUpdateAvailableMenu(boolean show) {
        try {
            Menu optionsMenu = ((CdaBaseActivity) getActivity()).optionsMenu;
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(R.id.action_update_available);
                if (item != null) {
                    item.setVisible(show);
                    RelativeLayout layout = (RelativeLayout) item.getActionView().findViewById(R.id.rlUpdateAvailable);
                    layout.setOnClickListener(view -> onUpdateAvailableClicked(view));
                    if (show) {
                        showInfoToast(getString(R.string.meeting_update_available));
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("CDALOG", "Error updating action bar menu");
        }
    }
    /**
     * Posts the refresh and progress, then reloads from the database and rebuilds the view like
     * reloadMeeting. For non-guests it also starts a thread that calls registerForUpdates.
     */
    public void refreshMeetingAfterUpdate() {
        handler.post(getRefreshRunnable());
        handler.post(getProgressRunnable(getString(R.string.message_updating)));
        if (!app.state.isGuest) {
            // The network call runs off the calling thread while the database reload below goes on
            // in parallel.
            Thread thread2 = new Thread(reloadRunnable);
            thread2.start();
        }
        app.state.currentMeeting = MeetingDataSource.getFilledMeetingById(meeting.mid);
        meeting = app.state.currentMeeting;
        handler4.post(updateViewRunnable);
    }
}
