package io.emma.android.model;

import io.emma.android.interfaces.EMMARequestListener;

/**
 * Request for an in-app message of the given campaign type. The label narrows the campaign asked
 * for; the in-app message id is the coupon id for the coupon operations.
 */
public class EMMAInAppRequest {

    private final EMMACampaign.Type type;
    private String label;
    private String inAppMessageId;
    private String customId;
    private EMMARequestListener requestListener;

    public EMMAInAppRequest(EMMACampaign.Type type) {
        this.type = type;
    }

    public EMMACampaign.Type getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getInAppMessageId() {
        return inAppMessageId;
    }

    public void setInAppMessageId(String inAppMessageId) {
        this.inAppMessageId = inAppMessageId;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public EMMARequestListener getRequestListener() {
        return requestListener;
    }

    public void setRequestListener(EMMARequestListener requestListener) {
        this.requestListener = requestListener;
    }
}
