/*
 * Polls the server every two minutes for a newer version of one meeting. When one is found, it
 * flags the shared current meeting and shows the update menu in the visible SingleMeetingFragment.
 * start stores the id and schedules the first poll after one interval; each poll requests meeting
 * details with this object as callback and then reschedules itself. Polling stops once the current
 * meeting is absent, has another id or is already flagged, because the runnable then neither
 * requests nor reschedules.
 */
package com.dornetix.cda.annotation;

import android.os.Handler;
import android.util.Log;

import com.dornetix.cda.Activity.CdaBaseActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Fragment.SingleMeetingFragment;
import com.dornetix.cda.Utils.DateUtils;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.callbacks.SyncCallback;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingUpdateChecker implements SyncCallback {
    private static final long POLL_INTERVAL = 120000L;
    private App app = App.getInstance();
    private String meetingId;
    /**
     * Set by onError and passed to confirmAction; it is reset only when a response arrives while
     * no SingleMeetingFragment is visible.
     */
    private boolean hasError = false;
    private Handler handler = new Handler();
    /**
     * Lets the anonymous runnable pass this checker as the request callback.
     */
    private SyncCallback self = this;

    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // don't check if there's no current meeting
            if (app.state.currentMeeting != null && app.state.currentMeeting.mid.equals(meetingId) && !app.state.currentMeeting.updateAvailable) {
                // The finally block reschedules even if the request call throws, so one failure
                // does not end polling.
                try{
                    RequestManager.getInstance().getMeetingsDetail(self, false, false, false, false, meetingId);
                }
                finally {
                    // set again
                    handler.postDelayed(pollRunnable, POLL_INTERVAL);
                }
            }
        }
    };

    private void poll() {
        pollRunnable.run();
    }

    /**
     * Calling start again replaces the id that every pending poll reads.
     */
    public void start(String mid) {
        meetingId = mid;
        handler.postDelayed(() -> { MeetingUpdateChecker.this.poll(); }, POLL_INTERVAL);
    }

    @Override
    public void onTaskStart() {

    }

    @Override
    public void onProgress(String response, String command) {
        Log.d("CDALOG", String.format("%s: %s", command, response));
        if (app.getCurrentActivity() instanceof CdaBaseActivity &&
                ((CdaBaseActivity) app.getCurrentActivity()).getCurrentFragment() instanceof SingleMeetingFragment) {
            SingleMeetingFragment smf = (SingleMeetingFragment)((CdaBaseActivity) app.getCurrentActivity()).getCurrentFragment();
            // A response is acted on only when the fragment confirms it, given the last error
            // state.
            if (smf.confirmAction(response, command, hasError)) {
                switch (command) {
                    case "GetMeetingsDetail":
                        Log.d("CDALOG", String.format("%s: %s", command, response));

                        try {
                            JSONObject data = new JSONObject(response).getJSONObject("DATA");
                            if (data.has("Meetings")) {
                                try {
                                    // Only the first meeting in the array is compared. A local
                                    // modifiedDate earlier than the server's by any amount sets
                                    // updateAvailable, which also ends polling.
                                    Date internetMeetingDate = DateUtils.parseDateWithPattern(data.getJSONArray("Meetings").getJSONObject(0).getString("ModifiedDate"), "yyyy-MM-dd'T'HH:mm:ss");
                                    if (app.state.currentMeeting.modifiedDate.before(internetMeetingDate)) {
                                        // a newer version is on the server
                                        app.state.currentMeeting.updateAvailable = true;
                                        smf.showUpdateAvailableMenu(true);
                                    }
                                } catch (Exception ex) {
                                    // A parse error or missing field is only logged; the next
                                    // scheduled poll tries again.
                                    Log.d(getClass().getSimpleName(), ex.getMessage());
                                }
                            }
                        } catch (JSONException e) {
                            Log.d(MeetingUpdateChecker.class.getSimpleName(), "Error on parsing meeting details");
                        }
                        break;
                }
            }
        }
        else {
            hasError = false;
        }
    }

    @Override
    public void onError(Exception e) {
        hasError = true;
        Log.e(MeetingUpdateChecker.class.getSimpleName(), String.valueOf(e.getMessage()));
    }

    @Override
    public void onFinish() {

    }
}
