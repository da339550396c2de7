/*
 * Wraps one campaign of a concrete type that is built from a rule response. createFromResponse
 * chooses the campaign class from the response's type string and leaves the parsing to that
 * class's fromRuleResponse.
 */
package io.emma.android.model.internal;

import io.emma.android.model.EMMAAdBallCampaign;
import io.emma.android.model.EMMABannerCampaign;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMAStartViewCampaign;
import io.emma.android.model.EMMAStripCampaign;

public class EMMARule<T extends EMMACampaign> {

    private T campaign;

    public void setCampaign(T campaign) {
        this.campaign = campaign;
    }

    public T getCampaign() {
        return this.campaign;
    }

    /**
     * response must be non-null, and the raw EMMARule it returns must be cast by the caller. A
     * null type gives null, while an unknown type throws UnsupportedOperationException, so each
     * new campaign kind needs its own case here. Example: type "strip" yields a rule holding an
     * EMMAStripCampaign.
     */
    public static EMMARule createFromResponse(EMMARuleResponse response) {
        if (response.type == null) return null;
        switch (response.type) {
            case "banner":
                EMMABannerCampaign campaign = EMMABannerCampaign.fromRuleResponse(response);
                EMMARule<EMMABannerCampaign> campaignRule = new EMMARule<EMMABannerCampaign>();
                campaignRule.setCampaign(campaign);
                return campaignRule;
            case "strip":
                EMMAStripCampaign strip = EMMAStripCampaign.fromRuleResponse(response);
                EMMARule<EMMAStripCampaign> stripRule = new EMMARule<EMMAStripCampaign>();
                stripRule.setCampaign(strip);
                return stripRule;
            case "adball":
                EMMAAdBallCampaign adBall = EMMAAdBallCampaign.fromRuleResponse(response);
                EMMARule<EMMAAdBallCampaign> ruleAdBall = new EMMARule<EMMAAdBallCampaign>();
                ruleAdBall.setCampaign(adBall);
                return ruleAdBall;
            case "startview":
                EMMAStartViewCampaign startview = EMMAStartViewCampaign.fromRuleResponse(response);
                EMMARule<EMMAStartViewCampaign> ruleStartView = new EMMARule<EMMAStartViewCampaign>();
                ruleStartView.setCampaign(startview);
                return ruleStartView;
            default:
                throw new UnsupportedOperationException();
        }
    }
}
