/*
 * Runs a background loop that asks the server to update the user's status every ten seconds while
 * the service is started, and checks each reply for token errors. onCreate builds a single-thread
 * executor, onStartCommand sets the running flag and hands the loop to that executor, and
 * onDestroy clears the flag and shuts the executor down. The service passes itself as the
 * SyncCallback, so replies come back through onProgress into handleErrors.
 */
package com.dornetix.cda.Services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.dornetix.cda.App;
import com.dornetix.cda.Dialog.TokenExpiredDialog;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.callbacks.SyncCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUserStatusService extends Service implements SyncCallback {

    private static final String TAG = UpdateUserStatusService.class.getSimpleName();

    private ExecutorService executor;

    /**
     * Volatile because the service callbacks write it and the polling thread reads it.
     */
    private volatile boolean running = false;

    private Runnable pollTask = () -> pollUserStatus();

    /**
     * Shows the token-expired dialog when the reply's ERRORS array holds an entry with error_code
     * 0 or 1. A reply without ERRORS does nothing, and a reply that is not JSON or lacks
     * error_code is only logged.
     */
    private void handleErrors(String response)
    {
        App app = App.getInstance();

        try {
            JSONObject obj = new JSONObject(response);

            if(obj.has("ERRORS"))
            {
                JSONArray errors = obj.getJSONArray("ERRORS");

                for(int i = 0;i < errors.length();i++)
                {
                    JSONObject curObj = errors.getJSONObject(i);

                    int code = curObj.getInt("error_code");

                    if(code == 0 || code ==1)
                    {
                        // token expired, display token expired dialog
                        TokenExpiredDialog.getInstance().show(
                                app.getCurrentActivity().getSupportFragmentManager(), "token_expired");
                        // Returning on the first match shows the dialog once per reply, even if
                        // several entries carry a token code.
                        return;
                    }
                }
            }

        } catch (JSONException ex) {
            Log.d("CDALOG", ex.getMessage());
        }
    }

    @Override
    public void onTaskStart() {

    }

    @Override
    public void onProgress(String response, String label) {

        handleErrors(response);
    }

    @Override
    public void onError(Exception ex) {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must exist before onStartCommand calls startPolling.
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void onDestroy() {

        stopPolling();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        startPolling();

        return super.onStartCommand(intent, flags, startId);
    }

    private void startPolling() {

        running = true;
        executor.execute(pollTask);
    }

    private void pollUserStatus() {

        while (running) {

            RequestManager.getInstance().updateUserStatus(this);

            try {

                // sleep for 10 seconds
                Thread.sleep(10 * 1000);
            }
            catch (Exception ex) {

                Log.e(TAG, ex.getMessage());
            }
        }
    }

    private void stopPolling() {

        // shutdown does not interrupt the loop, which exits once its sleep ends and it sees the
        // cleared flag.
        running = false;
        executor.shutdown();
    }
}
