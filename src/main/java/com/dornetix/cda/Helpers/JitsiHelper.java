/*
 * Lazily built singleton that points the Jitsi Meet SDK at a server and starts or ends conferences
 * in a nested activity. The server URL is read from the app state's lastFolderPath and set as the
 * SDK default; conferenceReady becomes true only when that URL parses, and getInstance retries
 * configure while it is false. startConference needs a ready helper, a server answering HTTP 200
 * within the timeouts, and no active conference. conferenceActive is shared state: set on launch,
 * cleared by endConference and by the activity when the conference terminates or the activity is
 * destroyed.
 */
package com.dornetix.cda.Helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;
import android.util.Log;
import android.widget.Toast;

import com.dornetix.cda.App;
import com.dornetix.cda.AppState;
import com.dornetix.cda3.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.jitsi.meet.sdk.JitsiMeet;
import org.jitsi.meet.sdk.JitsiMeetActivity;
import org.jitsi.meet.sdk.JitsiMeetConferenceOptions;
import org.jitsi.meet.sdk.JitsiMeetUserInfo;

public class JitsiHelper {

    private static JitsiHelper instance;
    /**
     * True once the default conference options have been set with a valid server URL.
     */
    private boolean conferenceReady = false;
    /**
     * Whether a conference has been launched and not yet reported as ended.
     */
    private boolean conferenceActive = false;

    @SuppressLint("LogNotTimber")
    private JitsiHelper() {
        configure();
    }

    private void configure() {
        URL serverURL = null;

        try {
            // lastFolderPath must be a full URL; if it isn't, the catch leaves conferenceReady
            // false and the next getInstance tries again.
            serverURL = new URL(App.getInstance().state.lastFolderPath);

            // Build Jitsi Meet default conference options
            JitsiMeetConferenceOptions defaultOptions =
                    new JitsiMeetConferenceOptions.Builder()
                            .setServerURL(serverURL)
                            .setWelcomePageEnabled(false)
                            .build();
            // Later option builders set only room, subject and user info; the server URL comes
            // from these defaults.
            JitsiMeet.setDefaultConferenceOptions(defaultOptions);

            conferenceReady = true;
        } catch(MalformedURLException e) {
            // Handle invalid server URL
            e.printStackTrace();
            Log.e(JitsiHelper.class.getSimpleName(), "Invalid server URL!");
        }
    }

    private boolean isServerReachable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean reachable = false;

        if(connMgr != null)  {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.isConnected()) {
                HttpURLConnection urlc = null;
                try {
                    // Permits network use on the calling thread so the blocking check can run
                    // there; afterwards the thread policy is set to one that only detects network
                    // use.
                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitNetwork().build();
                    StrictMode.setThreadPolicy(policy);

                    urlc = (HttpURLConnection) (new URL(App.getInstance().state.lastFolderPath).openConnection());
                    // Connecting and reading each have a 3000 ms limit, so a slow server can block
                    // the caller for several seconds.
                    urlc.setConnectTimeout(3000);
                    urlc.setReadTimeout(3000);
                    urlc.connect();
                    // Any other final status, such as 404, counts as unreachable, as does any
                    // IOException.
                    if (urlc.getResponseCode() == 200) {
                        reachable = true;
                    }
                } catch (IOException e) {
                    Log.e(JitsiHelper.class.getSimpleName(), "Error on checking server availability");
                } finally {
                    if (urlc != null) {
                        urlc.disconnect();
                    }
                }

                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectNetwork().build();
                StrictMode.setThreadPolicy(policy);
            }
        }

        return reachable;
    }

    // Get singleton instance of this class
    public static JitsiHelper getInstance() {
        if (instance == null) {
            instance = new JitsiHelper();
        }
        // Retries configuration on every call until the server URL parses.
        if(!instance.conferenceReady) {
            instance.configure();
        }

        return instance;
    }

    public void startConference(Activity activity, String room, String subject) {
        AppState state = App.getInstance().state;

        // The "not activated" message covers both a failed configuration and a server that did not
        // answer with 200.
        if(conferenceReady && isServerReachable(activity)) {
            if(!conferenceActive) {
                JitsiMeetUserInfo userInfo = new JitsiMeetUserInfo();
                // Display name is last name, a space, then first name.
                userInfo.setDisplayName(state.principal.lastName + " " + state.principal.firstName);

                // Build options object for joining the conference.
                JitsiMeetConferenceOptions conferenceOptions =
                        new JitsiMeetConferenceOptions.Builder()
                                .setRoom(room)
                                .setSubject(subject)
                                .setUserInfo(userInfo)
                                .build();
                // Launch the new activity with the given options. The launch() method takes care
                // of creating the required Intent and passing the options.
                CdaVideoCallActivity.launch(activity, conferenceOptions);
                // Set as soon as the activity is launched; the activity's termination and destroy
                // callbacks clear it.
                conferenceActive = true;
            } else {
                Toast.makeText(activity, activity.getString(R.string.error_conference_already_active),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity, activity.getString(R.string.error_conference_not_activated),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * When the server is reachable and a conference is active, the activity is relaunched with
     * options whose room is null, any exception is ignored, and the flag is cleared; when not
     * ready or unreachable the flag is just cleared.
     */
    public void endConference(Activity activity) {
        if(conferenceReady && isServerReachable(activity)) {
            if(conferenceActive) {
                try {
                    JitsiMeetConferenceOptions conferenceOptions =
                            new JitsiMeetConferenceOptions.Builder()
                                    .setRoom(null)
                                    .build();
                    CdaVideoCallActivity.launch(activity, conferenceOptions);
                } catch (Exception e) {
                    // ignored
                }
                conferenceActive = false;
            }
        } else {
            conferenceActive = false;
        }
    }

    // Conference activity extending the SDK's default Activity: JitsiMeetActivity
    public static class CdaVideoCallActivity extends JitsiMeetActivity {

        // Starts the conference activity with the given options.
        public static void launch(Context context, JitsiMeetConferenceOptions options) {
            // Uses the action and extra key that JitsiMeetActivity reads its conference options
            // from.
            Intent intent = new Intent(context, CdaVideoCallActivity.class);
            intent.setAction("org.jitsi.meet.CONFERENCE");
            intent.putExtra("JitsiMeetConferenceOptions", options);

            context.startActivity(intent);
        }

        @Override
        public void onConferenceTerminated(Map<String, Object> extraInfo) {
            // Reached through the singleton accessor, which recreates the helper if the process
            // was restarted.
            JitsiHelper.getInstance().conferenceActive = false;
            super.onConferenceTerminated(extraInfo);
        }

        @Override
        public void onDestroy() {
            // Also cleared here, covering an activity that closes without a terminated callback.
            JitsiHelper.getInstance().conferenceActive = false;
            super.onDestroy();
        }

        @Override
        public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
            super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);

            // Leaving picture-in-picture while the window's root view is not shown ends the
            // conference through the helper.
            if(!isInPictureInPictureMode) {
                if (!getWindow().getDecorView().getRootView().isShown()) {
                    JitsiHelper.getInstance().endConference(this);
                }
            }
        }
    }
}
