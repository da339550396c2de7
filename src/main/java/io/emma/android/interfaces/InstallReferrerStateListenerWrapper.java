package io.emma.android.interfaces;

/**
 * Listener of an install referrer client, whichever store provides it.
 */
public interface InstallReferrerStateListenerWrapper {

    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
