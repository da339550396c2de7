/*
 * Request for native ads that fixes the campaign type to NATIVEAD and adds a template ID and a
 * batch flag.
 */
package io.emma.android.model;

public class EMMANativeAdRequest extends EMMAInAppRequest {
    private String templateId;
    private boolean batch;

    public EMMANativeAdRequest() {
        super(EMMACampaign.Type.NATIVEAD);
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public boolean isBatch() {
        return batch;
    }

    public void setBatch(boolean batch) {
        this.batch = batch;
    }
}
