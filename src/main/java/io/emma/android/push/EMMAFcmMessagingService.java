/*
 * Forwards Firebase Cloud Messaging callbacks to EMMAPushNotificationsManager, always with the
 * application context. Message data goes to notification handling, and each new token is passed on
 * tagged as FCM.
 */
package io.emma.android.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.emma.android.enums.EMMAPushType;

/**
 * Receives eMMa push notifications and token updates through Firebase Cloud Messaging (FCM)
 */
public class EMMAFcmMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        EMMAPushNotificationsManager.handleNotification(this.getApplicationContext(), remoteMessage.getData());
    }

    @Override
    public void onNewToken(String token) {
        EMMAPushNotificationsManager.refreshToken(this.getApplicationContext(), token, EMMAPushType.FCM);
    }
}
