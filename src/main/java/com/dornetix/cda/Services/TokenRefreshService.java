/*
 * Refreshes the access token shortly before it expires, on a background thread that onStartCommand
 * starts and onDestroy or onTaskRemoved interrupts. The thread sleeps for refreshIntervalMs, asks
 * RequestManager for a new token with this service as callback, and waits 5 seconds for onProgress
 * to store the response through SyncResponseParser. It then compares the principal's token with
 * the one it held before: if it changed, the next wait is derived from the new expiration date,
 * otherwise it retries in 10 seconds.
 */
package com.dornetix.cda.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dornetix.cda.App;
import com.dornetix.cda.Helpers.AuthManager;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.SyncResponseParser;
import com.dornetix.cda.callbacks.SyncCallback;

import java.util.Date;

public class TokenRefreshService extends Service implements SyncCallback {

    private final static String TAG = TokenRefreshService.class.getSimpleName();
    private App app;
    private Thread refreshThread;
    /**
     * Written by both scheduleRefresh and the refresh thread; it is the next sleep length in
     * milliseconds.
     */
    private long refreshIntervalMs = 0;

    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // The loop ends after 1000 rounds, on interruption, or on any other exception, which
            // is logged.
            for (int i = 0; i < 1000; i++) {
                try {
                    Thread.sleep(refreshIntervalMs);

                    if (app.state != null && app.state.principal != null) {
                        String oldToken = app.state.principal.accessToken;

                        if (app.state.needsRemoteLogout) {
                            // With a remote logout pending, no refresh is requested; an invalid
                            // session retries in 10 seconds, while a valid one goes on to the
                            // token comparison below.
                            if (!AuthManager.getInstance().isSessionValid(app.getApplicationContext())) {
                                refreshIntervalMs = 10000L;
                                continue;
                            }
                        } else {
                            RequestManager.getInstance().refreshAccessToken(TokenRefreshService.this,
                                    app.state.principal.userName,
                                    app.state.principal.refreshToken);
                        }

                        // Gives the asynchronous refresh response time to reach onProgress and
                        // replace the token before the comparison.
                        Thread.sleep(5000);

                        if (app.state != null && app.state.principal != null
                                && !oldToken.equals(app.state.principal.accessToken)) {
                            final Date expiration = app.state.principal.accessTokenExpirationDate;
                            final Date now = new Date();
                            final long intervalMinutes = 5;
                            // The wait is five minutes short of expiry and never negative; a token
                            // expiring in 60 minutes gives 3,600,000 − 300,000 = 3,300,000 ms,
                            // while one expiring within 5 minutes gives 0, so the refresh runs at
                            // once.
                            refreshIntervalMs = Math.max(0L, expiration.getTime() - now.getTime() - intervalMinutes*60*1000);
                        } else {
                            refreshIntervalMs = 10000L;
                        }
                    }
                } catch (InterruptedException ex) {
                    break;
                } catch (Exception ex) {
                    Log.e(getTag(), ex.getMessage());
                    break;
                }
            }
        }
    };

    private void scheduleRefresh() {
        if (app.state != null && app.state.principal != null) {
            final Date expiration = app.state.principal.accessTokenExpirationDate;
            final Date now = new Date();
            final long intervalMinutes = 5;
            refreshIntervalMs = Math.max(0L, expiration.getTime() - now.getTime() - intervalMinutes*60*1000);
            // A Thread can be started only once, so a new one is started only when none is running.
            if (!refreshThread.isAlive()) {
                refreshThread = new Thread(refreshRunnable);
                refreshThread.start();
            }
        }
    }

    private void cancelRefresh() {
        // Interrupting ends the loop through the InterruptedException branch when the thread is
        // sleeping.
        refreshThread.interrupt();
    }

    static String getTag() { return TAG; }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        app = App.getInstance();
        refreshThread = new Thread(refreshRunnable);
    }

    @Override
    public void onDestroy() {
        cancelRefresh();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        scheduleRefresh();

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        cancelRefresh();

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onTaskStart() {

    }

    @Override
    public void onProgress(String result, String command) {
        // Only refresh responses update the stored tokens; a parsing failure is logged and leaves
        // the old token, so the thread retries in 10 seconds.
        if ("RefreshAccessToken".equals(command)) {
            Log.d("CDALOG", "REFRESH_ACCESS_TOKEN response received");
            try {
                SyncResponseParser.updateAuthTokens(result);
            } catch (Exception ex) {
                Log.e("CDALOG", "Error on refreshing CDA token");
            }
        } else {
            Log.e("CDALOG", "Command unrecognized: " + command);
        }
    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onError(Exception error) {
        Log.e("CDALOG", String.valueOf(error.getMessage()));
    }
}
