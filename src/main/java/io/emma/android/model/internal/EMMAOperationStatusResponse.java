package io.emma.android.model.internal;

import io.emma.android.model.EMMAResponse;

/**
 * Gson target for the answer to one operation, matched to the request by its id.
 */
public class EMMAOperationStatusResponse {

    public String id;
    public String type;
    public String action;
    /**
     * HTTP-like code of this operation; 0 when the answer has none.
     */
    public int status;
    public EMMAResponse response;

    /**
     * A 2xx status: the server took the operation.
     */
    public boolean isTransmittedOk() {
        return status >= 200 && status < 300;
    }

    /**
     * A 5xx status or above: the server failed on the operation.
     */
    public boolean isServerError() {
        return status >= 500;
    }
}
