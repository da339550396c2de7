package io.emma.android.interfaces;

import io.emma.android.model.EMMAPushCampaign;

/**
 * Implemented by the host to hear of an opened push.
 */
public interface EMMANotificationInterface {

    void onPushOpen(EMMAPushCampaign pushCampaign);
}
