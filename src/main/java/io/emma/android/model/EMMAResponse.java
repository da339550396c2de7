package io.emma.android.model;

import com.google.gson.JsonElement;

import io.emma.android.model.internal.EMMADashboardEvent;
import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMANativeAdResponse;
import io.emma.android.model.internal.EMMARuleResponse;

import java.util.List;

/**
 * Gson target for the response of one operation. Only the parts that apply to the operation are
 * present; the others stay null.
 */
public class EMMAResponse {

    /**
     * Status code as text, e.g. "211" when a coupon was redeemed.
     */
    public String status;
    public EMMARuleResponse rule;
    public EMMAInAppResponse inAppResponse;
    public EMMANativeAdResponse nativeAdResponse;
    public List<EMMANativeAdResponse> nativeAdsResponse;
    public Config config;
    public JsonElement data;

    /**
     * Configuration sent back on the start-session event.
     */
    public static class Config {
        /**
         * Every dashboard event, active or not.
         */
        public List<EMMADashboardEvent> events;
    }
}
