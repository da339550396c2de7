/*
 * Builds a start-view campaign from either of two server response shapes, copying its URL, id,
 * close flag, times and params. Only a close value of exactly 1 makes the campaign closable.
 */
package io.emma.android.model;

import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMARuleResponse;

public class EMMAStartViewCampaign extends EMMACampaign {
    public EMMAStartViewCampaign() {
        super(Type.STARTVIEW);
    }

    public static EMMAStartViewCampaign fromRuleResponse(EMMARuleResponse ruleResponse) {

        EMMAStartViewCampaign campaign = new EMMAStartViewCampaign();

        campaign.setCampaignUrl(ruleResponse.url);
        campaign.setCampaignID(ruleResponse.id);
        // canClose is a boxed number here and is unboxed with intValue.
        campaign.setCanClose(ruleResponse.canClose.intValue() == 1);
        campaign.setTimes(ruleResponse.times);
        campaign.setParams(ruleResponse.params);
        return campaign;
    }

    public static EMMAStartViewCampaign fromResponse(EMMAInAppResponse response) {
        EMMAStartViewCampaign startViewCampaign = new EMMAStartViewCampaign();

        startViewCampaign.setCampaignUrl(response.url);
        // The id arrives as text; Integer.valueOf throws NumberFormatException when it is not a
        // number.
        startViewCampaign.setCampaignID(Integer.valueOf(response.id));
        startViewCampaign.setCanClose(response.canClose == 1);
        startViewCampaign.setTimes(response.times);
        startViewCampaign.setParams(response.params);
        return startViewCampaign;

    }
}
