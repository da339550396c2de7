/*
 * Models an AdBall campaign and keeps a per-campaign display counter in local storage. The two
 * static factories copy fields from a rule response or an in-app response into a new instance.
 * Setting the campaign ID also builds the storage key, so the counter methods read and write the
 * right entry only once an ID has been set. checkTimes reads the counter through getTimesShowed,
 * compares it with the campaign's limit, and can raise it through incTimesShowed, which writes the
 * new total back.
 */
package io.emma.android.model;

import android.content.Context;

import io.emma.android.controllers.EMMADataController;
import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMARuleResponse;
import io.emma.android.utils.EMMALog;

public class EMMAAdBallCampaign extends EMMACampaign {
    private String imageURL;
    private int horizontalLocation, verticalLocation;
    /**
     * Prefix of the storage key; setKeyStored appends the campaign ID to it, so ID 42 gives
     * EMMA_adball_42.
     */
    private String keyStored = "EMMA_adball_";

    public EMMAAdBallCampaign() {
        super(Type.ADBALL);
        super.setCanClose(true);
        // A limit of 0 means no cap in checkTimes, so a new AdBall has no display limit until
        // setTimes changes it.
        super.setTimes(0);
    }

    @Override
    public void setCampaignID(Integer campaignID) {
        // Besides storing the ID, this derives the counter's storage key from it.
        super.setCampaignID(campaignID);
        this.setKeyStored(campaignID);
    }

    public void setImageURL(String URL) {
        this.imageURL = URL;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setKeyStored(Integer adBallID) {
        this.keyStored = this.keyStored + adBallID;
    }

    public Integer getTimesShowed(Context context) {
        // The counter is kept as a string; a missing entry reads as "0".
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
        // Zero times means unlimited. With times 3 and a stored count of 3, this returns false and
        // counts nothing. With times 3, a count of 2 and incShowed true, it stores 3 and returns
        // true.
        if(times != 0 && showed >= times) {
            EMMALog.d("AdBall " + this.getCampaignID() + " reached max times to be shown: " + showed);
            return false;
        }
        if(incShowed) {
            showed = this.incTimesShowed(context);
            EMMALog.d("AdBall " + this.getCampaignID() + " shown " + showed + " times.");
        }
        return true;
    }

    public static EMMAAdBallCampaign fromRuleResponse(EMMARuleResponse response) {

        EMMAAdBallCampaign adBall = new EMMAAdBallCampaign();
        adBall.setCampaignID(response.id);
        adBall.setCampaignUrl(response.url);
        adBall.setImageURL(response.imageUrl);
        // The response flag is numeric: only 1 makes the ball closable.
        adBall.setCanClose(response.canClose == 1);
        adBall.setTimes(response.times);
        adBall.setHorizontalLocation(response.horizontalLocation);
        adBall.setVerticalLocation(response.verticalLocation);
        adBall.setParams(response.params);
        return adBall;
    }

    public int getHorizontalLocation() {
        return horizontalLocation;
    }

    public void setHorizontalLocation(int horizontalLocation) {
        this.horizontalLocation = horizontalLocation;
    }

    public int getVerticalLocation() {
        return verticalLocation;
    }

    public void setVerticalLocation(int verticalLocation) {
        this.verticalLocation = verticalLocation;
    }


    public static EMMAAdBallCampaign fromResponse(EMMAInAppResponse response) {
        EMMAAdBallCampaign adBall = new EMMAAdBallCampaign();
        // The in-app response ID goes through Integer.valueOf before the ID and storage key are
        // set.
        adBall.setCampaignID(Integer.valueOf(response.id));
        adBall.setCanClose(response.canClose == 1);
        adBall.setTimes(response.times);
        adBall.setCampaignUrl(response.url);
        adBall.setImageURL(response.imageUrL);
        adBall.setHorizontalLocation(response.horizontalLocation);
        adBall.setVerticalLocation(response.verticalLocation);
        adBall.setParams(response.params);
        return adBall;
    }

}
