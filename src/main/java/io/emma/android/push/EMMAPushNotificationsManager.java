/*
 * Turns an incoming push data map into an EMMANotification and shows it, and passes new push
 * tokens to the push controller. Maps without the "eMMa" key are dropped, and keep-alive pushes
 * only record an event. A notification is built only when the map has an id and push options have
 * been stored; in every other case, handleNotification shows nothing.
 */
package io.emma.android.push;

import android.content.Context;

import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMADataController;
import io.emma.android.enums.EMMAPushType;
import io.emma.android.model.EMMAPushOptions;
import io.emma.android.model.internal.EMMANotification;
import io.emma.android.utils.EMMALog;

import java.util.Map;

public class EMMAPushNotificationsManager {

    /**
     * Both the FCM and HMS services call this with the application context.
     */
    public static void handleNotification(Context context, Map<String, String> data) {
        EMMANotification notification = prepareNotification(context, data);
        if (notification != null) {
            (new EMMANotificationService(context)).withNotification(notification).show();
        }
    }

    private static EMMANotification prepareNotification(Context context, Map<String, String> data) {
        EMMADataController dataController = new EMMADataController(context);

        EMMANotification notification = null;
        String eMMaTag = data.get("eMMa");
        String alive = data.get("keep-alive");
        if (eMMaTag == null) {
            EMMALog.d("Push message Received and discarded, it not contains eMMa filter tag");
        } else if (alive != null) {
            EMMAController controller = new EMMAController(context);
            controller.getEventController().trackEvent("emma_im_alive", null, false);
            controller.getOperationQueue().reset();
        } else {
            String message = data.get("message");
            String productId = data.get("productId");
            String id = data.get("id");
            String link = data.get("url");
            String pictureUrl = data.get("richPicture");
            String sound = data.get("sound");
            String rawParams = data.get("params");
            // Missing keys show up as "null" in this log line.
            String messageData = "M:" + message + " PID:" + productId + " ID:" + id + " URL:" + link + " PICTURE:" + pictureUrl + " SOUND:" + sound;

            EMMALog.d("EMMA push notification received (" + messageData + ")");
            EMMAPushOptions options = dataController.getPushOptions();
            // The id is required because it becomes the notification tag and the pending-intent
            // request code. The stored options supply the icon, color, channels and activity, and
            // without them nothing is built.
            if (id != null && options != null) {
                EMMANotification.Builder builder = new EMMANotification.Builder(id, link, message, productId, pictureUrl, sound);
                builder.setIconResource(options.getNotificationIcon());
                builder.setNotificationColor(options.getNotificationColor());
                builder.setActivityForOpen(options.getActivityToOpen());
                builder.setNotificationChannelId(options.getNotificationChannelId());
                builder.setNotificationChannelName(options.getNotificationChannelName());
                if (rawParams != null) {
                    builder.setRawParams(rawParams);
                }

                notification = builder.build();
            }
        }

        return notification;
    }

    @Deprecated
    public static void refreshToken(Context context, String token) {
        // Older entry point that assumes FCM.
        refreshToken(context, token, EMMAPushType.FCM);
    }

    public static void refreshToken(Context context, String token, EMMAPushType type) {
        // Any Throwable, errors included, is logged and not rethrown, so a failed token upload
        // never reaches the messaging service.
        try {
            EMMAController controller = new EMMAController(context);
            controller.getPushController().sendTokenToServer(token, type);
        } catch (Throwable throwable) {
            EMMALog.e(throwable);
        }

    }
}
