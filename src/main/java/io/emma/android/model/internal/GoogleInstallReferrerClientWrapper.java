/*
 * Adapts the Google Play Install Referrer client to the SDK's own facade, so that callers never
 * touch the library's types. startConnection forwards both setup callbacks to the SDK listener.
 * After setup reports the success code, getInstallReferrer wraps the library's details, and
 * endConnection releases the client.
 */
package io.emma.android.model.internal;

import android.content.Context;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;

import io.emma.android.interfaces.InstallReferrerClientWrapperFacade;
import io.emma.android.interfaces.InstallReferrerStateListenerWrapper;

public class GoogleInstallReferrerClientWrapper implements InstallReferrerClientWrapperFacade {

    /**
     * One client per wrapper; it is built from the context in the constructor and reused for every
     * call.
     */
    private InstallReferrerClient referrerClient;

    public GoogleInstallReferrerClientWrapper(Context context) {
        referrerClient = InstallReferrerClient.newBuilder(context).build();
    }

    @Override
    public void startConnection(final InstallReferrerStateListenerWrapper listenerWrapper) {
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int i) {
                // The int is the library's response code; compare it with getSuccessCode or
                // getDisconnectedCode.
                listenerWrapper.onInstallReferrerSetupFinished(i);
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
    public ReferrerDetailsWrapper getInstallReferrer() throws RemoteException {
        // The library call can throw RemoteException, which passes on to the caller without being
        // caught.
        return ReferrerDetailsWrapper.createFromGoogle(referrerClient.getInstallReferrer());
    }

    @Override
    public int getDisconnectedCode() {
        return InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED;
    }

    @Override
    public int getSuccessCode() {
        return InstallReferrerClient.InstallReferrerResponse.OK;
    }
}
