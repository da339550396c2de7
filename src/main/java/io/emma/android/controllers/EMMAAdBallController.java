/*
 * Shows ad ball campaigns over the current activity and keeps at most one ad ball view open.
 * treatAdBallResponse requires both the campaign URL and the image URL to pass the security
 * whitelist and the campaign's checkTimes to pass. It then passes the campaign to
 * EMMAController.showCampaign. show closes any previous view before it creates a new one.
 */
package io.emma.android.controllers;

import io.emma.android.messaging.EMMAAdBallView;
import io.emma.android.model.EMMAAdBallCampaign;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

public class EMMAAdBallController extends EMMABaseController {

    /**
     * Horizontal positions (left 0, right 1) and vertical positions (top 0, center 1, bottom 2)
     * share numeric values, so a value only has meaning together with its axis.
     */
    public static final int SCREEN_LOCATION_RIGHT = 1;
    public static final int SCREEN_LOCATION_LEFT = 0;
    public static final int SCREEN_LOCATION_BOTTOM = 2;
    public static final int SCREEN_LOCATION_TOP = 0;
    public static final int SCREEN_LOCATION_CENTER = 1;

    private EMMAAdBallView adBall;

    EMMAAdBallController(EMMAController emmaController) {
        super(emmaController);
    }

    public void show(final EMMAAdBallCampaign cmpObject) {
        // Closing first means that, even when the activity check fails, no old ad ball is left
        // showing.
        closeAdBall();

        if (!EMMAUtils.isValidActivityAtRuntime(getEMMAController().getCurrentActivity())){
            EMMALog.d("The adball will not be shown in a null context or in activity finished or destroyed");
            return;
        }

        // The view is bound to whichever activity is current at this moment.
        adBall = new EMMAAdBallView(getEMMAController(), getEMMAController().getCurrentActivity(), cmpObject);
        adBall.show();
    }

    /**
     * Clearing the reference makes repeated calls do nothing.
     */
    void closeAdBall() {
        if (adBall != null) {
            adBall.close();
            adBall = null;
        }
    }

    void treatAdBallResponse(EMMAAdBallCampaign adBallObject) {
        // Check if url is whitelisted
        if (!EMMASecurityController.getInstance().urlInWhitelist(adBallObject.getCampaignUrl())) {
            EMMALog.d("URL of adBall is not whitelisted: " + adBallObject.getCampaignUrl());
            return;
        }

        // Check if image url is whitelisted
        if (!EMMASecurityController.getInstance().urlInWhitelist(adBallObject.getImageURL())) {
            EMMALog.d("URL of adBall image is not whitelisted: " + adBallObject.getImageURL());
            return;
        }

        // The campaign goes on to showCampaign only when checkTimes returns true for the
        // application context.
        if (adBallObject.checkTimes(getEMMAController().getApplicationContext(), true)){
            getEMMAController().showCampaign(adBallObject);
        }
    }
}
