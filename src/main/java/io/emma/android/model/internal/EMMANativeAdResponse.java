package io.emma.android.model.internal;

import java.util.List;

/**
 * Gson target for one native ad. Fields are filled by name.
 */
public class EMMANativeAdResponse {

    private String templateId;
    private String campaignId;
    /**
     * Times the ad may be shown; 0 means no limit.
     */
    private int times;
    /**
     * 1 means closable, as for the other in-app campaigns.
     */
    private int canClose;
    /**
     * 0 opens the call to action in the web view.
     */
    private int showOn;
    private String tag;
    private String cta;
    private List<EMMANativeAdFieldResponse> fields;

    public String getNativeAdTemplateId() {
        return templateId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public int getTimes() {
        return times;
    }

    public Boolean getCanClose() {
        return canClose == 1;
    }

    public int getShowOn() {
        return showOn;
    }

    public String getTag() {
        return tag;
    }

    public String getCta() {
        return cta;
    }

    public List<EMMANativeAdFieldResponse> getFields() {
        return fields;
    }
}
