package com.lanveria.unity.comms.messaging;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;

import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lanveria.unity.R;
import com.lanveria.unity.comms.messaging.handlers.MessageHandler;
import com.lanveria.unity.comms.messaging.handlers.MessageHandlerRegistry;
import com.lanveria.unity.date.PreferenceStore;
import com.lanveria.unity.ui.status.LoginActivity;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Firebase messaging service implementation
 */
public class UnityFirebaseMessagingService extends FirebaseMessagingService {

    private static Logger logger = LoggerFactory.getLogger(UnityFirebaseMessagingService.class);

    /**
     * Global topics to subscribe to by default on client
     */
    private static final String[] globalTopics = new String[] { "global" };

    /**
     * Handle a notification
     * @param messageBody Content of the push notification message
     */
    private void showLoginNotification(String messageBody)
    {
        Intent intent = new Intent(this, LoginActivity.class);
        // If LoginActivity is already in the task, the activities above it are closed rather than
        // a second copy being started.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // ONE_SHOT lets this pending intent fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.lanveria.unity");
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setContentTitle(getString(R.string.unity_message));
        notificationBuilder.setContentText(messageBody);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);

        NotificationManager notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed ID 0, so a new message replaces the previous one rather than adding a second.
        notifyMgr.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Ensures client is subscribed to global and other topics after a new token received, or some other event
     * @param token Registration token
     */
    private void refreshTopics(String token)
    {
        // The token is passed on, but subscribing to topics does not use it.
        subscribeGlobalTopics(token);
    }

    /**
     * Subscribe to the global topics scoped to the application
     */
    public static void subscribeGlobalTopics(String token)
    {
        FirebaseMessaging mgr = FirebaseMessaging.getInstance();

        for (String s : globalTopics)
            mgr.subscribeToTopic(s);
    }

    /**
     * Called whenever a notification is received
     * @param remoteMessage Message received from Firebase Cloud Messaging plumbing
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();

        logger.info("Received message fro {} : {}", from, data);

        // A missing "action" key gives null, which matches no registered handler, so the message
        // is only logged.
        String messageType = data.get("action");

        try {
            MessageHandler handler = MessageHandlerRegistry.createHandler(messageType);
            // Will return null for an unknown action

            if (handler != null) {
                handler.handle(this, from, data);

                // Whether a notification is shown depends on shouldNotify, not on the value handle
                // returns.
                if (handler.shouldNotify())
                    showLoginNotification(handler.getMessage());
            }
        } catch (IllegalAccessException e) {
            // Reflection failures are only printed. Other exceptions from a handler are not caught
            // here.
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }

    }

    /**
     * Called on the refreshing of the FCM Token, occurs from time to time
     * @param token
     */
    @Override
    public void onNewToken(String token) {
        logger.info("GCM Registration Token {}", token);

        try {
            // The token must be stored first, because the server update reads it back from
            // "fcm-token".
            saveToken(token);
            scheduleTokenUpdate();

            // Done last, so if saving or the server update throws, topics are not refreshed for
            // this token.
            refreshTopics(token);
        } catch (Exception ex) {
            // Failures are recorded and logged but not rethrown.
            FirebaseCrashlytics.getInstance().recordException(ex);
            logger.warn("Failed to complete token refresh job send/revoke may not be working", ex);
        }
    }

    /**
     * Initiates a FCM token refresh - can be called on startup if first load is missed
     */
    public void scheduleTokenUpdate() {
        // The flag must be set before the call, or updateTokenOnServer returns early without
        // sending. It stays set until the request finishes.
        PreferenceStore.put(this, "unity-server-fcm-token-update-required", true);
        TokenUpdateTask task = new TokenUpdateTask();
        task.updateTokenOnServer(UnityFirebaseMessagingService.this);
    }

    /**
     * Called when Firebase provides a new token, and store it
     * for later
     * @param token
     */
    public void saveToken(String token)
    {
        PreferenceStore.put(this, "fcm-token", token);
    }

}
