/*
 * Adapts the Huawei install referrer client to the common client facade, so callers can connect,
 * read referrer details and disconnect without using the Huawei API directly. The constructor
 * builds the client once. startConnection relays both listener callbacks unchanged to the facade's
 * listener wrapper. getInstallReferrer converts the Huawei details into a ReferrerDetailsWrapper.
 * The success and disconnected codes are fixed numbers that callers can compare with the response
 * code passed to the setup callback.
 */
package io.emma.android.model.internal;

import android.content.Context;
import android.os.RemoteException;

import com.huawei.hms.ads.installreferrer.api.InstallReferrerClient;
import com.huawei.hms.ads.installreferrer.api.InstallReferrerStateListener;

import io.emma.android.interfaces.InstallReferrerClientWrapperFacade;
import io.emma.android.interfaces.InstallReferrerStateListenerWrapper;

import java.io.IOException;

public class HuaweiInstallReferrerClientWrapper implements InstallReferrerClientWrapperFacade {

    private InstallReferrerClient referrerClient;

    public HuaweiInstallReferrerClientWrapper(Context context) {
        this.referrerClient = InstallReferrerClient.newBuilder(context).build();
    }

    @Override
    public void startConnection(final InstallReferrerStateListenerWrapper listenerWrapper) {
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                listenerWrapper.onInstallReferrerSetupFinished(responseCode);
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                listenerWrapper.onInstallReferrerServiceDisconnected();
            }
        });
    }

    @Override
    public void endConnection() {
        referrerClient.endConnection();
    }

    @Override
    public ReferrerDetailsWrapper getInstallReferrer() throws RemoteException, IOException {
        return ReferrerDetailsWrapper.createFromHuawei(referrerClient.getInstallReferrer());
    }

    @Override
    public int getDisconnectedCode() {
        // Constant, not read from the Huawei client.
        return -1;
    }

    @Override
    public int getSuccessCode() {
        // Constant, not read from the Huawei client; the setup callback's response code is
        // compared against it.
        return 0;
    }
}
