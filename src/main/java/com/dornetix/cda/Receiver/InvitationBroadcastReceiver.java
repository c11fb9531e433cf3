/*
 * Handles a tap on an invitation notification. It dismisses notification 1 and builds a temporary
 * server entry from the "ServerUrl" extra, normalized with the preferred protocol. It then makes
 * that entry the app's current server and sends the accept, maybe or refuse answer for the invite.
 * A blank action returns early, and any other action only cancels the notification.
 */
package com.dornetix.cda.Receiver;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.dornetix.cda.App;
import com.dornetix.cda.Models.ServerInfo;
import com.dornetix.cda.Utils.RequestManager;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda.Utils.UrlUtils;
import com.dornetix.cda3.R;

public class InvitationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (StringUtils.isBlank(action)) return;

        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancelled for every non-blank action, even when extras are missing or the action is not
        // one of the three answers.
        notificationManager.cancel(1);

        Bundle bundle = intent.getExtras();
        if (bundle!=null) {
            switch (action) {
                case "ACCEPT":
                case "MAYBE":
                case "REFUSE":
                    String serverUrl = bundle.getString("ServerUrl");
                    String inviteId = bundle.getString("InviteId");
                    String inviteType = bundle.getString("InviteType");

                    ServerInfo current = new ServerInfo();
                    current.label = "Server_temp";
                    // Turn backslashes into "/" and strip spaces from the url
                    current.serverAddress = serverUrl != null ? serverUrl.replace("\\", "/").replace(" ","") : "";

                    // Get Prefered protocol if set
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    // The no-selection value is the fallback both when preferences are unavailable
                    // and when the key was never stored.
                    String protocol = context.getString(R.string.server_protocol_no_selection_value); //default value
                    if (sharedPref != null) {
                        protocol = sharedPref.getString("key_server_protocol_selection",
                                context.getString(R.string.server_protocol_no_selection_value));
                    }

                    // Add protocol
                    current.serverAddress = UrlUtils.normalizeUrl(current.serverAddress, protocol);

                    // Replaces the app's current server with the temporary entry before the answer
                    // is sent. A null ServerUrl gives an empty address before normalization.
                    App.getInstance().state.serverInfo = current;
                    // The action string itself ("ACCEPT", "MAYBE" or "REFUSE") is sent as the
                    // answer, with null as the callback.
                    RequestManager.getInstance().respondToInvite(null, inviteId, inviteType, action);
                    break;
            }
        }else {
            // Reached only when the intent carries no extras at all.
            Log.d("CDALOG", "Missing params for accepting invite");
        }
    }

}
