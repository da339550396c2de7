/*
 * Carries a push campaign's id, message and tag, with its type fixed to PUSH.
 */
package io.emma.android.model;

/**
 * Campaign of an opened push notification, handed to the host.
 */
public class EMMAPushCampaign extends EMMACampaign {

    private String message;
    private String tag;

    public EMMAPushCampaign(int campaignId) {
        super(Type.PUSH);
        // The id goes to the base class; message and tag stay null until set.
        setCampaignID(campaignId);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
