/*
 * Builds an immediate "banner"/"check" request from the given id number, device and optional
 * in-app request, copying its label, listener and custom id. Each optional value is copied only
 * when both the request and that value are non-null, so a null request leaves just the id, device,
 * type and action.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMAInAppRequest;

public class EMMAInternalBannerRequest extends EMMAObservableTransmitObject {
    public EMMAInternalBannerRequest(int eid, EMMADevice currentDevice, EMMAInAppRequest request) {
        setEid(eid);
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());

        // The label goes under the banner-specific server key.
        if (request != null && request.getLabel() != null) {
            setValue(EMMAKeysController.ServerKey.BANNER_LABEL, request.getLabel());
        }
        if (request != null && request.getRequestListener() != null) {
            setRequestListener(request.getRequestListener());
        }
        if (request != null && request.getCustomId() != null) {
            setCustomId(request.getCustomId());
        }
    }

    @Override
    public String getAction() {
        return "check";
    }

    @Override
    public String getType() {
        return "banner";
    }

    @Override
    public boolean isImmediateOperation() {
        return true;
    }

    @Override
    public boolean removeOnError() {
        return true;
    }
}
