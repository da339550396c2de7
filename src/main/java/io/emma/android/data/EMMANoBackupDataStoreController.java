/*
 * Keeps install-attribution state as serialized objects in files, each value in a file of its own.
 * On Android 5.0 (API 21) and later the files go in the directory that is excluded from automatic
 * backup, and on older versions in the ordinary files directory. A missing file reads as "not
 * sent" or as a null install date.
 */
package io.emma.android.data;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class EMMANoBackupDataStoreController {
    private Context context;

    public EMMANoBackupDataStoreController(Context context){
        this.context = context;
    }

    private File getFileDir(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            return this.context.getNoBackupFilesDir();
        }
        return this.context.getFilesDir();
    }

    public void applyInstallAttributionAsSent() {
        FileController.saveObject(getFileDir(), "install_attribution_sent", true);
    }

    public boolean isInstallAttributionSent(){
        Object sent = FileController.loadObject(getFileDir(), "install_attribution_sent");
        // A missing or unreadable file loads as null and counts as not sent.
        return sent != null && (boolean)sent;
    }

    public void applyInstallDate(String install_date) {
        FileController.saveObject(getFileDir(), "EMMA_INSTALL_DATE_KEY", install_date);
    }

    public String installDate() {
        Object install_date = FileController.loadObject(getFileDir(), "EMMA_INSTALL_DATE_KEY");
        if(install_date == null) return null;
        else return (String) install_date;
    }
}
