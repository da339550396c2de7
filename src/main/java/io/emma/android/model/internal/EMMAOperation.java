/*
 * Holds a list of transmit requests and looks one up by its generated id.
 */
package io.emma.android.model.internal;

import java.util.List;

public class EMMAOperation {

    public List<EMMATransmitObject> operations;

    public void setOperations(List<EMMATransmitObject> requests) {
        this.operations = requests;
    }

    /**
     * Scans the list and returns the first request whose id equals the argument. It returns null
     * when the list is unset or nothing matches.
     */
    public EMMATransmitObject getResquestById(String id) {
        if (operations == null) return null;
        for (EMMATransmitObject request : operations) {
            if (request.getId().equals(id)) return request;
        }

        return null;
    }

}
