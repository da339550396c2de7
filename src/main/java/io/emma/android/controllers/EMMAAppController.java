/*
 * Reads status bar facts from the window and resources of the controller's current activity, so a
 * current activity must be set before either method is called.
 */
package io.emma.android.controllers;

import android.os.Build;
import android.view.WindowManager;

public class EMMAAppController extends EMMABaseController {

    public EMMAAppController(EMMAController emmaController){
        super(emmaController);
    }

    /**
     * Only Lollipop and newer windows without FLAG_FULLSCREEN report a status bar; KitKat reaches
     * the flag read but still returns false.
     */
    public boolean appHaveStatusBar(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return false;
        }

        int viewFlags = getEMMAController().getCurrentActivity().getWindow().getAttributes().flags;
        boolean hasStatusBar = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            hasStatusBar = (viewFlags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
        }

        return hasStatusBar;

    }

    public int getStatusBarHeight() {
        int result = 0;
        // A zero identifier means the platform dimension was not found, and the method returns 0.
        int resourceId = getEMMAController().getCurrentActivity().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getEMMAController().getCurrentActivity().getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

}
