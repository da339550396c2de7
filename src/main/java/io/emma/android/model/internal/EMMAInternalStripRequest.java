/*
 * Builds a request of type "textbanner" with action "check" for a strip, with device info and the
 * optional label, listener and custom id taken from the in-app request. The "check" action makes
 * the base constructor add the impression-delegate flag.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMAInAppRequest;

public class EMMAInternalStripRequest extends EMMAObservableTransmitObject {

    public EMMAInternalStripRequest(int eid, EMMADevice currentDevice, EMMAInAppRequest request) {
        setEid(eid);
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());
        // The label goes under STRIP_LABEL rather than WEBVIEW_LABEL. Like the two lines below it,
        // it is copied only when the request and that value are non-null, so a null request still
        // builds.
        if (request != null && request.getLabel() != null) setValue(EMMAKeysController.ServerKey.STRIP_LABEL,request.getLabel());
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
        return "textbanner";
    }
}
