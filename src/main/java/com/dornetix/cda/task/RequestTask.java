/*
 * Runs one HTTP call to the server off the UI thread and reports each stage to a SyncCallback.
 * execute takes an action name and a JSONObject, and doInBackground builds the URL as serverUrl,
 * "/" and the action. sendRequest writes the JSON as the body when it has entries and reads the
 * whole reply into a string. The action field is shared state: sendRequest reads it for timeouts
 * and per-chunk callbacks, and onPostExecute hands it back with the reply. Failures go to onError
 * and leave an empty reply.
 */
package com.dornetix.cda.task;

import android.os.AsyncTask;
import android.util.Log;

import com.dornetix.cda.App;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.callbacks.SyncCallback;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class RequestTask extends AsyncTask<Object, Integer, String> {
    private SyncCallback listener;
    private String action, serverUrl;

    public RequestTask(SyncCallback listener){
        this.listener = listener;
        // Falls back to an empty base when no server info is held; the URL then becomes "/action",
        // which new URL rejects as malformed, so the failure reaches onError.
        this.serverUrl = App.getInstance().state.serverInfo != null ? App.getInstance().state.serverInfo.serverAddress : "";
    }

    public RequestTask(SyncCallback listener, String serverUrl) {
        this.listener = listener;
        this.serverUrl = serverUrl;
    }

    /**
     * Logs at info level and forwards to onError; it is called only for bad arguments, while
     * network failures call onError directly.
     */
    private void reportError(String message) {
        Log.i(RequestTask.class.getSimpleName(), String.format("Error: %s", message));

        if (listener != null)
            listener.onError(new Exception(message));
    }

    @SuppressWarnings("ConstantConditions")
    private String sendRequest(String url, JSONObject params, boolean doInput) {
        BufferedReader in = null;
        BufferedOutputStream bWriter = null;
        String response = "";
        try {
            System.gc();

            if (url != null) {
                // Send the request
                URL object = new URL(url);

                // Open communication link (network traffic occurs here)
                URLConnection connection = object.openConnection();
                // Times are in milliseconds: UserLogin gets 300000 (5 minutes) to connect and
                // 180000 (3 minutes) to read, and every other action gets 3 and 2 minutes. action
                // must already be set, which doInBackground does before calling here.
                if (action.equals("UserLogin")) {
                    connection.setConnectTimeout(300000);
                    connection.setReadTimeout(180000);
                } else {
                    connection.setConnectTimeout(180000);
                    connection.setReadTimeout(120000);
                }

                // An empty JSONObject sends no body at all; output is enabled only when doInput is
                // true, which doInBackground passes for exactly two arguments.
                if (params.length() > 0) {
                    connection.setDoOutput(doInput);
                    bWriter = new BufferedOutputStream(connection.getOutputStream(), 32768);
                    bWriter.write(params.toString().getBytes());
                    bWriter.flush();
                }

                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder sBuilder = new StringBuilder();
                char[] buff = new char[32768];
                int nread;

                // Read data to the end of the stream
                while ((nread = in.read(buff)) != -1) {
                    sBuilder.append(buff, 0, nread);

                    // For this action the listener's onFinish fires once per chunk read, on the
                    // background thread, before the reply is complete.
                    if (action.equals("SetPrincipalDataByUsername")) {
                        if (listener != null)
                            listener.onFinish();
                    }
                }

                response = sBuilder.toString();

                System.gc();
            }
        } catch (OutOfMemoryError err) {
            if (listener != null)
                listener.onError(new Exception("Out of memory"));
        } catch (Exception e) {
            if (listener != null)
                listener.onError(e);
        } finally {
            // A failure closing either stream is also passed to onError, so one request can raise
            // onError twice.
            try {
                if (bWriter != null) {
                    bWriter.close();
                }

                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                if (listener != null)
                    listener.onError(e);
            }
        }

        return response;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null)
            listener.onTaskStart();
    }

    @Override
    protected String doInBackground(Object... values) {
        if (values != null && values.length >= 2) {
            action = (String) values[0];
            JSONObject params = (JSONObject) values[1];

            if (!StringUtils.isValid(action) || params == null) {
                reportError("Error passing params to requests");
                return "";
            }

            // With serverUrl "S" and arguments ("GetX", {}) this requests "S/GetX" with no body; a
            // third argument makes doInput false.
            return sendRequest(String.format("%s/%s", serverUrl, action), params, values.length <= 2);
        }

        reportError("Error passing parameters on access task");
        return "";
    }

    @Override
    public void onProgressUpdate(Integer... arg0) {
        if (listener != null)
            listener.onFinish();
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs even after a failure, so the listener can get "" here after an onError.
        if (listener != null)
            listener.onProgress(result, action);
    }

}
