/*
 * Shows the attachments of a meeting or of one meeting point in a balloon-shaped box placed next
 * to the view that launched it, hosting a FileExplorerFragment in the container. The launch extras
 * give the ids, the caller's position and size, and which side the arrow sits on. onResume loads
 * the current meeting if none is set, puts the fragment in place, and moves the box and arrow into
 * position. When an attachment is fetched, onProgress keeps the response, posts
 * storeAttachmentRunnable to start a StoreTask with this activity as callback, and the
 * "StoreAttachment" branch then either opens PrepareDocumentActivity or reports the problem.
 * Status messages with what == 2 are forwarded to the hosted fragment.
 */
package com.dornetix.cda.Activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dornetix.cda.App;
import com.dornetix.cda.DataSource.MeetingDataSource;
import com.dornetix.cda.Dialog.GenericDialog;
import com.dornetix.cda.Fragment.FileExplorerFragment;
import com.dornetix.cda.Utils.ScreenUtils;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.callback.StatusListener;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda.task.StoreTask;
import com.dornetix.cda3.R;

import org.json.JSONObject;

public class AttachmentDialogActivity extends CdaBaseActivity implements View.OnClickListener, SyncCallback {
    /**
     * Set to this in onResume and handed to each StoreTask, so task results come back through this
     * activity's callbacks; it is null until the first onResume.
     */
    private SyncCallback listener;
    private String meetingCpid = null;
    private String meetingId = null;
    private String meetingPointId = null;
    /**
     * Position and size of the launching view, read from the intent and used only to place the box
     * and arrow in onResume; each defaults to 0 when the extra is absent.
     */
    private int topMargin = 0;
    private int leftMargin = 0;
    private int rightMargin = 0;
    private int callerWidth = 0;
    private int callerHeight = 0;
    /**
     * The default of 1 falls into the up-arrow branch of the switch in onResume.
     */
    private int requestArrow = 1;
    private String activityTitle = null;
    /**
     * Separate from the inherited handler and used only to delay storeAttachmentRunnable.
     */
    private Handler handler2 = new Handler();
    /**
     * Raw "GetAttachmentByATID" response kept between onProgress and storeAttachmentRunnable.
     */
    private String pendingResponse;

    /**
     * Reads DATA.Attachment from pendingResponse and starts a StoreTask on the thread pool with
     * the command "StoreAttachment". If either key is missing or the text is not JSON, no task
     * starts; the error is reported and the loading indicator is dismissed. OutOfMemoryError is an
     * Error, not an Exception, so it needs its own catch.
     */
    private Runnable storeAttachmentRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                AsyncTask<Object, Void, String> x = new StoreTask(listener);
                JSONObject jsonData = new JSONObject(pendingResponse);
                JSONObject jsonObjectData = jsonData.getJSONObject("DATA");
                JSONObject jsonObjectAttachment = jsonObjectData.getJSONObject("Attachment");
                x.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "StoreAttachment", app, jsonObjectAttachment);
            } catch (Exception e) {
                Log.d("CDALOG", "ERROR:" + e.getMessage());
                handleErrorResponse(pendingResponse);
                handler.post(createDismissLoadingTask());
            } catch (OutOfMemoryError e) {
                Log.d("CDALOG", "ERROR:" + e.getMessage());
                handler.post(createDismissLoadingTask());
            }
            // Cleared after every run, including failed ones, so a later run cannot reuse an old
            // response.
            pendingResponse = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = App.getInstance();

        // A recreated instance carries the flag set in onSaveInstanceState. finish() does not
        // return early, so the rest of onCreate still runs for that instance.
        if (savedInstanceState != null && savedInstanceState.getBoolean("RESTORED", false)) {
            finish(); // prevent multiple instance of this activity
        }

        setContentView(R.layout.activity_attachment_dialog);

        // Add listeners
        View view = findViewById(R.id.rlAttachmentActivityBackground);
        if (view != null) {
            view.setOnClickListener(this);
        }

        Intent intent = getIntent();
        if (intent != null) {
            meetingCpid = intent.getStringExtra("MEETING_CPID");
            meetingId = intent.getStringExtra("MEETINGID");
            meetingPointId = intent.getStringExtra("MEETINGPOINTID");
            topMargin = intent.getIntExtra("TOPMARGIN", 0);
            leftMargin = intent.getIntExtra("LEFTMARGIN", 0);
            rightMargin = intent.getIntExtra("RIGHTMARGIN", 0);
            callerWidth = intent.getIntExtra("CALLERWIDTH", 0);
            callerHeight = intent.getIntExtra("CALLERHEIGHT", 0);
            requestArrow = intent.getIntExtra("REQUESTARROW", 1); // Possible values = 0 left, 2 right, otherwise up
            activityTitle = intent.getStringExtra("ACTIVITYTITLE");
        }

        // Falls back to the standard label when the extra is null or empty.
        if (activityTitle == null || activityTitle.isEmpty()) {
            activityTitle = getString(R.string.label_Attachments);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        FragmentManager fragmentManager = getSupportFragmentManager();

        // Loads and fills the meeting from the data source only when no meeting is current and a
        // meeting id was passed.
        if (app.state.currentMeeting == null) {
            if (meetingId != null) {
                app.state.currentMeeting = MeetingDataSource.getMeetingById(meetingId);
                MeetingDataSource.fillMeeting(app.state.currentMeeting);
            }
        }

        androidx.fragment.app.Fragment fileExplorerFragment = null;
        // A point id takes precedence over the meeting id. When neither is set, the fragment stays
        // null.
        if (meetingPointId != null && !meetingPointId.isEmpty()) { // Show point attachments
            fileExplorerFragment = FileExplorerFragment.newInstance(meetingCpid, meetingId, activityTitle, meetingPointId, null, 5, false, app.state.currentMeeting.clientCanUploadAttachment);
        } else if (meetingId != null && !meetingId.isEmpty()) { // Show meeting attachments
            fileExplorerFragment = FileExplorerFragment.newInstance(meetingCpid, meetingId, activityTitle, null, null, 4, false, app.state.currentMeeting.clientCanUploadAttachment);
        }
        // Runs on every resume, so each return to the activity swaps in a fresh fragment.
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(com.pspdfkit.R.id.container, fileExplorerFragment);
        fragmentTransaction.commit();

        listener = this;

        // Set balloon arrow position
        View v = findViewById(R.id.rlAttachmentActivityBackground);
        // The background is shown only after the fragment is in place. Without the background
        // view, no box or arrow positioning happens.
        if (v == null)
            return;
        v.setVisibility(View.VISIBLE);

        // The default branch is written before case 2, but Java still matches 2 to its own case; 0
        // and 2 pick the left and right arrows.
        switch (requestArrow) {
            case 0: { // LEFT arrow
                v = findViewById(R.id.attachmentBoxDialogSingleMeeting);
                int diff = 0;
                if (v != null) {
                    RelativeLayout.LayoutParams marginParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

                    int w = ScreenUtils.getScreenWidth(this);

                    // Clears the opposite alignment so the box is not anchored to both sides of
                    // the parent.
                    marginParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    marginParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    // Measures from the right edge so the box ends just left of the caller.
                    // Example: screen width 1080, leftMargin 600, size_10 = 10 gives 1080 - 600 -
                    // 5 = 475. The int cast happens before the division, so odd sizes lose half a
                    // pixel.
                    marginParams.rightMargin = w - leftMargin - (int) getResources().getDimension(R.dimen.size_10) / 2;
                    marginParams.topMargin = (int) (topMargin - getStatusBarHeight() - callerHeight - getResources().getDimension(R.dimen.size_10) / 2.0F);

                    int h = ScreenUtils.getScreenHeight(this);

                    // Keeps size_200 of box height on screen. Example: height 1920, size_200 =
                    // 200, spacing_20 = 20, top 1800 gives 2000 > 1920, so top becomes 1700 and
                    // diff becomes 100.
                    if (marginParams.topMargin + getResources().getDimension(R.dimen.size_200) > h) { // If no enough space at the bottom, move up
                        diff = marginParams.topMargin - (h - (int) getResources().getDimension(R.dimen.size_200) - (int) getResources().getDimension(R.dimen.spacing_20));
                        marginParams.topMargin = h - (int) getResources().getDimension(R.dimen.size_200) - (int) getResources().getDimension(R.dimen.spacing_20);
                    }

                    v.requestLayout();
                }

                v = findViewById(R.id.attachmentBoxLeftArrow);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    // The arrow is pushed down by diff, so it stays level with the caller after
                    // the box was moved up.
                    if (diff == 0)
                        marginParams.setMargins(0, callerHeight + (int) getResources().getDimension(R.dimen.size_10) / 2 + (int) getResources().getDimension(R.dimen.size_10) / 2, 0, 0);
                    else
                        marginParams.setMargins(0, diff + callerHeight + (int) getResources().getDimension(R.dimen.size_10) / 2 + (int) getResources().getDimension(R.dimen.size_10) / 2, 0, 0);
                    v.requestLayout();
                }

                v = findViewById(R.id.attachmentBoxRightArrow);
                if (v != null)
                    v.setVisibility(View.GONE);

                v = findViewById(R.id.attachmentBoxUpArrow);
                if (v != null)
                    v.setVisibility(View.GONE);

                v = findViewById(R.id.attachmentBoxDownArrow);
                if (v != null)
                    v.setVisibility(View.GONE);

                break;
            }
            default: // UP arrow
                v = findViewById(R.id.attachmentBoxUpArrow);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    // Centres the arrow under the caller's midpoint. Example: callerWidth 120,
                    // size_10 = 10 gives 60 - 5 = 55.
                    marginParams.setMargins(callerWidth / 2 - (int) getResources().getDimension(R.dimen.size_10) / 2, 0, 0, 0);
                    v.requestLayout();
                }

                v = findViewById(R.id.attachmentBoxLeftArrow);
                if (v != null)
                    v.setVisibility(View.GONE);

                v = findViewById(R.id.attachmentBoxRightArrow);
                if (v != null)
                    v.setVisibility(View.GONE);

                v = findViewById(R.id.attachmentBoxDownArrow);
                if (v != null)
                    v.setVisibility(View.GONE);

                v = findViewById(R.id.attachmentBoxDialogSingleMeeting);
                if (v != null) {
                    RelativeLayout.LayoutParams marginParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

                    marginParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    marginParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                    // The box starts at the caller's left edge, just below the status bar offset.
                    marginParams.leftMargin = leftMargin;
                    marginParams.topMargin = topMargin - getStatusBarHeight() - (int) getResources().getDimension(R.dimen.size_10) / 2;
                    v.requestLayout();
                }
                break;
            case 2: // RIGHT arrow
                v = findViewById(R.id.attachmentBoxDialogSingleMeeting);
                int diff = 0;
                if (v != null) {
                    RelativeLayout.LayoutParams marginParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

                    marginParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    marginParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                    // Unlike the left case, this takes the caller's right margin directly and uses
                    // size_15 for the half-arrow offset.
                    marginParams.rightMargin = rightMargin - (int) getResources().getDimension(R.dimen.size_15) / 2;
                    marginParams.topMargin = (int) (topMargin - getStatusBarHeight() - callerHeight - getResources().getDimension(R.dimen.size_15) / 2.0F);

                    int h = ScreenUtils.getScreenHeight(this);

                    // Same clamp as the left case: diff records how far the box was moved up.
                    if (marginParams.topMargin + getResources().getDimension(R.dimen.size_200) > h) { // If no enough space at the bottom, move up
                        diff = marginParams.topMargin - (h - (int) getResources().getDimension(R.dimen.size_200) - (int) getResources().getDimension(R.dimen.spacing_20));
                        marginParams.topMargin = h - (int) getResources().getDimension(R.dimen.size_200) - (int) getResources().getDimension(R.dimen.spacing_20);
                    }

                    v.requestLayout();
                }

                v = findViewById(R.id.attachmentBoxUpArrow);
                if (v != null)
                    v.setVisibility(View.GONE);

                v = findViewById(R.id.attachmentBoxRightArrow);
                if (v != null) {
                    v.setVisibility(View.VISIBLE);
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
                    // The arrow's offset here adds spacing_10 instead of a second half of size_10.
                    if (diff == 0)
                        marginParams.setMargins(0, callerHeight + (int) getResources().getDimension(R.dimen.size_10) / 2 + (int) getResources().getDimension(R.dimen.spacing_10), 0, 0);
                    else
                        marginParams.setMargins(0, diff + callerHeight + (int) getResources().getDimension(R.dimen.size_10) / 2 + (int) getResources().getDimension(R.dimen.spacing_10), 0, 0);
                    v.requestLayout();
                }

                v = findViewById(R.id.attachmentBoxLeftArrow);
                if (v != null)
                    v.setVisibility(View.GONE);

                v = findViewById(R.id.attachmentBoxDownArrow);
                if (v != null)
                    v.setVisibility(View.GONE);

                break;
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate so that a recreated instance closes itself.
        outState.putBoolean("RESTORED", true);
    }

    @Override
    public void onProgress(String response, String command) {
        // Any command first dismisses the current loading indicator.
        handler.post(createDismissLoadingTask());
        switch (command) {
            case "GetAttachmentByATID":
                Log.d("CDALOG", "GET_ATTACH response:"+response);
                try {
                    // Cleared so the "StoreAttachment" branch can tell from a null value that
                    // nothing was stored.
                    app.state.currentAttachment = null;

                    // Extract needed data from response and store the temp attachment to the disk
                    handler.post(createLoadingTask(getString(R.string.message_wait_a_sec)));
                    pendingResponse = response;
                    // Storing runs 10 ms later through handler2, after the new loading indicator
                    // has been posted.
                    handler2.postDelayed(storeAttachmentRunnable, 10L);
                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handleErrorResponse(response);
                }
                // StoreAttachment handling follows when StoreTask reports back
                break;
            case "StoreAttachment":
                try {
                    // A missing attachment after storing is treated as a failed response.
                    if (app.state.currentAttachment == null) {
                        handleErrorResponse(response);
                        unlockOrientation();
                        return;
                    }

                    // Guests can open only attachments marked for offline use. Otherwise a warning
                    // is shown, this activity stays open, and the early return skips
                    // unlockOrientation.
                    if (app.state.isGuest && !app.state.currentAttachment.serveOffline) {
                        GenericDialog dialogConfirm = GenericDialog.newInstance(0, getString(R.string.title_warning), getString(R.string.message_attachment_not_available_offline), null, getString(R.string.label_OK), null, null, null, null, true);
                        dialogConfirm.show(getSupportFragmentManager(), "offlineMode");
                        return;
                    }

                    // Close current activity and open the document preparation activity
                    finish();
                    // Opens without extras, so the next activity relies on
                    // app.state.currentAttachment.
                    Intent intent = new Intent(this, PrepareDocumentActivity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    Log.d("CDALOG", "ERROR:" + e.getMessage());
                    handleErrorResponse(response);
                }
                unlockOrientation();
                break;
            case "InsertPresence":
                Log.d("CDALOG", "INSERT_PRESENCE response:"+response);
                try {
                    // Only a response that is not OK is reported; a successful one needs no action
                    // here.
                    if (!SyncResponseParser.isResponseOk(response)) {
                        handleErrorResponse(response);
                    }
                } catch (Exception ex) {
                    Log.d("CDALOG", "ERROR:" + ex.getMessage());
                }
                break;
        }
        // Also runs for commands that match no case.
        unlockOrientation();
    }

    @Override
    public void onError(Exception e) {
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onStatus(int what, String message) {
        try {
            // Expects "TARGET:ID". A null message or one without a colon throws, and the outer
            // catch only logs it.
            String params[] = message.split(":");
            String target = params[0];
            String targetId = params[1];
            if (what == 1) {
                if (target != null && targetId != null) {
                    switch (target) {
                        case "PRESENCE":
                            // Only "PRESENCE" shows a loader; "NOTNOW" and other targets do
                            // nothing.
                            handler.post(createLoadingTask(getString(R.string.message_info_loading)));
                            break;
                        case "NOTNOW":
                            break;
                    }
                }
            } else if (what == 2) { // fragment interaction back to activity
                // Forwards the message to whatever fragment sits in the container; if it does not
                // implement StatusListener, the cast fails and is logged.
                androidx.fragment.app.Fragment fragment = getSupportFragmentManager().findFragmentById(com.pspdfkit.R.id.container);
                if (fragment != null) {
                    try {
                        ((StatusListener) fragment).onStatus(what, message);
                    } catch (Exception e) {
                        Log.e("CDALOG", "Error on calling fragment for interaction" + e.getMessage());
                    }
                } else {
                    Log.e("CDALOG", "Error fragment is null");
                }
            }
        } catch (Exception ee) {
            Log.e("CDALOG", "Error in fragment interactions to LoginActivity " + ee.getMessage());
        }

    }

    @Override
    public void onClick(View v) {
        try {
            // The view's tag must read "TARGET:ID". A view with no tag throws here, and the error
            // is only logged.
            String params[] = v.getTag().toString().split(":");
            String target = params[0];
            String targetId = params[1];

            if (target != null && targetId != null) {
                switch (target) {
                    case "CLOSE":
                        finish();
                        break;
                    case "BACK":
                        onBackPressed();
                        break;
                }
            }
        } catch (Exception e) {
            Log.d("CDALOG", "ERROR:" + e.getMessage());
        }
        // Runs after every click, whether or not the tag matched.
        unlockOrientation();
    }

    @Override
    public void onTaskStart() {
        // Counterpart of the unlockOrientation calls made when results or clicks arrive.
        updateOrientation();
    }
}
