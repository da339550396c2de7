/*
 * Decides whether to show an app-rating dialog and reacts to the user's answer, keeping its memory
 * in a private shared-preferences file so decisions carry across launches. Callers chain the
 * setters, then call init(), which runs checkIfAlertWillBeShown and either shows the dialog or
 * runs the not-show callback. showRateDialog records the app version, clears the first-time flag
 * and stamps the show time, then shows the caller's builder or a default dialog. All button clicks
 * and cancels come back to onClick and onCancel on this object. onClick opens the store page, sets
 * the remind-later flag or just forwards, then dismisses the dialog.
 */
package io.emma.android.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import io.emma.android.utils.EMMALog;

import java.util.Date;

public class EMMARate implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    /**
     * Preference keys shared by every instance, because they all open the same file;
     * checkIfAlertWillBeShown reads them and showRateDialog and onClick write them.
     */
    private static final String FIRST_TIME_DIALOG = "first_time_dialog";
    private static final String REMIND_ME_LATER = "remind_me_later";
    private static final String LAST_FREQUENCY_SHOW = "last_frequency_show";
    private static final String LAST_VERSION_KEY = "last_version_rate";


    private Activity context;

    public interface NotShowCallback {
        void then();
    }

    private SharedPreferences preferences;
    private AlertDialog.Builder dialogBuilder = null;
    /**
     * Hours that must pass between shows; 0 switches the time-based check off entirely.
     */
    private int rateFrequency = 0;
    private boolean customMessage = false;
    private String title;
    private String message;
    private String rate;
    private String later;
    private String dismiss;
    private String applicationId;
    /**
     * Stays null unless setActivityOnResultCode is called; when set, the store is opened with
     * startActivityForResult, and clickListener is not called for the positive button.
     */
    private Integer REQUEST_CODE = null;
    private NotShowCallback notShowCallback = null;
    /**
     * When true, a changed app version is enough to show the dialog again.
     */
    private boolean afterUpdateVersion = false;
    private DialogInterface.OnClickListener clickListener;
    private DialogInterface.OnCancelListener cancelListener;

    public EMMARate setShowAfterUpdateVersion(boolean showAfterUpdateVersion) {
        this.afterUpdateVersion = showAfterUpdateVersion;
        return this;
    }

    public EMMARate setCustomDialog(AlertDialog.Builder dialogBuilder) {
        this.dialogBuilder = dialogBuilder;
        return this;
    }

    public EMMARate setActivityOnResultCode(int requestCode) {
        this.REQUEST_CODE = requestCode;
        return this;
    }

    public EMMARate setNotShowCallback(NotShowCallback notShowCallback) {
        this.notShowCallback = notShowCallback;
        return this;
    }

    public EMMARate setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
        return this;
    }

    /**
     * Sets customMessage so that showDefaultDialog keeps these texts instead of its defaults; they
     * are ignored when a custom builder is set, since showDialog keeps the builder's own button
     * labels.
     */
    public EMMARate whitCustomMessage(String title, String message, String rate, String later, String dismiss) {
        this.title = title;
        this.message = message;
        this.rate = rate;
        this.later = later;
        this.dismiss = dismiss;
        this.customMessage = true;
        return this;
    }

    /**
     * Opens the preferences file at construction, so every check and write below goes to the same
     * file.
     */
    public EMMARate(Activity context) {
        this.context = context;
        preferences = this.context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE);
    }

    public EMMARate setRateFrequency(int rateFrequency) {
        this.rateFrequency = rateFrequency;

        return this;
    }

    public EMMARate setApplicationId(String applicationId) {
        this.applicationId = applicationId;

        return this;
    }


    public EMMARate setOnClickListener(DialogInterface.OnClickListener listener) {
        this.clickListener = listener;

        return this;
    }

    /**
     * Casts to long before multiplying so large values don't overflow an int: 720 hours gives
     * 2,592,000,000 ms, which is above Integer.MAX_VALUE (2,147,483,647).
     */
    private long hoursToMiliSeconds(int hours) {
        return (long) hours * 60 * 60 * 1000;
    }


    /**
     * Tests the reasons in order and returns on the first match, so calling it can change
     * preferences: the first-time flag defaults to true and is cleared on the first call, and the
     * remind-later flag is cleared once consumed, so each of these triggers only one show.
     */
    private boolean checkIfAlertWillBeShown() {
        if (preferences.getBoolean(FIRST_TIME_DIALOG, true)) {
            preferences.edit().putBoolean(FIRST_TIME_DIALOG, false).apply();
            return true;
        }

        // Compares against the last stored show time; when no time has been stored yet, 0 is used,
        // so any positive interval has already passed.
        if (rateFrequency != 0 && inTime()) {
            return true;
        }

        if (preferences.getBoolean(REMIND_ME_LATER, false)) {
            preferences.edit().putBoolean(REMIND_ME_LATER, false).apply();
            return true;
        }

        if (afterUpdateVersion) {
            // Compares the current version name with the one stored by the last showRateDialog;
            // when the two differ, the dialog is shown.
            if (!getAppVersion().equals(preferences.getString(LAST_VERSION_KEY, ""))) {
                return true;
            }
        }

        return false;
    }


    /**
     * Reads the configured fields, so all setters must run before this call.
     */
    public EMMARate init() {
        if (checkIfAlertWillBeShown()) {
            showRateDialog();
        } else {
            if (notShowCallback != null) {
                notShowCallback.then();
            }
        }

        return this;
    }

    /**
     * Falls back to an empty string when the package lookup fails, and only logs the failure.
     */
    private String getAppVersion() {
        String version = "";
        try {
            version = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            EMMALog.d("App version not found for rate");
        }

        return version;
    }

    /**
     * Preferences are written before the dialog appears, so the interval and version checks count
     * from this show even if the user ignores the dialog.
     */
    private void showRateDialog() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LAST_VERSION_KEY, getAppVersion());
        editor.putBoolean(FIRST_TIME_DIALOG, false);
        editor.putLong(LAST_FREQUENCY_SHOW, new Date().getTime());
        editor.apply();
        if (this.dialogBuilder != null) {
            showDialog(dialogBuilder);
        } else {
            showDefaultDialog();
        }


    }


    private void showDefaultDialog() {
        // Defaults apply only when whitCustomMessage was not called; they overwrite the text
        // fields.
        if (!customMessage) {
            this.title = "Rate " + getApplicationName(context.getApplicationContext());
            this.message = "If you enjoy using " + getApplicationName(context.getApplicationContext()) + ", please take a moment to rate it. Thanks for your support!";
            this.rate = "Rate!";
            this.later = "Later";
            this.dismiss = "No thanks";
        }

        // Registers this object for all three buttons and for cancel, so every answer reaches
        // onClick or onCancel.
        new AlertDialog
                .Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(rate, this)
                .setNegativeButton(dismiss, this)
                .setNeutralButton(later, this)
                .setOnCancelListener(this)
                .create()
                .show();
    }

    private void showDialog(AlertDialog.Builder builder) {
        AlertDialog alert = builder.create();

        // The dialog is shown before its buttons are read, because AlertDialog builds its button
        // views when it is first shown.
        alert.show();

        String positive = (String) alert.getButton(DialogInterface.BUTTON_POSITIVE).getText();
        String latter = (String) alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText();
        String dismiss = (String) alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText();

        // Keeps each label from the caller's builder but replaces its listener with this object,
        // so the preference handling in onClick runs for custom dialogs too.
        alert.setButton(DialogInterface.BUTTON_POSITIVE, positive, this);
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, latter, this);
        alert.setButton(DialogInterface.BUTTON_NEGATIVE, dismiss, this);
        alert.setOnCancelListener(this);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onClick(DialogInterface parent, int index) {
        // A single editor is applied after the switch; only the neutral button writes to it.
        SharedPreferences.Editor editor = preferences.edit();

        switch (index) {
            case DialogInterface.BUTTON_POSITIVE:

                try {
                    Intent intent = new Intent(
                            Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.applicationId));
                    EMMALog.d("market://details?id=" + getApplicationName(context.getApplicationContext()));
                    // With a request code, the caller's activity receives the result in its
                    // activity-result callback instead of clickListener.
                    if (REQUEST_CODE != null) {
                        context.startActivityForResult(intent, REQUEST_CODE);
                    } else {

                        this.context.startActivity(intent);
                        if (this.clickListener != null) {
                            this.clickListener.onClick(parent, index);
                        }
                    }

                } catch (ActivityNotFoundException anf) {
                    EMMALog.d("No Play Store installed");
                }

                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (this.clickListener != null) {
                    this.clickListener.onClick(parent, index);
                }
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                // Sets the one-shot flag that makes the next checkIfAlertWillBeShown return true
                // and then clears it.
                editor.putBoolean(REMIND_ME_LATER, true);
                if (this.clickListener != null) {
                    this.clickListener.onClick(parent, index);
                }
                break;
        }
        editor.apply();

        // Dismisses for every button, including after a failed store launch.
        parent.dismiss();

    }

    /**
     * Returns the app's visible label, or "(unknown)" when the package lookup fails.
     */
    private String getApplicationName(Context context) {
        final PackageManager pm = context.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }

    /**
     * With rateFrequency 24 and a last show at time T, returns true once the current time is at
     * least T + 86,400,000 ms.
     */
    private boolean inTime() {
        long lastFrequencyDate = preferences.getLong(LAST_FREQUENCY_SHOW, 0);

        if (lastFrequencyDate + hoursToMiliSeconds(rateFrequency) <= new Date().getTime()) {
            return true;
        } else {
            return false;
        }
    }


}
