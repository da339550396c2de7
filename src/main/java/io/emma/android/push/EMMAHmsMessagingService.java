/*
 * Does the same job as the Firebase service, but for Huawei Push. The message data map goes to
 * EMMAPushNotificationsManager, and each new token is passed on tagged as HMS.
 */
package io.emma.android.push;

import com.huawei.hms.push.HmsMessageService;
import com.huawei.hms.push.RemoteMessage;

import io.emma.android.enums.EMMAPushType;

/**
 * Receives eMMa push notifications and token updates through Huawei Push Service (HMS)
 */
public class EMMAHmsMessagingService extends HmsMessageService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        EMMAPushNotificationsManager.handleNotification(this.getApplicationContext(), remoteMessage.getDataOfMap());
    }

    @Override
    public void onNewToken(String token) {
        EMMAPushNotificationsManager.refreshToken(this.getApplicationContext(), token, EMMAPushType.HMS);
    }
}
