package io.emma.android.utils;

import android.util.Log;

/**
 * Library log. Every line is written through android.util.Log under the tag "EMMA".
 */
public class EMMALog {

    private static final String TAG = "EMMA";

    /**
     * 1 writes the library's messages; 2 also writes the HTTP bodies (see EMMAApiClient).
     */
    private static int level = 1;

    public static int getLevel() {
        return level;
    }

    public static void d(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    public static void v(String message) {
        Log.v(TAG, String.valueOf(message));
    }

    public static void v(String message, Throwable throwable) {
        Log.v(TAG, String.valueOf(message), throwable);
    }

    public static void i(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void w(String message) {
        Log.w(TAG, String.valueOf(message));
    }

    public static void w(String message, Throwable throwable) {
        Log.w(TAG, String.valueOf(message), throwable);
    }

    public static void e(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, String.valueOf(message), throwable);
    }

    /**
     * Writes the throwable's message with its stack trace.
     */
    public static void e(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable.getMessage()), throwable);
    }
}
