/*
 * Fetches the user's surveys from the last year once per incoming intent and counts how many still
 * need completing. onHandleIntent stores the App instance and starts the request with this service
 * as callback. onProgress parses the reply, writes the count into app.state.navigationMode,
 * refreshes the drawer when MainActivity is current, and stops the GET_COUNT_SURVEY service.
 */
package com.dornetix.cda.Services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.dornetix.cda.Activity.MainActivity;
import com.dornetix.cda.App;
import com.dornetix.cda.Models.Survey;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.ServiceManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.callbacks.SyncCallback;
import com.dornetix.cda3.R;

import java.util.List;

public class UserSurveysService extends IntentService implements SyncCallback{

    private final String logTag = this.getClass().getSimpleName();

    private App app;

    public UserSurveysService() {
        super("UserSurveysService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Kept in a field because onProgress reads it when the reply arrives.
        app = App.getInstance();

        RequestManager.getInstance().getSurveysLastYear(this, true);
    }

    @Override
    public void onTaskStart() {

    }

    @Override
    public void onFinish() {

    }

    @Override
    public void onProgress(String result, String requestID) {

        if (StringUtils.isValid(result)) {
            Log.d(logTag, "GET USER SURVEY response:" + result);

            List<Survey> surveys = Survey.fromJSON(result);
            // A reply that is invalid or parses to null leaves the count, drawer and running
            // service untouched.
            if (surveys != null) {
                // The count is reset and then incremented once per survey whose header label is
                // the to-complete label, so three such surveys give 3.
                app.state.navigationMode = 0;
                for (Survey s : surveys)
                    if (s.getIDHeaderLabel() == R.string.label_survey_to_complete) {
                        app.state.navigationMode++;
                    }
                // update drawer menu
                if (app.getCurrentActivity() instanceof MainActivity)
                    ((MainActivity) app.getCurrentActivity()).updateNavigationDrawer();

                ServiceManager.getInstance().stopService(app.getCurrentActivity(), ServiceManager.ServiceType.GET_COUNT_SURVEY);
            }
        }
    }

    @Override
    public void onError(Exception ex) {

    }
}
