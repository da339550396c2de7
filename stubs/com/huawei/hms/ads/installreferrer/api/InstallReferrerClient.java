// Stand-in for Huawei's install-referrer library (HMS Ads), which is not served to this build. There
// is no AppGallery to ask: the host or a test hands the referrer over with setReferrer, and
// startConnection answers OK when one was handed over, else FEATURE_NOT_SUPPORTED.
package com.huawei.hms.ads.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

import java.io.IOException;

public class InstallReferrerClient {

    private static String referrer;
    private static long clickSeconds;
    private static long installBeginSeconds;

    private InstallReferrerClient() {
    }

    /**
     * Hands over the referrer that the clients give from now on; a null referrer takes it back.
     */
    public static synchronized void setReferrer(String referrer, long clickSeconds, long installBeginSeconds) {
        InstallReferrerClient.referrer = referrer;
        InstallReferrerClient.clickSeconds = clickSeconds;
        InstallReferrerClient.installBeginSeconds = installBeginSeconds;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        boolean handed;
        synchronized (InstallReferrerClient.class) {
            handed = referrer != null;
        }
        listener.onInstallReferrerSetupFinished(handed ? InstallReferrerResponse.OK : InstallReferrerResponse.FEATURE_NOT_SUPPORTED);
    }

    public void endConnection() {
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException, IOException {
        synchronized (InstallReferrerClient.class) {
            return new ReferrerDetails(referrer, clickSeconds, installBeginSeconds);
        }
    }

    public static final class Builder {
        private Builder() {
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static final class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int FEATURE_NOT_SUPPORTED = 2;

        private InstallReferrerResponse() {
        }
    }
}
