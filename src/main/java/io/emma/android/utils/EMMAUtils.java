package io.emma.android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.util.TypedValue;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers shared by the controllers and views.
 */
public class EMMAUtils {

    /**
     * Local time with no zone, the same form the transmitted objects use for their timestamp.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /** A class of Google Play services that the library uses. */
    private static final String GOOGLE_SERVICES_CLASS = "com.google.android.gms.common.GooglePlayServicesNotAvailableException";

    /** A class of Huawei Mobile Services that the library uses. */
    private static final String HUAWEI_SERVICES_CLASS = "com.huawei.hms.aaid.HmsInstanceId";

    private static SimpleDateFormat getDateFormat() {
        // SimpleDateFormat is not thread-safe, so each call gets its own.
        return new SimpleDateFormat(DATE_FORMAT, Locale.US);
    }

    public static String dateToString(Date date) {
        return getDateFormat().format(date);
    }

    /**
     * The current date as written in the default format, so whole seconds: a date read back from
     * its text is equal to it.
     */
    public static Date getDefaultDate() {
        SimpleDateFormat dateFormat = getDateFormat();
        Date now = new Date();
        try {
            return dateFormat.parse(dateFormat.format(now));
        } catch (ParseException e) {
            return now;
        }
    }

    public static Date addHoursToDate(Date date, int hours) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.HOUR_OF_DAY, hours);
        return calendar.getTime();
    }

    /**
     * The current local time in the default format.
     */
    public static String getTimeStamp() {
        return dateToString(new Date());
    }

    /**
     * The id of the device's time zone, e.g. "Europe/Madrid".
     */
    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * True when the text is an integer that Integer.valueOf accepts.
     */
    public static boolean isNumeric(String text) {
        if (text == null) {
            return false;
        }
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean existClass(String className) {
        try {
            Class.forName(className);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * True when the object's class has a public method of that name, whatever its parameters.
     */
    public static boolean hasMethod(Object object, String methodName) {
        for (Method method : object.getClass().getMethods()) {
            if (method.getName().equals(methodName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The text between the first open and the next close after it, e.g. "key" for "tag[key]" with
     * "[" and "]"; null when either is missing.
     */
    public static String substringBetween(String text, String open, String close) {
        if (text == null) {
            return null;
        }
        int start = text.indexOf(open);
        if (start == -1) {
            return null;
        }
        start += open.length();
        int end = text.indexOf(close, start);
        if (end == -1) {
            return null;
        }
        return text.substring(start, end);
    }

    /**
     * True when the Google Play services library is in the app.
     */
    public static boolean checkGooglePlayServices(Context context) {
        return existClass(GOOGLE_SERVICES_CLASS);
    }

    /**
     * True when the Huawei Mobile Services library is in the app.
     */
    public static boolean checkHuaweiPlayServices(Context context) {
        return existClass(HUAWEI_SERVICES_CLASS);
    }

    public static String getApplicationLabel(Context context) {
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }

    /**
     * The name of the process this code runs in, or null when it cannot be found.
     */
    public static String getProcessName(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            int pid = Process.myPid();
            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }

    /**
     * The android.resource Uri of the app's raw resource of that name, or null when there is none.
     */
    public static Uri getResourceSound(Context context, String soundName) {
        if (soundName == null || soundName.isEmpty()) {
            return null;
        }
        String packageName = context.getPackageName();
        int resourceId = context.getResources().getIdentifier(soundName, "raw", packageName);
        if (resourceId == 0) {
            return null;
        }
        return Uri.parse("android.resource://" + packageName + "/" + resourceId);
    }

    public static float convertDpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Large and extra-large screens count as tablets.
     */
    public static boolean isTabletDevice(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isFullScreen(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * True for an activity that still can show views: not null, not finishing, not destroyed.
     */
    public static boolean isValidActivityAtRuntime(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }
}
