/*
 * Receives Firebase Cloud Messaging pushes and token refreshes. For each message it picks a new
 * notification id and passes the data map and notification part to the PushHandler. If the handler
 * then holds a non-silent message, it posts a notification whose tap opens MainActivity with that
 * message attached. A data payload also sends a MainActivity.pushConfigAction broadcast, but only
 * when OxsManager.appConfig is set.
 */
package il.co.lordezo.manager_app.network;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.api.PushHandler;

import il.co.lordezo.core.OxsManager;
import il.co.lordezo.core.OxsUtils;
import il.co.lordezo.manager_app.MainActivity;
import il.co.lordezo.manager_app.R;

import java.util.Date;
import java.util.Map;

import androidx.core.app.NotificationCompat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static String logTag = "FCM-SERV";

    transient PushHandler pushHandler;
    /**
     * Reassigned at the start of each onMessageReceived and used both as the notification id and
     * as the PendingIntent request code.
     */
    int notificationId = 0;

    public MyFirebaseMessagingService() {
        pushHandler = new PushHandler(this);
    }

    private void sendUpdateBroadcast() {
        final Intent updateIntent = new Intent().setAction(MainActivity.pushConfigAction);
        sendBroadcast(updateIntent);
    }


    private void log(String logMessage) {
        Log.i(logTag, getClass().getName() + " " + logMessage);
    }

    private void showNotification(String title, String body){
        log(".sendNotificationEx() SENDING NOTIFICATION...");

        final String CHANNEL_ID = "notify_001";
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID);

        // Must run after the payloads are handled, because createContentIntent reads
        // pushHandler.message.
        PendingIntent pendingIntent = createContentIntent();

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();

        bigText.bigText(body);
        bigText.setBigContentTitle(title);

        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.ic_notification_icon);
        builder.setContentTitle(title);
        builder.setContentText(body);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        builder.setStyle(bigText);

        builder.setAutoCancel(true);

        NotificationManager mNotificationManager =  (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // From API 26 a notification without an existing channel is not shown; registering an
        // already existing channel id again does not reset the importance the user chose.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
        }

        // Messages arriving within the same second share notificationId, so the later notification
        // replaces the earlier one.
        mNotificationManager.notify(notificationId , builder.build());
    }

    private void handleDataPayload(Map<String, String> payload){

        if(pushHandler != null){

            pushHandler.loadMessage(payload);

            // The broadcast is skipped until the app configuration has been loaded.
            if(OxsManager.appConfig != null){
                sendUpdateBroadcast();
            }
        }
    }

    private void handleMessagePayload(RemoteMessage.Notification notification){
        String title = notification.getTitle();
        String body = notification.getBody();

        if(pushHandler != null){
            pushHandler.parseNotification(title, body);
        }
    }

    private PendingIntent createContentIntent(){

        Bundle message = new Bundle();

        // The activity gets the current message under PushHandler.dataKey.
        message.putSerializable(PushHandler.dataKey, pushHandler.message);

        Intent intent = new Intent(this, MainActivity.class);

        // Tapping the notification clears the existing task and starts MainActivity in a fresh
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(message);

        // The request code keeps PendingIntents of different messages apart; FLAG_UPDATE_CURRENT
        // refreshes extras on a reused code, and API 31+ requires a mutability flag such as
        // FLAG_IMMUTABLE.
        return  PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        log(".onMessageReceived()");

        // Milliseconds become whole seconds, reduced modulo Integer.MAX_VALUE to fit an int, e.g.
        // 3,000,000,000,000 ms gives 3,000,000,000 s, which becomes 852,516,353.
        notificationId = (int)(new Date().getTime()/1000L%Integer.MAX_VALUE);

        // A message can carry both a data and a notification part, and each present part is
        // processed.
        if(remoteMessage.getData() != null && remoteMessage.getData().size() > 0){
            log(".onMessageReceived() DATA PAYLOAD");
            handleDataPayload(remoteMessage.getData());
        }

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        if(notification != null){
            log(".onMessageReceived() MESSAGE PAYLOAD");
            handleMessagePayload(notification);
        }

        // Silent messages update the handler without posting a notification.
        if(pushHandler != null && pushHandler.message != null){
            PushHandler.PushMessage pushMessage = pushHandler.message;
            final String title = pushMessage.title;
            final String body = pushMessage.body;
            if(!pushMessage.isSilent){
                showNotification(title, body);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The previously stored token moves to the old-token key before token overwrites it, and the
        // flag records that the token changed.
        String oldToken = OxsUtils.loadString(this, OxsUtils.appTokenKey, "");

        OxsUtils.saveString(this, OxsUtils.oldAppTokenKey, oldToken);
        OxsUtils.saveString(this, OxsUtils.appTokenKey, token);
        OxsUtils.saveBoolean(this, OxsUtils.appTokenRefreshedKey, true);
    }
}
