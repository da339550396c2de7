package io.emma.android.utils;

import java.util.Locale;

public class EMMAUrlUtils {

    /**
     * True for an http or https URL (scheme case-insensitive); false for null, deep links with
     * other schemes and plain text.
     */
    public static boolean isWebAddress(String url) {
        if (url == null) {
            return false;
        }
        String lowerUrl = url.trim().toLowerCase(Locale.US);
        return lowerUrl.startsWith("http://") || lowerUrl.startsWith("https://");
    }
}
