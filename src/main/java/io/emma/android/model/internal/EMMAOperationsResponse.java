package io.emma.android.model.internal;

import java.util.List;

/**
 * Gson target for the answer to a batch of operations: an overall status code and one status per
 * operation sent.
 */
public class EMMAOperationsResponse {

    /**
     * HTTP-like code; 500 and above fails the whole batch.
     */
    public int status;
    public List<EMMAOperationStatusResponse> operations;
}
