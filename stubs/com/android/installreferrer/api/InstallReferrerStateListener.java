// Stand-in for Google Play's install-referrer library, which is not served to this build: the
// listener of InstallReferrerClient.startConnection.
package com.android.installreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
