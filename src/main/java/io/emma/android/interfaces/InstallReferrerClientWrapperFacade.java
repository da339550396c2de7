/*
 * Wraps an install-referrer client behind methods to start and end a connection with a listener,
 * fetch referrer details, and supply the disconnected and success response codes.
 */
package io.emma.android.interfaces;

import android.os.RemoteException;

import io.emma.android.model.internal.ReferrerDetailsWrapper;

import java.io.IOException;

public interface InstallReferrerClientWrapperFacade {

    void startConnection(InstallReferrerStateListenerWrapper listener);

    void endConnection();

    ReferrerDetailsWrapper getInstallReferrer() throws RemoteException, IOException;

    int getDisconnectedCode();

    int getSuccessCode();
}
