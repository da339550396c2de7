/*
 * Shows strip campaigns on the current activity and holds the one strip view on screen. Any strip
 * already showing is closed before the activity check, so a new request removes the old strip even
 * when the new one cannot be shown.
 */
package io.emma.android.controllers;

import io.emma.android.messaging.EMMAStripView;
import io.emma.android.model.EMMAStripCampaign;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

public class EMMAStripController extends EMMABaseController {

    private EMMAStripView stripView;

    EMMAStripController(EMMAController emmaController) {
        super(emmaController);
    }

    /*STRIP*/
    public void treatStripResponse(EMMAStripCampaign strip) {
        // The strip is routed through the main controller's showCampaign rather than displayed
        // directly.
        getEMMAController().showCampaign(strip);
    }

    public void showStrip(final EMMAStripCampaign strip) {

        if (stripView != null) {
            stripView.closeStrip();
            stripView = null;
        }

        // Covers a null activity and one that is finishing or destroyed; the strip is dropped, not
        // retried.
        if (!EMMAUtils.isValidActivityAtRuntime(getEMMAController().getCurrentActivity())) {
            EMMALog.d("The strip will not be shown in a null context or in activity finished or destroyed");
            return;
        }

        stripView = new EMMAStripView(getEMMAController(), getEMMAController().getCurrentActivity(), strip);
        stripView.show();

    }

}
