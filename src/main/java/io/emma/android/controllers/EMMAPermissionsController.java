package io.emma.android.controllers;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import io.emma.android.utils.EMMALog;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests permissions one at a time and reports outcomes through EMMAPermissionsCallback.
 */
public class EMMAPermissionsController extends EMMABaseController {

    /**
     * Maps each request code back to its permission, because the result callback identifies the
     * request only by its code.
     */
    private Map<Integer, String> permissionRequestCodes = new HashMap<>();
    private EMMAPermissionsCallback permissionsListener;

    public EMMAPermissionsController(EMMAController emmaController) {
        super(emmaController);
    }

    public boolean checkPermission(boolean showAlert, String... permissionsToCheck) {

        Activity activity = getEMMAController().getCurrentActivity();

        // Stops at the first permission not granted, so later ones are neither checked nor
        // requested in this call. Returns true only when all are granted, including an empty list.
        for (int index = 0; index < permissionsToCheck.length; index++) {
            String permission = permissionsToCheck[index];

            if(ActivityCompat.checkSelfPermission(getEMMAController().getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {

                // Without a current activity nothing can be requested. The method still returns
                // false.
                if(getEMMAController().getCurrentActivity() == null){
                    EMMALog.e("Cannot start location: you need a context of activity");
                }
                else {

                    // With showAlert false a missing permission yields false with no listener call
                    // and no request.
                    if(!showAlert) return false;

                    // Permission not granted yet
                    if(getPermissionsListener() != null) getPermissionsListener().onPermissionWaitingForAction(permission);

                    // When a rationale should be shown nothing is requested and no result will
                    // arrive. Otherwise each request gets its own code, the number of requests
                    // made before it, so a later request cannot take an earlier one's code.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)){
                        // No request is made when a rationale should be shown

                    } else {
                        int requestCode = permissionRequestCodes.size();
                        // Shows popup system
                        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
                        // Save the permission request that was made by the library
                        permissionRequestCodes.put(requestCode, permission);
                    }
                }
                return false;
            }
        }
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A code not recorded here gives a null permission, which is still passed to the listener.
        String requestedPermission = permissionRequestCodes.get(requestCode);

        // An empty grantResults counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission granted
            notifyPermissionStatus(requestedPermission, true);
        }
        else{
            // Permission denied
            notifyPermissionStatus(requestedPermission, false);
        }
    }

    private void notifyPermissionStatus(String permission, boolean status){
        // With no listener set, results are dropped.
        if(getPermissionsListener() == null) return;
        if(status){
            getPermissionsListener().onPermissionGranted(permission);
        }
        else{
            getPermissionsListener().onPermissionDenied(permission);
        }
    }

    public EMMAPermissionsCallback getPermissionsListener() {
        return permissionsListener;
    }

    public void setPermissionsListener(EMMAPermissionsCallback permissionsListener) {
        this.permissionsListener = permissionsListener;
    }

    public interface EMMAPermissionsCallback {
        void onPermissionGranted(String permission);
        void onPermissionDenied(String permission);
        void onPermissionWaitingForAction(String permission);
    }
}
