/*
 * Keeps a background loop alive while the service runs; every 5 seconds it calls isConnected on
 * the share socket in app state, but only when the network is available and the socket exists.
 * onStartCommand creates a single-thread executor and submits the loop only when no executor
 * exists, so repeated starts share one loop. onDestroy clears the running flag and shuts the
 * executor down, so the loop ends after its current sleep.
 */
package com.dornetix.cda.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dornetix.cda.App;
import com.dornetix.cda.Utils.RequestManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareServerService extends Service {

    private static final String TAG = ShareServerService.class.getSimpleName();
    private App app;
    /**
     * volatile so that the flag cleared on the main thread is seen by the executor thread running
     * the loop.
     */
    private volatile boolean running;
    private ExecutorService executor;

    private Runnable connectionChecker = new Runnable() {
        @Override
        public void run() {
            while (running) {
                if (RequestManager.getInstance().isNetworkAvailable()
                        && app.state.shareSocket != null) {
                    app.state.shareSocket.isConnected();
                    Log.d(TAG, "check connection share server");
                }

                try {
                    Thread.sleep(5000);
                } catch (Exception er) {
                    Log.e(TAG, "Error Share Server Thread sleep: " + er.getMessage());
                }
            }
        }
    };

    private void stopExecutor() {
        this.running = false;

        // shutdown does not interrupt the running loop, which exits on its next check of running;
        // nulling the executor lets a later onStartCommand start a fresh one.
        if (executor != null && (!executor.isShutdown() || !executor.isTerminated())) {
            executor.shutdown();
            executor = null;
        }
    }

    private void startExecutor() {
        this.running = true;
        executor = Executors.newSingleThreadExecutor();
    }

    public ShareServerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "onCreate()");
        this.app = App.getInstance();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");

        stopExecutor();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (executor == null) {
            startExecutor();

            executor.execute(connectionChecker);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
