package io.emma.android.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads what the app declares in its manifest.
 */
public class ManifestInfo {

    /**
     * True when the app's manifest declares the service class.
     */
    public static boolean checkIfServiceInManifest(Context context, Class serviceClass) {
        try {
            context.getPackageManager().getServiceInfo(new ComponentName(context, serviceClass), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getFcmPushMisconfigured() {
        return "The service io.emma.android.push.EMMAFcmMessagingService is not declared in the AndroidManifest.xml:"
                + " FCM push notifications will not be received";
    }

    public static String getHmsPushMisconfigured() {
        return "The service io.emma.android.push.EMMAHmsMessagingService is not declared in the AndroidManifest.xml:"
                + " HMS push notifications will not be received";
    }

    /**
     * The meta-data bundle of the application element, or null when it has none or cannot be read.
     */
    public static Bundle getApplicationMetadata(Context context) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return applicationInfo.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            EMMALog.e(e);
            return null;
        }
    }
}
