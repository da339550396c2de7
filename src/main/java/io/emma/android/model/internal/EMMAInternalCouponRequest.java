/*
 * Builds an immediate "coupon"/"check" request from the given id number, device, optional customer
 * id and optional in-app request. Each optional value is copied only when it is non-null, and for
 * the request's values also only when the request itself is non-null, so a null request still
 * yields a valid coupon check. removeOnError reports true.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMAInAppRequest;

public class EMMAInternalCouponRequest extends EMMAObservableTransmitObject {
    public EMMAInternalCouponRequest(int eid, EMMADevice currentDevice, String customerId, EMMAInAppRequest request) {
        setEid(eid);
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());
        // The in-app message id, when present, is sent under the coupon id key.
        if (request != null && request.getInAppMessageId() != null) {
            setValue(EMMAKeysController.ServerKey.COUPON_ID, request.getInAppMessageId());
        }
        if (customerId != null) {
            setValue(EMMAKeysController.ServerKey.CUSTOMER_ID, customerId);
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
        return "coupon";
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
