/*
 * Chooses a store-specific install referrer client from the referrer type and forwards connection,
 * result-code and referrer-detail calls to it. Only the GOOGLE and HUAWEI types create a client.
 * Any other type, or null, leaves the facade null, and every method then falls back: the
 * connection calls do nothing, the success and disconnected codes are 0 and -1, and
 * getInstallReferrer returns null.
 */
package io.emma.android.model.internal;

import android.content.Context;
import android.os.RemoteException;

import io.emma.android.enums.EMMAReferrerType;
import io.emma.android.interfaces.InstallReferrerClientWrapperFacade;
import io.emma.android.interfaces.InstallReferrerStateListenerWrapper;

import java.io.IOException;

public class InstallReferrerClientWrapper {

    private InstallReferrerClientWrapperFacade clientWrapperFacade;

    public InstallReferrerClientWrapper(Context context, EMMAReferrerType referrerType) {
        if (EMMAReferrerType.GOOGLE == referrerType) {
            clientWrapperFacade = new GoogleInstallReferrerClientWrapper(context);
        } else if (EMMAReferrerType.HUAWEI == referrerType) {
            clientWrapperFacade = new HuaweiInstallReferrerClientWrapper(context);
        }
    }

    private boolean isValid() {
        return clientWrapperFacade != null;
    }

    public void startConnection(final InstallReferrerStateListenerWrapper listenerWrapper) {
        if (isValid()) clientWrapperFacade.startConnection(listenerWrapper);
    }

    public int getSuccessCode() {
        if (isValid())
            return clientWrapperFacade.getSuccessCode();

        // The fallback matches the Huawei wrapper's success code, so comparisons still behave the
        // same when no client exists.
        return 0;
    }

    public int getDisconnectedCode() {
        if (isValid())
            return clientWrapperFacade.getDisconnectedCode();

        return -1;
    }

    public void endConnection() {
        if (isValid()) clientWrapperFacade.endConnection();
    }

    public ReferrerDetailsWrapper getInstallReferrer() throws RemoteException, IOException {
        if (isValid()) return clientWrapperFacade.getInstallReferrer();
        // Null means no client was created for the referrer type, so callers must check for it
        // before reading details.
        return null;
    }
}
