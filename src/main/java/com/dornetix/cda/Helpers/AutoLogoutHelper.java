package com.dornetix.cda.Helpers;

import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.dornetix.cda.Activity.LoginActivity;
import com.dornetix.cda.App;

/**
 * Class responsible for executing automatic logout after reaching expiry time
 */
public class AutoLogoutHelper {
    private static App app;
    private static Handler handler;
    private static Runnable logoutTask;

    /**
     * Schedules the forced logout of the logged user after the configured delay
     */
    public static void scheduleAutoLogout(App cdaApp) {
        // Only the App from the first call is kept, and later arguments are ignored.
        if (app == null)
            app = cdaApp;

        // Bound to the looper of the thread that makes the first call.
        if (handler == null)
            handler = new Handler();

        if (logoutTask == null) {
            // Runs when the delay elapses. It skips if nobody is logged in, and logs any failure
            // instead of crashing.
            logoutTask = () -> {
                try {
                    // Check user logged in
                    if (app.state.principal == null)
                        return;

                    // Clear storages
                    LocalFileManager.clearTempDir();
                    LocalFileManager.clear();
                    // Clear app session variables
                    app.secureStore = null;

                    JitsiHelper.getInstance().endConference(app.getCurrentActivity());

                    // Close DB connection
                    app.state.dataSource.close();
                    if (app.state.shareSocket != null)
                        app.state.shareSocket.cancelConnection();

                    // Clear user session info
                    app.state.isGuest = false;
                    app.state.localData = null;
                    app.state.resetState();

                    // Reset navigation items
                    app.state.lastSearchTerm = null;
                    app.state.defaultNavItems = app.getDefaultNavigationItems();

                    // Goto login page and clear backstack
                    Intent i = new Intent(app.getCurrentActivity().getApplicationContext(), LoginActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    app.getCurrentActivity().startActivity(i);
                } catch (Exception ex) {
                    Log.e("CDALOG", "Error on forced logout");
                }
            };
        }

        // Cancels any pending logout, so each call restarts the countdown instead of stacking
        // timers.
        handler.removeCallbacksAndMessages(null);
        if (app != null && app.state != null && app.state.principal != null && app.state.idleTimeout > 0) {
            // idleTimeout is the delay in milliseconds. Zero or a negative value schedules
            // nothing.
            handler.postDelayed(logoutTask, app.state.idleTimeout);
        }
    }
}
