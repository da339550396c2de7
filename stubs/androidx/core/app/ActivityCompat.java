// Stand-in for androidx.core (ActivityCompat), which is not served to this build: the three permission
// helpers the library calls, passed straight to the framework's own methods.
package androidx.core.app;

import android.app.Activity;
import android.content.Context;

public class ActivityCompat {

    private ActivityCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
