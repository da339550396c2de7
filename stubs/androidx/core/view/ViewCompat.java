// Stand-in for androidx.core (ViewCompat), which is not served to this build: setElevation goes to
// the framework's View.setElevation.
package androidx.core.view;

import android.view.View;

public class ViewCompat {

    private ViewCompat() {
    }

    public static void setElevation(View view, float elevation) {
        view.setElevation(elevation);
    }
}
