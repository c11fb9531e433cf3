// Stand-in for the Jitsi Meet SDK (org.jitsi.react:jitsi-meet-sdk, not served here). The real
// activity hosts a video conference, which can't run here: this one reads the conference options
// from the Intent (action "org.jitsi.meet.CONFERENCE", extra "JitsiMeetConferenceOptions"), shows
// the room it joined in a plain text view, and ends the conference when started with no room
// (hang-up): the running conference and this launch both terminate.
package org.jitsi.meet.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class JitsiMeetActivity extends FragmentActivity {

    private static final String ACTION_JITSI_MEET_CONFERENCE = "org.jitsi.meet.CONFERENCE";
    private static final String JITSI_MEET_CONFERENCE_OPTIONS = "JitsiMeetConferenceOptions";

    private static JitsiMeetActivity currentConference;

    private JitsiMeetConferenceOptions options;
    private boolean terminated;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        join(getIntent());
    }

    /**
     * Joins the room of the options in the Intent; a launch without a room leaves the running one.
     */
    private void join(Intent intent) {
        options = intent != null && ACTION_JITSI_MEET_CONFERENCE.equals(intent.getAction())
                ? intent.getParcelableExtra(JITSI_MEET_CONFERENCE_OPTIONS) : null;
        String room = options != null ? options.getRoom() : null;
        if (room == null || room.isEmpty()) {
            if (currentConference != null && currentConference != this)
                currentConference.leave();
            leave();
            return;
        }
        currentConference = this;
        JitsiMeetConferenceOptions defaults = JitsiMeet.getDefaultConferenceOptions();
        URL server = options.getServerURL() != null ? options.getServerURL()
                : defaults != null ? defaults.getServerURL() : null;
        StringBuilder text = new StringBuilder(room);
        if (options.getSubject() != null)
            text.append('\n').append(options.getSubject());
        if (server != null)
            text.append('\n').append(server).append(server.toString().endsWith("/") ? "" : "/").append(room);
        if (options.getUserInfo() != null && options.getUserInfo().getDisplayName() != null)
            text.append('\n').append(options.getUserInfo().getDisplayName());
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setText(text);
        setContentView(view);
    }

    /**
     * Ends the conference: reports it terminated and closes the activity.
     */
    public void leave() {
        if (terminated)
            return;
        terminated = true;
        if (currentConference == this)
            currentConference = null;
        Map<String, Object> extraData = new HashMap<>();
        if (options != null && options.getRoom() != null)
            extraData.put("url", options.getRoom());
        onConferenceTerminated(extraData);
        finish();
    }

    protected void onConferenceTerminated(Map<String, Object> extraData) {
    }

    @Override
    protected void onDestroy() {
        if (currentConference == this)
            currentConference = null;
        super.onDestroy();
    }
}
