/*
 * Builds a request of type "webview" with action "check" for a start view, with device info and
 * the optional label, listener and custom id taken from the in-app request. Because the base
 * constructor sees the action "check", the impression-delegate flag is set as well.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMAInAppRequest;

public class EMMAInternalStartViewRequest extends EMMAObservableTransmitObject {

    public EMMAInternalStartViewRequest(int eid, EMMADevice currentDevice, EMMAInAppRequest request) {
        setEid(eid);
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());
        // Each of the three values is copied only when both the request and that value are
        // non-null. A null request therefore yields a bare check that carries only the device data
        // and the user id.
        if (request!= null && request.getLabel() != null) setValue(EMMAKeysController.ServerKey.WEBVIEW_LABEL,request.getLabel());
        if (request != null && request.getRequestListener() != null) setRequestListener(request.getRequestListener());
        if (request != null && request.getCustomId() != null) setCustomId(request.getCustomId());
    }

    @Override
    public boolean isImmediateOperation() {
        return true;
    }

    @Override
    public boolean removeOnError() {
        return true;
    }

    @Override
    public String getAction() {
        return "check";
    }

    @Override
    public String getType() {
        return "webview";
    }
}
