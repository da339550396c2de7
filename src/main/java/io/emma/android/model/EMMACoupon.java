package io.emma.android.model;

/**
 * A coupon of the coupons list handed to the host. Gson target.
 */
public class EMMACoupon {

    /**
     * The id to pass as in-app message id to redeem or cancel this coupon.
     */
    public int id;
    public String code;
}
