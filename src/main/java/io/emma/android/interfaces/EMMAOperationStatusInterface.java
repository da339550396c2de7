package io.emma.android.interfaces;

import io.emma.android.model.internal.EMMAOperation;
import io.emma.android.model.internal.EMMAOperationsResponse;

/**
 * Result of sending a batch of operations to the server.
 */
public interface EMMAOperationStatusInterface {

    void onObjectsSent(EMMAOperation operation, EMMAOperationsResponse response);

    /**
     * @param throwable the failure, or null when the server answered with an error.
     */
    void onObjectsFailed(EMMAOperation operation, Throwable throwable);
}
