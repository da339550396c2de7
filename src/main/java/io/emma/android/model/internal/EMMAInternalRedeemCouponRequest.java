/*
 * Builds an immediate "coupon"/"redeem" request carrying the coupon id from the in-app request and
 * the customer id when it is given. The request is dereferenced directly, so it must be non-null,
 * and the coupon id is set without a null check. Like the cancel request, removeOnError reports
 * false.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMAInAppRequest;

public class EMMAInternalRedeemCouponRequest extends EMMAObservableTransmitObject {
    public EMMAInternalRedeemCouponRequest(int eid, EMMADevice currentDevice, String customerId, EMMAInAppRequest request) {
        setEid(eid);
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());
        setValue(EMMAKeysController.ServerKey.COUPON_ID, request.getInAppMessageId());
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
        return "redeem";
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
