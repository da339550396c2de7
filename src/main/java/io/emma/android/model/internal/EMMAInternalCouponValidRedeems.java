/*
 * Builds an immediate "coupon"/"validredeems" request for one coupon, adding the customer id when
 * it is given. The request is dereferenced directly, so it must be non-null. removeOnError reports
 * true.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMAInAppRequest;

public class EMMAInternalCouponValidRedeems extends EMMAObservableTransmitObject {
    public EMMAInternalCouponValidRedeems(int eid, EMMADevice currentDevice, String customerId, EMMAInAppRequest request) {
        setEid(eid);
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());
        if (customerId != null) {
            setValue(EMMAKeysController.ServerKey.CUSTOMER_ID, customerId);
        }
        // Unlike the other values, the coupon id is set without a null check.
        setValue(EMMAKeysController.ServerKey.COUPON_ID, request.getInAppMessageId());
        if (request.getRequestListener() != null) {
            setRequestListener(request.getRequestListener());
        }
        if (request.getCustomId() != null) {
            setCustomId(request.getCustomId());
        }
    }

    @Override
    public String getAction() {
        return "validredeems";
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
