package io.emma.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import io.emma.android.Constants;
import io.emma.android.controllers.EMMADataController;
import io.emma.android.controllers.EMMAPushController;
import io.emma.android.model.internal.EMMANotification;
import io.emma.android.utils.EMMAParcelableUtils;

/**
 * Activity that will be in charge of opening the configured
 * activity when a notification is clicked.
 *
 * It will also mark the notification as seen and persist the
 * notification clicked for later use.
 *
 * TODO: Refactor to IntentService
 */
public class EMMAInternalPushActivity extends Activity {
    /**
     * This activity always finishes itself at the end, even when there is no intent or no
     * notification, so it never stays on screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            byte[] notificationBytes = getIntent().getByteArrayExtra(Constants.kEMMANotification);
            EMMANotification notification;

            // A missing or empty extra counts as no notification. In that case nothing is marked,
            // saved or launched.
            if (notificationBytes != null && notificationBytes.length > 0){
                notification = EMMAParcelableUtils.unMarshall(notificationBytes, EMMANotification.CREATOR);
            } else {
                notification = null;
            }

            if (notification != null) {
                EMMAPushController.markPushAsSeen(getApplicationContext(), notification.getId());

                Intent myIntent = new Intent(this, notification.getActivityToExecute());
                // The target runs in a new task, because this activity finishes immediately after
                // starting it.
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The notification is saved before startActivity, so it is already persisted when
                // the target activity starts.
                saveNotificationData(getApplicationContext(), notification);
                startActivity(myIntent);
            }
        }

        finish();
    }

    private void saveNotificationData(Context context, EMMANotification notification){
        EMMADataController controller = new EMMADataController(context);
        controller.saveNotification(notification);
    }
}
