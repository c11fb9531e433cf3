/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications. onMessageReceived
 * first stores the application context in appContext, which every helper reads, then sends a data
 * payload to showDataNotification or a notification payload to showPlainNotification. Both paths
 * open LoginActivity through a rebuilt back stack when tapped. For a MEETING_INVITATION data
 * message with a non-blank invite id, the notification also gets accept, optional maybe, and
 * refuse buttons. Each button sends a broadcast to InvitationBroadcastReceiver carrying the server
 * URL, invite id and invite type. A token refresh is only logged.
 */
package com.dornetix.cda.FCM;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dornetix.cda.Activity.LoginActivity;
import com.dornetix.cda.Receiver.InvitationBroadcastReceiver;
import com.dornetix.cda.Utils.StringUtils;
import com.dornetix.cda3.R;

import java.util.HashMap;
import java.util.Map;

public class CDAMessagingService extends FirebaseMessagingService
{
    /**
     * Set at the start of every onMessageReceived call and read by createPendingIntent,
     * showDataNotification and showPlainNotification, so those helpers must only run after that
     * assignment.
     */
    private Context appContext;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // This has to come before either branch, because both notification builders and
        // createPendingIntent build their intents from appContext.
        appContext = getApplicationContext();

        // A non-empty getData() map wins. getNotification() is checked only when that map is empty,
        // so a message carrying both is shown only through showDataNotification.
        if (remoteMessage.getData().size() > 0)
        {
            Log.i("MessagingService", "Message data payload: " + remoteMessage.getData());
            showDataNotification(remoteMessage.getData());
        }
        else if (remoteMessage.getNotification() != null)
        {
            Log.i("MessagingService", "Message notification payload" + remoteMessage.getNotification());
            showPlainNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Copies every map entry into the intent as a string extra and uses the given action as the
     * intent action. PendingIntents are matched by action and component but not by extras, so
     * ACCEPT, MAYBE and REFUSE get separate broadcasts even though they share request code 0.
     */
    private PendingIntent createPendingIntent(String action, Map<String, String> bundle)
    {
        Intent intent = new Intent(appContext, InvitationBroadcastReceiver.class);

        for(Map.Entry<String, String> entry : bundle.entrySet())
            intent.putExtra(entry.getKey(), entry.getValue());

        intent.setAction(action);

        // FLAG_UPDATE_CURRENT means a later invitation with the same action reuses the existing
        // PendingIntent and overwrites its extras with the newest invite's values.
        return PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Title and text come from the "title" and "text" keys; a missing key leaves that field null
     * on the notification.
     */
    private void showDataNotification(Map<String, String> data)
    {
        Intent intent = new Intent(appContext, LoginActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
        // addParentStack adds the parent activities declared for LoginActivity, then the launcher
        // intent goes on top, so tapping rebuilds that whole stack.
        stackBuilder.addParentStack(LoginActivity.class);
        stackBuilder.addNextIntent(intent);

        String action = data.get("action");
        if (action != null)
        {
            switch (action)
            {
                case "segnalazione_accettata":
                    //TODO: segnalazione accettata
                    break;
            }
        }

        // Same request code and flag as the content intent in showPlainNotification, which builds
        // an equal LoginActivity intent, so both notification kinds share one PendingIntent.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        String title = data.get("title");
        String text = data.get("text");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder notificationBuilder;

        // From Android 8 the channel decides sound and vibration, so a silent, vibrating,
        // high-importance channel is registered before use. Registering an id that already exists
        // is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String channelId = "only_vibration";
            String channelName = "Vibrate";

            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setSound(null, null);
            notificationChannel.enableVibration(true);
            notificationManager.createNotificationChannel(notificationChannel);

            notificationBuilder = new NotificationCompat.Builder(this, channelId);
            notificationBuilder.setPriority(NotificationManager.IMPORTANCE_HIGH);
        }
        else
        {
            String channelId = "notification_id";
            notificationBuilder = new NotificationCompat.Builder(appContext, channelId);

            notificationBuilder.setDefaults(2);
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
        }

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_round);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setAutoCancel(true);

        // Special builder for invitation notification
        if (data.containsKey("action") && data.get("action").equals("MEETING_INVITATION"))
        {
            String inviteId = (data.containsKey("INVITE_MPID") && data.get("INVITE_MPID") != null) ? data.get("INVITE_MPID") : "";
            String url = (data.containsKey("INVITE_URL") && data.get("INVITE_URL") != null) ? data.get("INVITE_URL") : "";
            String type = (data.containsKey("INVITE_TYPE") && data.get("INVITE_TYPE") != null) ? data.get("INVITE_TYPE") : "";
            boolean isMaybeEnabled = (data.containsKey("MAYBE_ENABLED") && data.get("MAYBE_ENABLED") != null) ? Boolean.valueOf(data.get("MAYBE_ENABLED")) : false;

            Map<String, String> buttonData = new HashMap();
            buttonData.put("ServerUrl", url);
            buttonData.put("InviteId", inviteId);
            buttonData.put("InviteType", type);

            // With a blank invite id the invitation still shows, but with no buttons. When maybe
            // is enabled, buttons appear in the order accept, maybe, refuse.
            if (!StringUtils.isBlank(inviteId))
            {
                notificationBuilder.addAction(R.mipmap.ic_accept, appContext.getString(R.string.notification_accept), createPendingIntent("ACCEPT", buttonData));
                if (isMaybeEnabled)
                    notificationBuilder.addAction(R.mipmap.ic_maybe, appContext.getString(R.string.notification_maybe), createPendingIntent("MAYBE", buttonData));
                notificationBuilder.addAction(R.mipmap.ic_reject, appContext.getString(R.string.notification_refuse), createPendingIntent("REFUSE", buttonData));
            }
        }

        notificationBuilder.setContentIntent(contentIntent);
        int notificationId = 1; //sostituisco sempre l'ultima notifica di iviti che aveva stesso id)
        // Plain notifications use id 0, so a data notification never replaces a plain one or the
        // other way round.
        notificationManager.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Used only when the message has no data map. It shows the payload's title and body on the
     * "notification_id" channel at default importance.
     */
    private void showPlainNotification(String title, String text)
    {
        Intent intent = new Intent(appContext, LoginActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
        stackBuilder.addParentStack(LoginActivity.class);
        stackBuilder.addNextIntent(intent);

        PendingIntent contentIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultNotificationSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // The builder only needs the channel id as text; the channel must exist by the time notify
        // is called, which the step below ensures on Android 8 and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "notification_id");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 a notification shows only on a channel that exists
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("notification_id", "Notifications", NotificationManager.IMPORTANCE_DEFAULT));

        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher_round);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(text);
        notificationBuilder.setAutoCancel(true);
        // The group key lets the system bundle several of these notifications together.
        notificationBuilder.setGroup("cda_notifier");
        notificationBuilder.setSound(defaultNotificationSoundUri);
        notificationBuilder.setContentIntent(contentIntent);

        // A fixed id of 0 means each plain notification replaces the previous one.
        notificationManager.notify(0, notificationBuilder.build());
    }

    //Nel caso in cui il token dovesse rinnovarsi, loggo il valore.
    @Override
    public void onNewToken(String newToken)
    {
        // The token is only written to the log; nothing here sends it to a server.
        Log.d("MessagingService", "Refreshed token: " + newToken);
    }
}
