package io.emma.android.interfaces;

import io.emma.android.model.EMMACampaign;

/**
 * Told when an in-app message is shown, hidden or closed.
 */
public interface EMMAInAppMessageInterface {

    void onShown(EMMACampaign campaign);

    void onHide(EMMACampaign campaign);

    void onClose(EMMACampaign campaign);
}
