/*
 * Models a banner campaign: image, display duration, placement flags and a display counter kept in
 * local storage under a key built from the campaign ID. The factories copy a rule response or an
 * in-app response into a new instance, and setting the ID also fixes the storage key the counter
 * methods use. checkTimes compares the stored count with the limit from setTimes and can raise it
 * through incTimesShowed. showOn and position are stored as integers and read back as booleans by
 * a threshold test.
 */
package io.emma.android.model;

import android.content.Context;

import io.emma.android.controllers.EMMADataController;
import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMARuleResponse;
import io.emma.android.utils.EMMALog;

public class EMMABannerCampaign extends EMMACampaign {
    private String imageURL, keyStored = "EMMA_banner_";
    /**
     * Defaults: showOn 0 makes showOnWebview true, position 1 makes showOnTop false, and
     * bannerTime starts at 0.
     */
    private Integer bannerTime = 0, showOn = 0, position = 1;

    public EMMABannerCampaign() {
        super(Type.BANNER);
    }

    @Override
    public void setCampaignID(Integer campaignID) {
        super.setCampaignID(campaignID);
        this.setKeyStored(campaignID);
    }

    public void setImageURL(String URL) {
        this.imageURL = URL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setBannerTime(Integer time) {
        this.bannerTime = time;
    }

    public Integer getBannerTime() {
        return bannerTime;
    }

    public void setShowOn(Integer showOn) {
        this.showOn = showOn;
    }

    public Boolean showOnWebview() {
        // Any value at or below zero, such as 0 or -1, selects the web view; 1 or above does not.
        return showOn <= 0;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public Integer getPosition() {
        return position;
    }

    public Boolean showOnTop() {
        // Top only for 0 or below, so the default of 1 yields false.
        return position <= 0;
    }

    public void setKeyStored(Integer bannerID) {
        // Appends to the current key: ID 7 turns EMMA_banner_ into EMMA_banner_7.
        this.keyStored = this.keyStored + bannerID;
    }

    public Integer getTimesShowed(Context context) {
        return Integer.parseInt(new EMMADataController(context).getStringValueFromKey(this.keyStored, "0"));
    }

    public void setTimesShowed(Context context, Integer showed) {
        new EMMADataController(context).commitValueToKey(this.keyStored, showed.toString());
    }

    public Integer incTimesShowed(Context context) {
        Integer showed = this.getTimesShowed(context) + 1;
        this.setTimesShowed(context, showed);
        return showed;
    }

    public boolean checkTimes(Context context, boolean incShowed) {
        Integer times = this.getTimes();
        Integer showed = this.getTimesShowed(context);
        // A limit of 0 disables the cap. With a limit of 2 and a stored count of 2, the banner is
        // refused and the count stays at 2.
        if(times != 0 && showed >= times) {
            EMMALog.d("Banner " + this.getCampaignID() + " reached max times to be shown: " + showed);
            return false;
        }
        if(incShowed) {
            showed = this.incTimesShowed(context);
            EMMALog.d("Banner " + this.getCampaignID() + " shown " + showed + " times.");
        }
        return true;
    }

    public static EMMABannerCampaign fromRuleResponse(EMMARuleResponse response) {

        EMMABannerCampaign banner = new EMMABannerCampaign();
        banner.setCampaignID(response.id);
        banner.setCampaignUrl(response.url);
        banner.setCanClose(response.canClose == 1);
        // The display limit comes from the banner-specific maximum field of the rule response.
        banner.setTimes(response.emma_banner_max);
        banner.setImageURL(response.emma_url_banner_sp);
        banner.setBannerTime(response.emma_banner_time);
        banner.setShowOn(response.emma_show_on);
        banner.setPosition(response.emma_position);
        banner.setParams(response.params);
        return banner;
    }

    /**
     * No close flag is copied here, so getCanClose falls back to false for banners built this way.
     */
    public static EMMABannerCampaign fromResponse(EMMAInAppResponse response) {
        EMMABannerCampaign banner = new EMMABannerCampaign();
        banner.setCampaignID(Integer.valueOf(response.id));
        banner.setCampaignUrl(response.url);
        banner.setImageURL(response.bannerUrl);
        banner.setBannerTime(response.bannerTime);
        banner.setPosition(response.position);
        banner.setShowOn(response.showOn);
        banner.setTimes(response.bannerMax);
        banner.setParams(response.params);
        return banner;
    }

}
