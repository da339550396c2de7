/*
 * Builds and posts one Android notification from an EMMANotification. The caller sets the data
 * with withNotification and then calls show. Without a picture URL, show posts at once; with one,
 * it downloads the picture on an AsyncTask and posts when the download ends. Posting builds a
 * one-shot PendingIntent that opens EMMAInternalPushActivity with the marshalled notification,
 * picks a builder path by API level, adds sound, vibration and flags, and notifies under a tag
 * made from the push id. On API 26 and up it also deletes an older channel named after the app and
 * makes sure the target channel exists.
 */
package io.emma.android.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import io.emma.android.activities.EMMAInternalPushActivity;
import io.emma.android.model.internal.EMMANotification;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAParcelableUtils;
import io.emma.android.utils.EMMAUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class EMMANotificationService {
    private Context context;
    /**
     * Set by withNotification. show does nothing while it is null, and every later step reads it
     * without a null check.
     */
    private EMMANotification notificationData;

    EMMANotificationService(Context context) {
        this.context = context;
    }

    private Intent buildIntentToExecute() {
        Intent intent = new Intent(this.context.getApplicationContext(), EMMAInternalPushActivity.class);

        // The notification is carried as marshalled bytes under this extra key.
        intent.putExtra("eMMa_new_notification", EMMAParcelableUtils.marshall(notificationData));
        // NEW_TASK is needed because the context may not be an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Returns this so the call can be chained with show, as the push manager does.
     */
    EMMANotificationService withNotification(EMMANotification notificationData) {
        this.notificationData = notificationData;
        return this;
    }

    public void show() {
        if (this.notificationData != null) {
            // Both posting branches need an icon resource above zero; without one, nothing is
            // shown and an error is logged. Example: picture null and icon 5 posts at once,
            // picture set and icon 5 downloads first, and icon 0 only logs.
            if (this.notificationData.getPicture() == null && this.notificationData.getIconResource() > 0) {
                this.createNotification(null);
            } else if (this.notificationData.getIconResource() > 0){
                // Posting is put off until Fetcher's onPostExecute, which runs on the main thread
                // after the download.
                new Fetcher(this).execute(this.notificationData.getPicture());
            } else {
                EMMALog.e("Error: Notification icon hasn't been added");
            }
        }
    }

    private void addDefaultsAndFlags(Notification n) {
        Uri sound = EMMAUtils.getResourceSound(this.context, this.notificationData.getSound());

        if (sound == null) {
            // No custom sound was found, so the system default sound is used.
            n.defaults |= Notification.DEFAULT_SOUND;
        } else {
            // A custom sound is played right away through a Ringtone, not attached to the
            // notification. Playback errors are only logged.
            try {
                Ringtone r = RingtoneManager.getRingtone(this.context, sound);
                r.play();
            } catch (Exception e) {
                EMMALog.d("Ring Tone Manager error");
            }
        }

        // FLAG_AUTO_CANCEL dismisses the notification on tap.
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        n.flags |= Notification.FLAG_SHOW_LIGHTS;
        // Vibration and lights are added to every notification, whatever the sound.
        n.defaults |= Notification.DEFAULT_VIBRATE;
    }

    private void showNotification(Notification notification) {
        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService("notification");
        // Defaults and flags are added to the built notification just before it is posted, so
        // every builder path gets them.
        this.addDefaultsAndFlags(notification);

        if (notificationManager != null) {
            // The tag is "emma-" plus the push id, with a fixed id of 0. So a second push with the
            // same id replaces the first one on screen, while pushes with different ids stack.
            // Example: id "42" posts under tag "emma-42". The push manager only builds
            // notifications with a non-null id, which concat needs.
            notificationManager.notify("emma-".concat(this.notificationData.getId()), 0, notification);
        }
    }

    private static Bitmap getBitmapFromURL(String src) throws IOException {
        // connect and getInputStream throw IOException on failure, and Fetcher turns that into a
        // null bitmap.
        HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
        connection.setDoInput(true);
        connection.connect();
        // decodeStream returns null for data it cannot decode. The notification is then shown
        // without a picture. The stream and the connection are closed either way.
        try (InputStream input = connection.getInputStream()) {
            return BitmapFactory.decodeStream(input);
        } finally {
            connection.disconnect();
        }
    }

    private void createNotification(Bitmap picture) {
        Intent i = this.buildIntentToExecute();
        // From API 23 FLAG_IMMUTABLE is added, which does not exist on older versions.
        int flags = PendingIntent.FLAG_ONE_SHOT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
        }

        // The request code comes from the push id, so a second push does not get the pending
        // intent, and so the extras, of an earlier one that is still shown.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this.context, this.notificationData.getId().hashCode(), i, flags);
        final Notification notification = this.makeNotification(pendingIntent, picture);
        this.showNotification(notification);
    }

    private Notification makeNotification(final PendingIntent pendingIntent, Bitmap picture) {
        // The app label is the title on every path, but the API 24 and 26 paths do not set it as
        // the content title.
        String title = EMMAUtils.getApplicationLabel(this.context);
        Notification notification;
        // Example: on API 28 the 26 path runs, on API 25 the 24 path, and on API 22 the 21 path;
        // below 16 the oldest path is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = this.makeNotification26OrHigher(title, pendingIntent, picture, this.notificationData.getNotificationColor());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notification = this.makeNotification24rHigher(title, pendingIntent, picture, this.notificationData.getNotificationColor());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification = this.makeNotification21OrHigher(title, pendingIntent, picture, this.notificationData.getNotificationColor());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification = this.makeNotification16OrHigher(title, pendingIntent, picture);
        } else {
            notification = this.makeNotification15OrHigher(title, pendingIntent, picture);
        }

        return notification;
    }

    private Notification makeNotification15OrHigher(String title,  final PendingIntent pendingIntent, Bitmap picture) {
        Notification.Builder builder = (new Notification.Builder(this.context))
                .setContentTitle(title)
                .setContentText(this.notificationData.getMessage())
                .setTicker(this.notificationData.getMessage())
                .setSmallIcon(this.notificationData.getIconResource()).setContentIntent(pendingIntent);

        if (picture != null) {
            builder.setLargeIcon(picture);
        }

        // getNotification is the builder's older name for build, which only exists from API 16.
        return builder.getNotification();
    }

    private Notification makeNotification16OrHigher(String title, PendingIntent pendingIntent, Bitmap picture) {
        Notification.Builder builder = new Notification.Builder(this.context)
                .setTicker(this.notificationData.getMessage())
                .setContentTitle(title).setContentText(this.notificationData.getMessage())
                .setSmallIcon(this.notificationData.getIconResource()).setContentIntent(pendingIntent);

        if (picture != null) {
            // With a picture, the expanded view shows it at full size with the message as summary;
            // without one, the whole message text is shown expanded.
            builder.setStyle((new Notification.BigPictureStyle()).setBigContentTitle(title).setSummaryText(this.notificationData.getMessage()).bigLargeIcon(picture).bigPicture(picture));
        } else {
            builder.setStyle((new Notification.BigTextStyle()).bigText(this.notificationData.getMessage()));
        }

        return builder.build();
    }

    private Notification makeNotification21OrHigher(String title, PendingIntent pendingIntent, Bitmap picture, int color) {
        // The BigTextStyle set in this chain is replaced by one of the two styles below in either
        // case.
        Notification.Builder builder = (new Notification.Builder(this.context)).setStyle((new Notification.BigTextStyle()).bigText(this.notificationData.getMessage())).setTicker(this.notificationData.getMessage()).setContentTitle(title).setContentText(this.notificationData.getMessage()).setSmallIcon(this.notificationData.getIconResource()).setContentIntent(pendingIntent);
        if (picture != null) {
            builder.setStyle((new Notification.BigPictureStyle()).setBigContentTitle(title).setSummaryText(this.notificationData.getMessage()).bigLargeIcon(picture).bigPicture(picture));
        } else {
            builder.setStyle((new Notification.BigTextStyle()).bigText(this.notificationData.getMessage()));
        }

        // A color of -1 is taken as unset and leaves the builder's default color.
        if (color != -1) {
            builder.setColor(color);
        }

        return builder.build();
    }

    private Notification makeNotification24rHigher(String title, PendingIntent pendingIntent, Bitmap picture, int color) {
        // No content title is set on this path, and the picture, when there is one, is also used
        // as the large icon.
        Notification.Builder builder = (new Notification.Builder(this.context)).setStyle((new Notification.BigTextStyle()).bigText(this.notificationData.getMessage())).setTicker(this.notificationData.getMessage()).setContentText(this.notificationData.getMessage()).setSmallIcon(this.notificationData.getIconResource()).setContentIntent(pendingIntent);

        if (picture != null) {
            builder.setLargeIcon(picture);
            builder.setStyle((new Notification.BigPictureStyle()).setSummaryText(this.notificationData.getMessage()).bigLargeIcon(picture).bigPicture(picture));
        } else {
            builder.setStyle((new Notification.BigTextStyle()).bigText(this.notificationData.getMessage()));
        }

        if (color != -1) {
            builder.setColor(color);
        }

        return builder.build();
    }

    private Notification makeNotification26OrHigher(String title, PendingIntent pendingIntent, Bitmap picture, int color) {
        // The builder starts without a channel id and only gets one further down, because on API
        // 26 and up a notification needs a channel to be shown.
        Notification.Builder builder = (new Notification.Builder(this.context)).setStyle((new Notification.BigTextStyle()).bigText(this.notificationData.getMessage())).setTicker(this.notificationData.getMessage()).setContentText(this.notificationData.getMessage()).setSmallIcon(this.notificationData.getIconResource()).setContentIntent(pendingIntent);

        if (picture != null) {
            builder.setLargeIcon(picture);
            builder.setStyle((new Notification.BigPictureStyle()).setSummaryText(this.notificationData.getMessage()).bigLargeIcon(picture).bigPicture(picture));
        } else {
            builder.setStyle((new Notification.BigTextStyle()).bigText(this.notificationData.getMessage()));
        }

        if (color != -1) {
            builder.setColor(color);
        }

        // Runs for every notification: the channel named "emma_channel_" plus the app label is
        // deleted before the current channel is set up.
        this.removeOldNotificationChannel();
        String channelId = this.openNotificationChannel();
        if (channelId != null) {
            builder.setChannelId(channelId);
        }

        return builder.build();
    }

    /**
     * Returns the channel id to use, or null only when the notification manager is unavailable.
     * Example: if a configured id "news" already exists, it is renamed when a name is given and
     * then reused. If "news" is not yet registered, it is created. With no configured id,
     * "emma_ch" is created or updated with the configured name or the app label.
     */
    private String openNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager)this.context.getSystemService("notification");
        if (notificationManager != null) {
            String channelId = this.notificationData.getNotificationChannelId();
            String channelName = this.notificationData.getNotificationChannelName();
            if (channelId != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
                if (channel != null) {
                    if (channelName != null) {
                        channel.setName(channelName);
                    }

                    // Passing an existing channel back to createNotificationChannel updates its
                    // name and leaves its other settings as they are.
                    notificationManager.createNotificationChannel(channel);
                    return channelId;
                }
            } else {
                // The default id always goes on to the create call below, even when that channel
                // already exists.
                channelId = "emma_ch";
            }

            // Channel not registered yet: create it, named after the app if no name was given
            if (channelName == null) {
                channelName = EMMAUtils.getApplicationLabel(this.context);
            }

            // The importance only takes effect when the channel is first created.
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH));
            return channelId;
        } else {
            return null;
        }
    }

    private String removeOldNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager)this.context.getSystemService("notification");
        // Built from the current app label, so it matches only a channel that was created under
        // that same label.
        String channelId = "emma_channel_" + EMMAUtils.getApplicationLabel(this.context);
        if (notificationManager != null) {
            notificationManager.deleteNotificationChannel(channelId);
        }

        return channelId;
    }

    /**
     * Downloads the picture off the main thread and then posts the notification. It holds a strong
     * reference to the service until it finishes.
     */
    private static class Fetcher extends AsyncTask<String, Void, Bitmap> {
        private EMMANotificationService notificationService;

        Fetcher(EMMANotificationService notificationService) {
            this.notificationService = notificationService;
        }

        /**
         * Only the first URL is used. An IOException yields null, so the notification is still
         * posted, just without a picture.
         */
        protected Bitmap doInBackground(String... urls) {
            try {
                return EMMANotificationService.getBitmapFromURL(urls[0]);
            } catch (IOException e) {
                return null;
            }
        }

        protected void onPostExecute(Bitmap picture) {
            if (this.notificationService != null) {
                this.notificationService.createNotification(picture);
            }
        }
    }
}
