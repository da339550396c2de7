package io.emma.android.enums;

/**
 * Source of the install referrer.
 */
public enum EMMAReferrerType {
    /**
     * Google Play install referrer
     */
    GOOGLE,
    /**
     * Huawei install referrer
     */
    HUAWEI,
    /**
     * No install referrer available
     */
    NONE
}
