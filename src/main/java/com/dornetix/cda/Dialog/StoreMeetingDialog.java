/*
 * Downloads and stores locally every attachment of one meeting that is missing or out of date,
 * then marks the meeting for offline use and closes. On a resume with no sync running, syncTask
 * collects the stale attachment ids; if there are none, the meeting is marked at once. Otherwise
 * the transfer walks attachmentIds one by one: downloadNext requests the id at syncIndex, and the
 * response reaches onProgress as "GetAttachmentByATID". storeAttachmentTask hands the response to
 * StoreTask, and the "StoreAttachment" result either starts the next download or, after the last
 * id, marks the meeting and dismisses. While syncing is true, a watcher thread checks the network
 * and stops everything with a warning dialog when it is lost. syncIndex, attachmentIds,
 * attachmentJson and syncing are shared between the main thread and these worker threads.
 */
package com.dornetix.cda.Dialog;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.AttachmentDataSource;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Models.Attachment;
import com.dornetix.cda.Models.Meeting;
import com.dornetix.cda.Models.MeetingPoint;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as its own SyncCallback, so RequestManager and StoreTask results come back to onProgress
 * here.
 */
public class StoreMeetingDialog extends PriorityDialogFragment implements SyncCallback {

    /**
     * Set to this in onResume; the worker runnables pass it to RequestManager and StoreTask.
     */
    private SyncCallback listener;
    private App app;
    /**
     * Replaced by every newInstance call; show() displays this shared dialog rather than the
     * object show is called on.
     */
    private static StoreMeetingDialog instance;
    private String meetingId;
    /**
     * Rebuilt by syncTask on each fresh sync and read by downloadNext at syncIndex.
     */
    private List<String> attachmentIds;
    /**
     * Position of the next id to request. downloadNext increments it right after issuing a
     * request, so in onProgress a value equal to the list size means the last attachment has
     * already been requested.
     */
    private int syncIndex;
    /**
     * Volatile because the watcher thread loops on it while the main thread and download threads
     * change it; setting it false ends that loop after at most one sleep.
     */
    private volatile boolean syncing = false;
    /**
     * Bound to the main looper, so worker threads use it to run dismissal, menu refresh and the
     * store-failure onProgress calls on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main thread from onResume when no sync is in progress and rebuilds the id list
     * from scratch, so the sync starts from the first attachment.
     */
    private Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            syncIndex = 0;
            Meeting meeting = MeetingDataSource.getFilledMeetingById(meetingId);
            Attachment msAttachment;
            MeetingPoint meetingPoint;

            attachmentIds = new ArrayList<>();

            // an attachment is synced when it was never downloaded or was modified after the download
            if (meeting.draftReport != null && meeting.draftReport.atid != null && !meeting.draftReport.atid.isEmpty())
                if (meeting.draftReport.localDownloadDate == null || (meeting.draftReport.modifiedDate != null && meeting.draftReport.localDownloadDate.before(meeting.draftReport.modifiedDate)))
                    attachmentIds.add(meeting.draftReport.atid);
            // The final report follows the same rule. For example, localDownloadDate 09:00 and
            // modifiedDate 10:00 makes before() true, so the id is added. With no modifiedDate,
            // the id is added only if it was never downloaded.
            if (meeting.finalReport != null && meeting.finalReport.atid != null && !meeting.finalReport.atid.isEmpty())
                if (meeting.finalReport.localDownloadDate == null || (meeting.finalReport.modifiedDate != null && meeting.finalReport.localDownloadDate.before(meeting.finalReport.modifiedDate)))
                    attachmentIds.add(meeting.finalReport.atid);

            if (meeting.Attachments != null)
                for (int index = 0; index < meeting.Attachments.size(); index++) {

                    // A failure on one entry is logged and skipped so the remaining attachments
                    // are still collected.
                    try {
                        msAttachment = meeting.Attachments.get(index);

                        if (msAttachment.localDownloadDate == null || (msAttachment.modifiedDate != null && msAttachment.localDownloadDate.before(msAttachment.modifiedDate)))
                            attachmentIds.add(msAttachment.atid);
                    } catch (Exception exc) {
                        Log.e("CDALOG", "Error collecting meeting attachment for sync list, proceeding with next");
                    }

                }

            // Point attachments are loaded by mpid from AttachmentDataSource, not read from the
            // meeting object.
            if (meeting.meetingPoints != null)
                for (int i = 0; i < meeting.meetingPoints.size(); i++) {
                    meetingPoint = meeting.meetingPoints.get(i);
                    collectMeetingPointAttachments(meetingPoint);
                }

            // Starts the first download and the watcher on their own threads; the rest of the
            // chain continues through onProgress.
            if (attachmentIds.size() > 0) {
                syncing = true;
                new Thread(downloadNext).start();
                new Thread(connectionWatcher).start();
            } else {
                // Nothing is stale, so the meeting is marked for offline use in storage and on the
                // in-memory current meeting without any download.
                MeetingDataSource.markMeetingForOfflineUse(meetingId, true);
                setMarkedForOfflineUse(true);
                // Posted to the main handler, so the menu refresh and dismissal run after onResume
                // has returned.
                handler.postDelayed(() -> {
                    notifyActivity();
                    StoreMeetingDialog.this.dismissAllowingStateLoss();
                }, 10);
            }

        }
    };

    /**
     * Adds the stale ids of one point's attachments to attachmentIds by the same rule as syncTask;
     * a null point adds nothing.
     */
    private void collectMeetingPointAttachments(MeetingPoint mp) {
        if (mp == null) {
            return;
        }

        List<Attachment> attachments = AttachmentDataSource.getMeetingPointAllAttachment(mp.mpid);

        for (Attachment attachment : attachments) {
            try {
                if (attachment.localDownloadDate == null
                        || (attachment.modifiedDate != null
                        && attachment.localDownloadDate.before(attachment.modifiedDate))) {
                    attachmentIds.add(attachment.atid);
                }
            } catch (Exception exc) {
                Log.e("CDALOG", "Error collecting meeting point attachment for sync list, proceeding with next");
            }

        }
    }

    /**
     * Lets watchConnection run on its own thread alongside the downloads.
     */
    private Runnable connectionWatcher = new Runnable() {
        @Override
        public void run() {
            watchConnection();
        }
    };

    /**
     * Checks the network while syncing is true, sleeping 5000 ms between checks. On loss it
     * reports GetAttachmentByATID to RequestManager with true, clears syncing, posts orientation
     * reset and dismissal, and shows a lost-connection warning. An interrupt or other exception is
     * logged and ends the watcher. When syncing turns false elsewhere, the thread exits after its
     * current sleep, up to five seconds later.
     */
    private void watchConnection() {
        try {
            while (syncing) {
                if (!RequestManager.getInstance().isNetworkAvailable()) {
                    RequestManager.getInstance().onResponseReceived("GetAttachmentByATID", true);
                    syncing = false;
                    handler.postDelayed(() -> {
                        resetOrientation();
                        StoreMeetingDialog.this.dismissAllowingStateLoss();
                    }, 10);
                    GenericDialog.newInstance(1, getString(R.string.title_warning), getString(R.string.message_errors_lost_connection), null, getString(R.string.label_OK), null,
                                    null, null, null, true)
                            .show(getFragmentManager(), "no_connection");
                } else {
                    Thread.sleep(5000);
                }
            }
        } catch (Exception ex) {
            Log.d("StoreMeetingDialog", "Error on background check of connection: " + ex.getMessage());
        }

    }

    /**
     * Runs on a fresh thread for each attachment. Example with three ids: the first run requests
     * index 0 and leaves syncIndex at 1. After the third request syncIndex is 3, equal to the
     * size, so the next StoreAttachment result finishes the sync.
     */
    private Runnable downloadNext = new Runnable() {
        @Override
        public void run() {
            if (RequestManager.getInstance().isNetworkAvailable()) {
                RequestManager.getInstance().getAttachmentByAtidDefault(listener, attachmentIds.get(syncIndex));
                syncIndex++;
            } else {
                syncing = false;
                handler.postDelayed(() -> {
                    resetOrientation();
                    StoreMeetingDialog.this.dismissAllowingStateLoss();
                }, 10);
                GenericDialog.newInstance(1, getString(R.string.title_warning), getString(R.string.message_errors_lost_connection), null, getString(R.string.label_OK), null,
                                null, null, null, true)
                        .show(getFragmentManager(), "no_connection");
            }
        }
    };

    /**
     * Hands one response from onProgress to storeAttachmentTask; it is cleared once the task has
     * used it.
     */
    private String attachmentJson;


    /**
     * Takes DATA.Attachment from the response and stores it through StoreTask under the
     * "StoreAttachment" name, which is the name that reaches onProgress next. OutOfMemoryError is
     * caught so a very large response is logged and the sync moves on.
     */
    private Runnable storeAttachmentTask = new Runnable() {
        @Override
        public void run() {
            try {
                AsyncTask<Object, Void, String> task = new StoreTask(listener);
                JSONObject jsonattachment = new JSONObject(attachmentJson).getJSONObject("DATA").getJSONObject("Attachment");
                // THREAD_POOL_EXECUTOR lets the store run alongside other AsyncTasks instead of
                // waiting in the default serial queue.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "StoreAttachment", app, jsonattachment);
            } catch (Exception exc) {
                Log.d("CDALOG", "ERROR:" + exc.getMessage());
                // Treats a failed parse like a finished store: onProgress then runs on the main
                // thread and requests the next id or finishes, so one bad attachment does not stop
                // the sync.
                handler.post(() -> onProgress(null, "StoreAttachment"));
            } catch (OutOfMemoryError full) {
                Log.d("CDALOG", "ERROR OOM:" + full.getMessage());
                handler.post(() -> onProgress(null, "StoreAttachment"));

            }

            // free the memory held by the response
            attachmentJson = null;
        }
    };





    public StoreMeetingDialog() {
    }

    /**
     * Stores meetingId in the arguments that onCreate reads back, and replaces the shared
     * instance.
     */
    public static StoreMeetingDialog newInstance(String meetingId) {
        instance = new StoreMeetingDialog();
        Bundle args = new Bundle();
        args.putString("MEETINGID", meetingId);
        instance.setArguments(args);

        return instance;
    }

    // locks the activity to the orientation it currently shows
    protected void applyCurrentOrientation() {
        // Rotation is measured from the device's natural orientation, while the configuration
        // gives the current portrait or landscape; comparing the two tells which way is natural.
        int rotation = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        int currentConfigOrientation = getResources().getConfiguration().orientation;
        // The default covers the remaining cases, ROTATION_270 on a natural-portrait device and
        // ROTATION_180 on a natural-landscape one. Example: a natural-landscape device at
        // ROTATION_90 reports portrait, so naturalPortrait is false and REVERSE_PORTRAIT is
        // locked.
        int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
        // true on devices whose natural orientation is portrait
        boolean naturalPortrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && currentConfigOrientation == Configuration.ORIENTATION_PORTRAIT
                || (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && currentConfigOrientation == Configuration.ORIENTATION_LANDSCAPE;
        if (naturalPortrait) {
            if (rotation == Surface.ROTATION_0) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (rotation == Surface.ROTATION_90) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (rotation == Surface.ROTATION_180) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        } else {
            if (rotation == Surface.ROTATION_0) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else if (rotation == Surface.ROTATION_90) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if (rotation != Surface.ROTATION_180) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        getActivity().setRequestedOrientation(requestedOrientation);
    }

    /**
     * Releases the lock so the system picks the orientation again.
     */
    protected void resetOrientation() {
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Passes the shared instance, not this, to the base class's showDefault.
        this.showDefault(instance, manager, tag);
    }

    @Override
    public void showDialog(FragmentManager manager, String tag) {
        // Calls DialogFragment.show directly, skipping the show override above.
        super.show(manager, tag);
    }

    /**
     * Locks the screen to its current orientation for the sync; the finish and abort paths in
     * onProgress, downloadNext and watchConnection call resetOrientation.
     */
    @Override
    public void onTaskStart() {
        applyCurrentOrientation();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            meetingId = args.getString("MEETINGID");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

        view = inflater.inflate(R.layout.dialog_store_meeting, container, false);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Back presses and outside touches do not close it; only the sync's own finish or abort
        // paths dismiss it.
        setCancelable(false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // app and listener are set before the sync starts because the worker runnables and
        // setMarkedForOfflineUse read them.
        app = (App) getActivity().getApplication();
        listener = this;
        if (meetingId != null && !meetingId.isEmpty()) {
            // Skips syncTask while a sync is running, so returning to the dialog does not start a
            // second pass over the same ids.
            if (!syncing) {
                syncTask.run();
            }
        } else {
            Log.e("CDALOG", "Error: meeting id is null or empty");
            // Without an id there is nothing to sync, so the dialog closes at once.
            this.dismissAllowingStateLoss();
        }

    }

    @Override
    public void onProgress(String progress, String name) {
        // Runs for each RequestManager response and each store result, keyed by name; any other
        // name falls through the switch untouched.
        RequestManager.getInstance().dismissLoadingDialog();

        switch (name) {
            case "GetAttachmentByATID":
                Log.d("CDALOG", "GET_ATTACH response:" + progress);
                try {
                    // Only the response hand-off and the thread start are inside this try; parsing
                    // and storing happen on the new thread.
                    attachmentJson = progress;
                    new Thread(storeAttachmentTask).start();
                } catch (Exception severe) {
                    Log.e("CDALOG", "ERROR:" + severe.getMessage());
                    if (syncIndex >= attachmentIds.size()) {
                        syncing = false;
                        MeetingDataSource.markMeetingForOfflineUse(meetingId, true);
                        setMarkedForOfflineUse(true);
                        handler.postDelayed(()-> {
                            notifyActivity();
                            StoreMeetingDialog.this.dismissAllowingStateLoss();
                        }, 10);
                        resetOrientation();
                    } else {
                        new Thread(downloadNext).start();
                    }
                }
                break;
            case "StoreAttachment":
                try {

                    // Example: with two ids, after the second download syncIndex is 2, so this
                    // store result completes the sync. After the first download it is 1, so
                    // downloadNext fetches index 1.
                    if (syncIndex >= attachmentIds.size()) {
                        syncing = false;
                        MeetingDataSource.markMeetingForOfflineUse(meetingId, true);
                        setMarkedForOfflineUse(true);
                        handler.postDelayed(()-> {
                            notifyActivity();
                            StoreMeetingDialog.this.dismissAllowingStateLoss();
                        }, 10);
                        resetOrientation();
                    } else {
                        new Thread(downloadNext).start();
                    }


                } catch (Exception ex) {
                    // If finishing fails, the meeting is marked as not available offline, both in
                    // storage and in memory.
                    Log.e("CDALOG", "ERROR:" + ex.getMessage());
                    MeetingDataSource.markMeetingForOfflineUse(meetingId, false);
                    setMarkedForOfflineUse(false);
                    handler.postDelayed(()-> {
                        notifyActivity();
                        StoreMeetingDialog.this.dismissAllowingStateLoss();
                    }, 10);
                    resetOrientation();
                }
                break;
        }
    }

    /**
     * Errors reported through this callback are not acted on here.
     */
    @Override
    public void onError(Exception error) {

    }

    @Override
    public void onFinish() {

    }

    /**
     * Calls invalidateMenu only when the host is a CdaBaseActivity; a different host or a detached
     * dialog gets nothing.
     */
    private void notifyActivity() {
        FragmentActivity activity;
        activity = getActivity();
        if (activity instanceof CdaBaseActivity) {
            ((CdaBaseActivity) activity).invalidateMenu();
        }
    }

    /**
     * Mirrors the stored flag onto the app state's current meeting. If app, its state or the
     * current meeting is null, the resulting exception is caught and logged.
     */
    private void setMarkedForOfflineUse(boolean isIt) {
        try {
            app.state.currentMeeting.isMarkedForUseOffline = isIt;

        } catch (Exception ex) {
            Log.e("CDALOG", "Error current meeting is null");
        }
    }

}
