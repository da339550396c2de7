/*
 * Builds an immediate "coupon"/"cancel" request that carries the coupon id from the in-app request
 * and the customer id when it is given. The request is dereferenced without a null check, so it
 * must be non-null. Unlike the coupon check request, removeOnError reports false.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMAInAppRequest;

public class EMMAInternalCancelCouponRequest extends EMMAObservableTransmitObject {
    public EMMAInternalCancelCouponRequest(int eid, EMMADevice currentDevice, String customerId, EMMAInAppRequest request) {
        setEid(eid);
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());
        // The in-app message id is sent as the coupon id.
        if (request.getInAppMessageId() != null) {
            setValue(EMMAKeysController.ServerKey.COUPON_ID, request.getInAppMessageId());
        }
        if (customerId != null) {
            setValue(EMMAKeysController.ServerKey.CUSTOMER_ID, customerId);
        }
        if (request.getRequestListener() != null) {
            setRequestListener(request.getRequestListener());
        }
        if (request.getCustomId() != null) {
            setCustomId(request.getCustomId());
        }
    }

    @Override
    public String getAction() {
        return "cancel";
    }

    @Override
    public String getType() {
        return "coupon";
    }

    @Override
    public boolean isImmediateOperation() {
        return true;
    }

    @Override
    public boolean removeOnError() {
        return false;
    }
}
