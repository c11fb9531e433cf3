/*
 * Drives the opening of meetings, attachment folders and attachments from the shared app state. It
 * picks local data, a server request or a background service depending on guest mode, connectivity
 * and server version. Callers get Runnables from the three create methods and post them; each runs
 * an open method, which may post itself again once data is local or start a service whose result
 * is handled elsewhere. Attachments go through permission, validity-time and offline checks, then
 * have their content read and, after a delay, are shown in the current PrepareDocumentActivity or
 * in a newly started one. Loading indicators move only through caller-supplied Runnables posted on
 * the shared handler.
 */
package com.dornetix.cda.annotation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.Activity.PrepareDocumentActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Fragment.BaseFragment;
import com.dornetix.cda.Fragment.FileExplorerFragment;
import com.dornetix.cda.Fragment.SingleMeetingFragment;
import com.dornetix.cda.Fragment.StreamingFragment;
import com.dornetix.cda.Helpers.LocalFileManager;
import com.dornetix.cda.Helpers.LocaleManager;
import com.dornetix.cda.Helpers.ServerVersionChecker;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.AttachmentFolder;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import java.text.SimpleDateFormat;
import java.util.List;

public class AttachmentNavigator implements SyncCallback {
    private App app = App.getInstance();

    /**
     * Handler used to post the navigation steps.
     **/
    private Handler handler;

    private Activity activity;
    /**
     * Receives the results of the RequestManager attachment lookups; those requests are given this
     * listener, not the navigator itself.
     */
    private SyncCallback listener;
    /**
     * Set at the start of each openAttachment and read later by continueOpening, so it reflects
     * the activity type seen by the most recent attachment open.
     */
    private boolean needsPrepare;

    public AttachmentNavigator(Activity activity, SyncCallback listener, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        this.listener = listener;
    }

    /**
     * Builds the warning shown when an attachment is outside its validity window. Type 1 shows the
     * fixed from/to range, type 2 shows hours before and after the meeting, type 3 and type 2 with
     * both hour counts zero show the meeting-only text, and any other type keeps the general text.
     */
    private String getValidityText(Attachment att) {
        String finalValidityText = activity.getString(R.string.message_attachment_validity_time_general);

        switch (att.validityType) {
            case 1:
                // A fixed range missing either end falls back to the general text.
                if (att.validFrom != null && att.validTo != null) {
                    SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy HH:mm", LocaleManager.locale);
                    finalValidityText = String.format(activity.getString(R.string.message_attachment_validity_fixed), df.format(att.validFrom), df.format(att.validTo));
                }
                break;
            case 2:
                // Either hour count being non-zero selects the relative text; e.g. 2 before and 0
                // after formats both counts through the hour plural, the second with quantity 0.
                if (att.validityHourBeforeMeeting != 0 || att.validityHourAfterMeeting != 0) {
                    finalValidityText = String.format(activity.getString(R.string.message_attachment_validity_relative_to_meeting),
                        activity.getResources().getQuantityString(R.plurals.plural_hour, att.validityHourBeforeMeeting, att.validityHourBeforeMeeting),
                        activity.getResources().getQuantityString(R.plurals.plural_hour, att.validityHourAfterMeeting, att.validityHourAfterMeeting));
                }
                else {
                    finalValidityText = activity.getString(R.string.message_attachment_validity_meeting);
                }
                break;
            case 3:
                finalValidityText = activity.getString(R.string.message_attachment_validity_meeting);
                break;
        }

        return finalValidityText;
    }

    /**
     * Any exception during the lookup, such as a null ConnectivityManager, yields false, so
     * callers take their offline paths.
     */
    private boolean isNetworkConnected() {
        boolean isConnected = false;

        try {
            ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            isConnected = activeNetwork != null && activeNetwork.isConnected();
        }
        catch (Exception e) {
            // ignored
        }

        return isConnected;
    }

    /**
     * The returned Runnable does nothing until it is posted or run; openMeeting posts one of these
     * to retry itself once the meeting is available locally.
     */
    public Runnable createMeetingRunnable(String mid, boolean useIdFromSelected) {
        Runnable runnable = () -> openMeeting(mid, useIdFromSelected);
        return runnable;
    }

    /**
     * isVideo decides which archive service is started when the folder has to be fetched from the
     * server.
     */
    public Runnable createFolderRunnable(String folderId, List<AttachmentFolder> afList, FileExplorerFragment ff, boolean isVideo, String mid) {
        Runnable runnable = () -> openFolder(ff, afList, folderId, isVideo);
        return runnable;
    }

    /**
     * The loading Runnables are posted at fixed points: set-label before server lookups, on-wait
     * before the document checks, stop-loading on each failure, and delayed once the content read
     * begins.
     */
    public Runnable createAttachmentRunnable(String atid, boolean isArchivedMeeting, Runnable runnableSetLoadingLabel, Runnable runnableToStopLoadingRunnable, Runnable runnableOnWait, Runnable runnableDelayed, String mid) {
        Runnable runnable = () -> openAttachment(atid, runnableToStopLoadingRunnable, runnableOnWait, runnableDelayed, isArchivedMeeting, mid, runnableSetLoadingLabel);
        return runnable;
    }

    /**
     * Resolves the meeting in steps: a cached current meeting with another id is dropped, a
     * missing one is loaded locally or requested from the server, and only an already-loaded
     * meeting reaches the SINGLE fragment. One call may therefore end in a re-post of itself or a
     * service start instead of showing anything.
     */
    private void openMeeting(String mid, boolean useIdFromSelected) {
        // When this check passes, an online non-guest open skips the local database and always
        // starts the detail service first.
        boolean apiSupportConverColumns = ServerVersionChecker.isVersionSupported("3.0.0");
        String meetingId = useIdFromSelected ? app.state.selectedMeeting.mid : mid;
        // resetta il currentMeeting se cambiato
        if (app.state.currentMeeting != null && !app.state.currentMeeting.mid.equals(meetingId)) {
            app.state.currentMeeting = null;
        }

        if (app.state.currentMeeting == null) {
            if (!app.state.isGuest && isNetworkConnected()) {
                // App online : recupera il currentMeeting in modo sincrono se non presente, o asincrono se presente
                if (app.state.currentMeeting == null) {
                    // not present
                    if (!apiSupportConverColumns) {
                        // The local database is read while online only when the server fails the
                        // 3.0.0 check.
                        app.state.currentMeeting = MeetingDataSource.getFilledMeetingById(meetingId);
                    }

                    if (app.state.currentMeeting == null) {
                        // not found in local db : synching first
                        app.state.currentMeeting = new Meeting(meetingId);
                        // A placeholder meeting holding only the id is stored before the service
                        // starts, so a later call with the same id takes the already-loaded
                        // branch.
                        ServiceManager.getInstance().startService(activity, ServiceManager.ServiceType.GET_MEETING_DETAIL);
                    }
                    else {
                        // present: run again to show it
                        Runnable createLoadRun = createMeetingRunnable(meetingId, useIdFromSelected);
                        // This path runs only when the 3.0.0 check fails, so the re-posted call
                        // shows the fragment directly.
                        handler.post(createLoadRun);
                    }
                }
                else if (app.state.currentMeeting.needUpdate) {
                    ServiceManager.getInstance().startService(activity, ServiceManager.ServiceType.GET_MEETING_DETAIL);
                }
            }
            else {
                // App offline
                app.state.currentMeeting = MeetingDataSource.getFilledMeetingById(meetingId);

                // Offline or guest: only the local copy is used, and a null result leads to the
                // not-available dialog.
                if (app.state.currentMeeting != null) {
                    // present
                    if (!app.state.currentMeeting.needUpdate) {
                        // ok
                        Runnable createLoadRun = createMeetingRunnable(meetingId, useIdFromSelected);
                        // A complete local copy is shown by re-posting, which lands in the
                        // already-loaded branch because needUpdate is false.
                        handler.post(createLoadRun);
                    }
                    else {
                        // present, but needs update : avvisa
                        String msg = app.state.isGuest ? activity.getString(R.string.message_offline_meeting_partial_available) : activity.getString(R.string.message_no_connection_meeting_partial_available);
                        // A partial local copy stays as the current meeting, but only a warning
                        // dialog is shown now.
                        GenericDialog dialog = GenericDialog.newInstance(2,
                                activity.getString(R.string.title_warning), msg, null, activity.getString(R.string.label_OK),
                                null, null, String.format("%s:%s", "offline_open_meeting", "offline_open_meeting"), null, true);
                        dialog.show(app.getCurrentActivity().getSupportFragmentManager(), "offlineMode");
                    }
                }
                else {
                    // not present : avvisa
                    String msg = app.state.isGuest ? activity.getString(R.string.message_offline_meeting_not_available) : activity.getString(R.string.message_no_connection_meeting_not_available);
                    GenericDialog dialog = GenericDialog.newInstance(0,
                            activity.getString(R.string.title_warning), msg, null, activity.getString(R.string.label_OK),
                            null, null, null, null, true);
                    dialog.show(app.getCurrentActivity().getSupportFragmentManager(), "offlineMode");
                    // After the not-available dialog the visible fragment is refreshed; the cast
                    // requires that fragment to be a BaseFragment.
                    if (app.getCurrentActivity() instanceof CdaBaseActivity) {
                        ((BaseFragment)((CdaBaseActivity)app.getCurrentActivity()).getCurrentFragment()).refresh();
                    }
                }
            }
        }
        else {
            // meeting already loaded: show it unless an update has to be fetched
            if (!apiSupportConverColumns || app.state.isGuest || !app.state.currentMeeting.needUpdate || !isNetworkConnected()) {
                ((CdaBaseActivity) activity).showFragment(SingleMeetingFragment.newInstance(), "SINGLE");
            }
            else {
                // Online non-guest on a 3.0.0 server with a meeting that needs an update: details
                // are fetched again instead of showing stale content.
                ServiceManager.getInstance().startService(activity, ServiceManager.ServiceType.GET_MEETING_DETAIL);
            }
        }
    }

    /**
     * The local attachment record decides the path: streaming items go to startStreaming, usable
     * local files go to openDocument, and the rest go to a server request answered to listener. An
     * atid with no local record always asks the server.
     */
    private void openAttachment(String atid, Runnable runnableToStopLoadingRunnable, Runnable runnableOnWait, Runnable runnableDelayed, boolean isArchivedMeeting, String mid, Runnable runnableSetLoadingLabel) {
        needsPrepare = activity instanceof PrepareDocumentActivity;
        if (atid != null) {
            Attachment att = AttachmentDataSource.getAttachmentById(atid, false);
            // check if it's valid for offline or update
            if (att != null) {
                app.state.currentAttachment = att;
                if (!att.forStreaming) {
                    // The local file is usable when syncing or on a server failing the 4.6.0 check
                    // and the original is updated, or when not syncing and the downloaded copy is
                    // updated. E.g. not syncing on a 4.6.0 server with a file never downloaded
                    // falls through to the guest or server branch.
                    if ((app.state.isSyncing || !ServerVersionChecker.isVersionSupported("4.6.0")) && att.isOriginalUpdated() ||
                            (!app.state.isSyncing && att.hasBeenDownloaded() && att.isUpdated())) {
                        openDocument(att, runnableToStopLoadingRunnable, runnableOnWait, runnableDelayed, isArchivedMeeting, mid);
                    }
                    else if (app.state.isGuest) {
                        ((CdaBaseActivity) activity).showWarning(activity.getString(R.string.message_offline_attachment_not_available));
                        // Guests never fetch from the server, so the open ends here with a
                        // warning.
                        handler.postDelayed(runnableToStopLoadingRunnable, 10);
                    }
                    else {
                        // e qui va controllato se e' in conversione
                        handler.post(runnableSetLoadingLabel);
                        // The request says whether PDF conversion applies to this attachment; its
                        // answer goes to listener.
                        RequestManager.getInstance().getAttachmentByAtid(listener, false, att.canBeConvertedInPdf(), atid);
                    }
                }
                else {
                    startStreaming(att, runnableToStopLoadingRunnable);
                }
            }
            else {
                handler.post(runnableSetLoadingLabel);
                RequestManager.getInstance().getAttachmentByAtidDefault(listener, atid);
            }
        }
        else {
            ((CdaBaseActivity) activity).showWarning(activity.getString(R.string.msg_unexpected_error));
            // A null id ends with a generic error and stops loading.
            handler.postDelayed(runnableToStopLoadingRunnable, 10);
        }
    }

    /**
     * Runs 400 ms after openDocument has read the content. Inside a PrepareDocumentActivity the
     * existing screen reopens the attachment and only then is currentVersion assigned. Elsewhere
     * the newer version's content is loaded first and a new PrepareDocumentActivity is started.
     */
    private void continueOpening(boolean isArchivedMeeting, Attachment att, String mid) {

        if (needsPrepare) {
            openPrepareDocument();
            app.state.currentVersion = app.state.currentAttachment.getNewerVersionWithContent();
        }
        else {
            app.state.currentAttachment.loadNewerVersionContent();
            startPrepareActivity(isArchivedMeeting, att.atid, mid);
        }
    }

    /**
     * Opens from the given list when in guest mode, offline, on a server failing the 3.0.0 check,
     * or when the fragment reports isNotLarge. Otherwise it shows a loading task and starts an
     * archive service.
     */
    private void openFolder(FileExplorerFragment ff, List<AttachmentFolder> afList, String folderId, boolean isVideo) {
        if (app.state.isGuest ||
            !isNetworkConnected() ||
            !ServerVersionChecker.isVersionSupported("3.0.0") ||
            ff.isNotLarge()) {
            // apre la cartella dalla lista locale
            for (AttachmentFolder af : afList) {
                // The first folder whose fid matches, ignoring case, is opened; if none matches,
                // nothing is opened.
                if (af.fid != null && af.fid.equalsIgnoreCase(folderId)) {
                    ff.openFolder(af);
                    break;
                }
            }
        }
        else {
            // carica la cartella dal server
            Runnable createLoadRun = ((CdaBaseActivity) activity).createLoadingTask(activity.getString(R.string.message_info_loading));
            handler.post(createLoadRun);
            // The folder id travels through shared state, because the service call itself carries
            // no folder id.
            app.state.searchQuery = folderId;
            ServiceManager.getInstance().startService(activity,
                    isVideo ? ServiceManager.ServiceType.GET_VIDEO_ARCHIVES : ServiceManager.ServiceType.GET_ARCHIVES);
        }
    }

    private void openVideoStream(Attachment att) {
        ((CdaBaseActivity) activity).showFragment(
                StreamingFragment.newInstance(
                        att.atid,
                        att.hatid,
                        att.name),
                "VIDEO_STREAM");
    }

    /**
     * Valid only when activity is a PrepareDocumentActivity, which needsPrepare guarantees when
     * continueOpening calls this.
     */
    private void openPrepareDocument() {
        ((PrepareDocumentActivity)activity).openAttachment();
    }

    /**
     * For archived meetings the current activity is finished before the new one starts; the
     * meeting id is sent as the MARKLABEL extra only when non-empty.
     */
    private void startPrepareActivity(boolean isArchivedMeeting, String atid, String mid) {
        if (isArchivedMeeting) {
            activity.finish();
        }
        Intent intent = new Intent(activity, PrepareDocumentActivity.class);
        intent.putExtra("ATTACHMENTID", atid);
        if (mid != null && !mid.isEmpty()) {
            intent.putExtra("MARKLABEL", mid);
        }
        activity.startActivity(intent);
    }

    /**
     * Checks view capability, validity time, guest offline availability and guest freshness, in
     * that order. Each failed check warns and stops loading; only after all pass is the content
     * read and opening scheduled.
     */
    private void openDocument(Attachment att, Runnable runnableToStopLoadingRunnable, Runnable runnableOnWait, Runnable runnableDelayed, boolean isArchivedMeeting, String mid) {
        if (runnableOnWait != null) {
            handler.post(runnableOnWait);
        }

        if (!att.checkCapabilityCanViewAttachement(app.state.currentMeeting)) {
            ((CdaBaseActivity) activity).showNotAuthorizedError(activity.getString(R.string.message_no_view_auth));
            handler.postDelayed(runnableToStopLoadingRunnable, 10);
            return;
        }
        if (!att.checkAttachmentValidityInTime()) {
            ((CdaBaseActivity) activity).showWarning(getValidityText(att));
            handler.postDelayed(runnableToStopLoadingRunnable, 10);
            return;
        }

        // Guests need both serveOffline and an updated current attachment; the stale case waits
        // 100 ms instead of 10 before stopping the loader.
        if (app.state.isGuest && !att.serveOffline) {
            ((CdaBaseActivity) activity).showWarning(activity.getString(R.string.message_attachment_not_available_offline));
            handler.postDelayed(runnableToStopLoadingRunnable, 10);
            return;
        }
        else if (app.state.isGuest && !app.state.currentAttachment.isUpdated()) {
            ((CdaBaseActivity) activity).showWarning(activity.getString(R.string.message_attachment_not_updated));
            handler.postDelayed(runnableToStopLoadingRunnable, 100);
            return;
        }

        // The delay grows with file size: a fileSize of 307200 gives 100 ms.
        handler.postDelayed(runnableDelayed, att.fileSize / 3072);
        // read content and proceed
        String ext = !app.state.isSyncing && ServerVersionChecker.isVersionSupported("4.6.0") ? null : att.extension;
        // Content is read on the calling thread and stored on the shared current attachment before
        // the opening is scheduled.
        app.state.currentAttachment.dataContent = LocalFileManager.readAttachmentContent(att.atid, ext);
        handler.postDelayed(() -> { continueOpening(isArchivedMeeting, att, mid); }, 400);
    }

    /**
     * Only attachments marked ready are opened, and the fragment change goes through
     * runOnUiThread.
     */
    private void startStreaming(Attachment att, Runnable runnableToStopLoadingRunnable) {
        if (att.readyForStreaming) {
            activity.runOnUiThread(() -> {
                openVideoStream(att);
            });
        }
        else {
            ((CdaBaseActivity) activity).showWarning(activity.getString(R.string.msg_video_not_ready));
            handler.postDelayed(runnableToStopLoadingRunnable, 10);
        }
    }

    @Override
    public void onTaskStart() {

    }

    @Override
    public void onProgress(String message, String command) {

    }

    @Override
    public void onError(Exception e) {

    }

    @Override
    public void onFinish() {

    }
}
