package io.emma.android.model;

/**
 * Install attribution info of the device. Gson target of the "attributionInfo" data; a status of
 * "campaign" means the install was attributed to a campaign.
 */
public class EMMAInstallAttribution {

    private String status;

    public String getStatus() {
        return status;
    }
}
