/*
 * Holds a strip campaign (message, background and text colours, shown time) and builds it from
 * either of two server response shapes. Both factories store the colours in upper case, so
 * "#ff00aa" becomes "#FF00AA". They also copy id, times and params, and the shown time is
 * converted differently on each path.
 */
package io.emma.android.model;

import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMARuleResponse;

public class EMMAStripCampaign extends EMMACampaign {
    private String message;
    private String backgroundColor;
    private String textColor;
    /**
     * Filled by getStripShownTime on the rule path and by the response value times 1000 on the
     * other.
     */
    private long shownTime;

    public EMMAStripCampaign() {
        super(Type.STRIP);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public long getShownTime() {
        return shownTime;
    }

    public void setShownTime(long shownTime) {
        this.shownTime = shownTime;
    }


    /**
     * Takes the shown time from the rule response's own getter rather than scaling a raw field.
     */
    public static EMMAStripCampaign fromRuleResponse(EMMARuleResponse ruleResponse) {
        EMMAStripCampaign stripCampaign = new EMMAStripCampaign();
        stripCampaign.setMessage(ruleResponse.emma_message);
        stripCampaign.setBackgroundColor(ruleResponse.emma_background_color.toUpperCase());
        stripCampaign.setTextColor(ruleResponse.emma_text_color.toUpperCase());
        stripCampaign.setShownTime(ruleResponse.getStripShownTime());
        stripCampaign.setCampaignID(ruleResponse.id);
        stripCampaign.setTimes(ruleResponse.times);
        stripCampaign.setParams(ruleResponse.params);
        return stripCampaign;
    }

    public static EMMAStripCampaign fromResponse(EMMAInAppResponse response) {
        EMMAStripCampaign stripCampaign = new EMMAStripCampaign();
        stripCampaign.setMessage(response.message);
        // The source field name is used exactly as declared in EMMAInAppResponse.
        stripCampaign.setBackgroundColor(response.backgrounColor.toUpperCase());
        stripCampaign.setTextColor(response.textColor.toUpperCase());
        // Multiplies the server value by 1000, so 5 becomes 5000.
        stripCampaign.setShownTime(response.showTime * 1000);
        // The id arrives as text; Integer.valueOf throws NumberFormatException when it is not a
        // number.
        stripCampaign.setCampaignID(Integer.valueOf(response.id));
        stripCampaign.setTimes(response.times);
        stripCampaign.setParams(response.params);

        return stripCampaign;

    }
}
