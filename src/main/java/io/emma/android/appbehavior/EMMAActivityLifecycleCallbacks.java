/*
 * Drives session timing, screen events and the controller's current activity from Android activity
 * lifecycle callbacks. Each public callback forwards to a private handler. A pause posts a delayed
 * check on the main looper, and a resume clears the paused flag, so the session ends only if no
 * activity resumes within the delay. The flags mIsForeground and mPaused are shared by the
 * handlers and the posted Runnable. A session timer starts at construction and restarts on the
 * first resume after the app went to background.
 */
package io.emma.android.appbehavior;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.emma.android.activities.EMMADeepLinkActivity;
import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.controllers.EMMAConfig;
import io.emma.android.controllers.EMMAController;
import io.emma.android.utils.EMMALog;

import java.util.HashMap;
import java.util.Map;

public class EMMAActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks{

    /**
     * Milliseconds to wait after a pause; a resume that arrives sooner keeps the app in the
     * foreground.
     */
    private static final int CHECK_DELAY = 100;

    /**
     * Starts true so the first resume does not restart the session timer the constructor has
     * already started.
     */
    private boolean mIsForeground = true;
    /**
     * Set true on every pause and false on every resume; the delayed check reads it to see whether
     * anything resumed in between.
     */
    private boolean mPaused = true;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last scheduled background check, kept so that a later pause can cancel it.
     */
    private Runnable check;
    private EMMAController emmaController;

    public EMMAActivityLifecycleCallbacks(EMMAController emmaController) {
        this.emmaController = emmaController;
        this.emmaController.getSessionController().initSessionTime();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        onCreated(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        onPaused();
    }


    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        this.emmaController.getPushController().releasePushToken(activity);
    }

    /**
     * Returns true for a null activity; otherwise true only when screen tracking is enabled in the
     * config and the activity is not the web view activity.
     */
    private boolean trackActivityView(Activity activity) {
        return activity == null || (EMMAConfig.getInstance(activity).trackScreenEvents() &&
                !activity.getClass().equals(EMMAWebViewActivity.class));
    }

    private void onPaused() {
        mPaused = true;

        // Cancelling the previous check leaves one pending check, timed from the latest pause.
        if (check != null) {
            handler.removeCallbacks(check);
        }

        // The app is considered in background only if no activity resumes within the delay
        handler.postDelayed(check = new Runnable() {
            @Override
            public void run() {
                // mPaused false means an activity resumed meanwhile; mIsForeground false means the
                // session already ended, so it is not ended twice.
                if (mIsForeground && mPaused) {
                    mIsForeground = false;
                    try {
                        emmaController.getSessionController().endSessionTime();
                        // Flushes queued operations right after the session time is recorded.
                        emmaController.getOperationQueue().flush();
                    } catch (Exception e) {
                        EMMALog.e("Error sending session time");
                    }
                }
            }
        }, CHECK_DELAY);
    }

    private void onCreated(Activity activity) {
        this.emmaController.setCurrentActivity(activity);
        // The deep-link activity sets the current activity but does not trigger the start-session
        // event.
        if (!activity.getClass().equals(EMMADeepLinkActivity.class)) {
            this.emmaController.getEventController().sendStartSessionEventIfNeeded();
        }
    }

    private void onStarted(Activity activity) {

        this.emmaController.getCampaignController().cleanRules();
        if (trackActivityView(activity)) {
            // Example: an activity class MainActivity titled "Home" is reported as "Home"; with a
            // null title it is reported as "MainActivity".
            String screenName = activity.getClass().getSimpleName(), title = activity.getTitle() != null ? activity.getTitle().toString() : screenName;
            Map<String, Object> map = new HashMap<>();
            map.put("e_event_type", "e_screen_event");
            map.put("e_screen_name", title);
            this.emmaController.getEventController().trackEvent("emma_auto_event", map, true);
        }

        // Activities in the system list are skipped here, though onCreated and onResumed still
        // make them current.
        if (!this.emmaController.getSystemActivities().contains(activity.getClass()))
            this.emmaController.setCurrentActivity(activity);
    }

    private void onResumed(Activity activity) {
        mPaused = false;
        // wasBackground is true only after the delayed check has ended the session, so only then
        // is the timer restarted.
        boolean wasBackground = !mIsForeground;
        mIsForeground = true;

        if (wasBackground) {
            this.emmaController.getSessionController().initSessionTime();
        }

        this.emmaController.setCurrentActivity(activity);
    }

}
