package io.emma.android.net;

import java.io.Serializable;
import java.util.Map;

/**
 * What a legacy web service call sends and how it went. Kept with the pending requests, so it is
 * Serializable.
 */
public class EMMARequestDetails implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Form parameters; "operation" is appended to the URL instead of being sent.
     */
    public Map<String, String> parameters;
    /**
     * 0 for a JSON response, 1 for a bare status code.
     */
    public int responseType;
    /**
     * Id of the web service called.
     */
    public int idws;
    /**
     * Times the request has been repeated after failing.
     */
    public int numError;
    /**
     * The last error: an HTTP-like status code, 1 for an invalid JSON response, 2 for a network
     * failure, 0 for none.
     */
    public int errorType;
    /**
     * The last response body.
     */
    public String response;
    public boolean needToRepeat;

    private final int idRequest;

    public EMMARequestDetails(Map<String, String> parameters, int responseType, int idws, int idRequest) {
        this.parameters = parameters;
        this.responseType = responseType;
        this.idws = idws;
        this.idRequest = idRequest;
    }
}
