/*
 * Base model shared by every campaign kind, holding the URL, close flag, numeric ID, kind, display
 * limit and a string parameter map. Subclasses pass their Type to the constructor and reuse these
 * accessors.
 */
package io.emma.android.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EMMACampaign implements Serializable {

    public enum Type {STARTVIEW, BANNER, ADBALL, STRIP, PUSH, COUPON, REDEEM_COUPON, CANCEL_COUPON, COUPON_VALID_REDEEMS, PROMOTAB, NATIVEAD}

    private String campaignUrl;
    private Boolean canClose;
    private Integer campaignID;
    private Type type;
    private Integer times;
    private Map<String, String> params = new HashMap<>();

    public EMMACampaign(Type type) {
        this.type = type;
    }

    public String getCampaignUrl() {
        return campaignUrl;
    }

    public void setCampaignUrl(String campaignUrl) {
        this.campaignUrl = campaignUrl;
    }

    public Boolean getCanClose() {
        // An unset flag reads as false rather than null.
        return canClose == null ? false : canClose;
    }

    public void setCanClose(Boolean canClose) {
        this.canClose = canClose;
    }

    public Integer getCampaignID() {
        return campaignID;
    }

    public void setCampaignID(Integer campaignID) {
        this.campaignID = campaignID;
    }

    public Integer getTimes() {
        // Null until setTimes runs.
        return times;
    }

    public void setTimes(Integer times) {
        this.times = times;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setParams(Map<String, String> params) {
        // Merges into the existing map instead of replacing it, so keys from earlier calls stay
        // unless they are overwritten; a null argument changes nothing.
        if (params != null) {
            this.params.putAll(params);
        }
    }

    public Map<String, String> getParams() {
        if (this.params == null) {
            this.params = new HashMap<String, String>();
        }
        return this.params;
    }
}
