/*
 * Builds an immediate "native_ad"/"check" request from the given id number, device and optional
 * native-ad request, copying its template id, label, batch flag, listener and custom id. Every
 * optional value is guarded by a null check on the request, so a null request leaves just the id,
 * device, type and action. removeOnError reports true.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMANativeAdRequest;

public class EMMAInternalNativeAdRequest extends EMMAObservableTransmitObject {

    public EMMAInternalNativeAdRequest(int eid, EMMADevice currentDevice, EMMANativeAdRequest request) {
        init(eid, currentDevice, request);
    }

    private void init(int eid, EMMADevice currentDevice, EMMANativeAdRequest request) {
        setEid(eid);
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());

        if (request != null && request.getTemplateId() != null) {
            setValue(EMMAKeysController.ServerKey.NATIVEAD_TEMPLATE_ID, request.getTemplateId());
        }
        if (request != null && request.getLabel() != null) {
            setValue(EMMAKeysController.ServerKey.NATIVEAD_LABEL, request.getLabel());
        }
        if (request != null && request.isBatch()) {
            // The batch key is set only when true; a non-batch request leaves it out rather than
            // sending false.
            setValue(EMMAKeysController.ServerKey.NATIVEAD_BATCH, true);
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
        return "native_ad";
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
