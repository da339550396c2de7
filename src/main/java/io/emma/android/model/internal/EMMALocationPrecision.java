package io.emma.android.model.internal;

/**
 * Provider used to track the location: none, GPS or network.
 */
public enum EMMALocationPrecision {
    NONE, GPS, NETWORK
}
