/*
 * One callback per coupon operation result.
 */
package io.emma.android.interfaces;

import io.emma.android.model.EMMACoupon;

import java.util.List;

/**
 * Results of the coupon requests.
 */
public interface EMMACouponsInterface {

    /**
     * Each coupon's id serves as the in-app message id to redeem or cancel it.
     */
    void onCouponsReceived(List<EMMACoupon> coupons);

    void onCouponRedemption(boolean success);

    void onCouponCancelled(boolean success);

    void onCouponValidRedeemsReceived(int numRedeems);
}
