package io.emma.android.controllers;

import io.emma.android.messaging.EMMABannerView;
import io.emma.android.model.EMMABannerCampaign;
import io.emma.android.model.EMMABannerParams;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

/**
 * Controller class for custom banners
 */
public class EMMABannerController extends EMMABaseController {

    private EMMABannerView bannerView;
    private EMMABannerParams params;

    /**
     * Instantiates a new Banner controller.
     *
     * @param emmaController the emma controller
     */
    EMMABannerController(EMMAController emmaController) {
        super(emmaController);
    }

    /**
     * Shows the banner in the current activity if the campaign can be shown
     *
     * @param bannerCampaign the banner object
     */
    void showBanner(final EMMABannerCampaign bannerCampaign) {
        if (bannerCampaign.checkTimes(getEMMAController().getApplicationContext(), true)){
            // The old banner is closed only after the campaign passes its checks, and it is closed
            // even if the new banner then cannot be shown.
            if (bannerView != null) {
                bannerView.closeBanner();
                bannerView = null;
            }

            if (!EMMAUtils.isValidActivityAtRuntime(getEMMAController().getCurrentActivity())){
                EMMALog.d("The banner will not be shown in a null context or in activity finished or destroyed");
                return;
            }

            // params is null-checked first because the validity check dereferences it; otherwise
            // default parameters are used.
            EMMABannerParams paramsToBanner = (params == null || !validParametersForCurrentActivity()) ? new EMMABannerParams.Builder().build() : params;

            bannerView = new EMMABannerView(getEMMAController().getCurrentActivity(), getEMMAController(), bannerCampaign, paramsToBanner);
            bannerView.show();

        }
    }

    /**
     * Function to indicate to Banner the aspects in which the banner should be shown
     *
     * @param params object that describes behaviour of the banner
     */
    public void setBannerParams(EMMABannerParams params) {
        this.params = params;
    }


    /**
     * Process server banner response.
     *
     * @param bannerCampaign the banner object
     */
    void treatBannerResponse(final EMMABannerCampaign bannerCampaign) {
        // Check if url is whitelisted
        if (!EMMASecurityController.getInstance().urlInWhitelist(bannerCampaign.getCampaignUrl())) {
            EMMALog.d("URL of banner is not whitelisted: " + bannerCampaign.getCampaignUrl());
            return;
        }

        // Check if image url is whitelisted
        if (bannerCampaign.getImageURL() != null
                && !EMMASecurityController.getInstance().urlInWhitelist(bannerCampaign.getImageURL())) {
            EMMALog.d("URL of image banner for smartphone is not whitelisted: " + bannerCampaign.getImageURL());
            return;
        }

        getEMMAController().showCampaign(bannerCampaign);
    }

    private boolean validParametersForCurrentActivity(){
        // An empty limitedTo list allows every activity; otherwise the current activity's class
        // must be listed.
        return (!params.getLimitedTo().isEmpty() && params.getLimitedTo().contains(getEMMAController().getCurrentActivity().getClass())) || params.getLimitedTo().isEmpty();
    }

}
