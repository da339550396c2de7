package io.emma.android.plugins;

import android.app.Activity;

import io.emma.android.model.EMMANativeAd;

/**
 * Subclassed by the host to show the native ads of one template itself. Registered plugins
 * receive the native ads of their template instead of the native ad listeners.
 */
public abstract class EMMAInAppPlugin {

    /**
     * @return the id of the native-ad template this plugin shows.
     */
    public abstract String getId();

    /**
     * Shows the native ad on the current activity.
     */
    public abstract void show(Activity activity, EMMANativeAd nativeAd);
}
