/*
 * Keeps a list of registered coupon callbacks and forwards each coupon server response to every
 * one of them, turning the response code into a success flag where the call needs one. Null
 * entries in the list are skipped, and a callback added twice is notified twice, because
 * addCouponsCallback does no duplicate check.
 */
package io.emma.android.controllers;

import io.emma.android.interfaces.EMMACouponsInterface;
import io.emma.android.model.internal.EMMAInAppResponse;

import java.util.ArrayList;
import java.util.List;

public class EMMACouponsController extends EMMABaseController {

    /**
     * Grows only through addCouponsCallback and nothing here removes entries.
     */
    private List<EMMACouponsInterface> couponsInterfaces = new ArrayList<>();

    public EMMACouponsController(EMMAController emmaController) {
        super(emmaController);
    }

    public void addCouponsCallback(EMMACouponsInterface delegate) {
        couponsInterfaces.add(delegate);
    }

    public void treatCouponsResponse(final EMMAInAppResponse inAppResponse) {
        for (EMMACouponsInterface emmaCouponsInterface : couponsInterfaces) {
            if (emmaCouponsInterface != null) {
                emmaCouponsInterface.onCouponsReceived(inAppResponse.coupons);
            }
        }
    }

    public void treatRedeemResponse(final EMMAInAppResponse inAppResponse, final String code) {
        for (EMMACouponsInterface emmaCouponsInterface : couponsInterfaces) {
            if (emmaCouponsInterface != null) {
                // Only the exact string "211" counts as a successful redemption, so a code of
                // "200" reports false.
                if (code.equals("211")) {
                    emmaCouponsInterface.onCouponRedemption(true);
                } else {
                    emmaCouponsInterface.onCouponRedemption(false);
                }
            }
        }
    }

    /**
     * Parses the code as an integer, so a non-numeric code throws NumberFormatException once at
     * least one callback is registered.
     */
    public void treatCancelCouponResponse(final EMMAInAppResponse inAppResponse, final String code) {
        for (EMMACouponsInterface emmaCouponsInterface : couponsInterfaces) {
            if (emmaCouponsInterface != null) {
                // Any code from 200 to 299 is success, so "204" reports true and "404" reports
                // false.
                if (Integer.valueOf(code) >= 200 && Integer.valueOf(code) < 300) {
                    emmaCouponsInterface.onCouponCancelled(true);
                } else {
                    emmaCouponsInterface.onCouponCancelled(false);
                }
            }
        }
    }

    /**
     * The code is not consulted here, and only the valid redeems from the response are forwarded.
     */
    public void treatValidRedeemsResponse(final EMMAInAppResponse inAppResponse, final String code) {
        for (EMMACouponsInterface emmaCouponsInterface : couponsInterfaces) {
            if (emmaCouponsInterface != null) {
                emmaCouponsInterface.onCouponValidRedeemsReceived(inAppResponse.validRedeems);
            }
        }
    }

}
