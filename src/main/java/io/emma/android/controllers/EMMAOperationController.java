/*
 * Sends EMMA operations to the API through one EMMAApiClient. The client is built from the
 * configured API URL, user and key, and each result is reported to the status interface the caller
 * passes in.
 */
package io.emma.android.controllers;

import io.emma.android.interfaces.EMMAOperationStatusInterface;
import io.emma.android.model.internal.EMMAOperation;
import io.emma.android.net.EMMAApiClient;

public class EMMAOperationController extends EMMABaseController {

    private final EMMAApiClient apiClient;

    public EMMAOperationController(EMMAController controller) {
        super(controller);
        apiClient = new EMMAApiClient(controller.getApplicationContext(),
                EMMAConfig.getInstance(controller.getApplicationContext()).getAPIUrl(),
                EMMAConfig.getInstance(controller.getApplicationContext()).getApiUser(),
                EMMAConfig.getInstance(controller.getApplicationContext()).getApiKey());
    }

    /**
     * synchronized lets only one thread at a time hand an operation to the shared client through
     * this controller.
     */
    public synchronized void execute(EMMAOperation emmaOperation, EMMAOperationStatusInterface emmaOperationStatusInterface) {
        apiClient.sendOperation(emmaOperation, emmaOperationStatusInterface);
    }
}
