/*
 * Gives the other controllers one facade over persistent storage, made of two stores. Most keyed
 * values, serialised objects, push data, session statistics and attribution campaigns go through
 * dataStoreController, while the install date and the flag that install attribution was sent go
 * through noBackupDataStoreController. Attribution campaigns are kept as one serialised HashMap
 * keyed by hash source, and it is loaded, changed and saved back whole. A few methods also read
 * the app package info, the config singleton or the current activity through the EMMAController
 * hub.
 */
package io.emma.android.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.emma.android.data.EMMADataStoreController;
import io.emma.android.data.EMMANoBackupDataStoreController;
import io.emma.android.interfaces.EMMAUserInfoInterface;
import io.emma.android.model.AttributionCampaign;
import io.emma.android.model.EMMAInstallAttribution;
import io.emma.android.model.EMMAPushOptions;
import io.emma.android.model.internal.EMMANotification;
import io.emma.android.model.internal.EMMASoftwareInfo;
import io.emma.android.utils.EMMALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class EMMADataController extends EMMABaseController {

    /**
     * Name of the file that holds a single attribution campaign, which is separate from the keyed
     * map in ATTRIBUTION_CAMPAIGNS_FILE.
     */
    private String ATTRIBUTION_FILE = "attributionCampaign";
    private String ATTRIBUTION_CAMPAIGNS_FILE = "attribution_campaigns_file";

    private String INSTALL_REFERRER_DATE = "install_referrer_date";

    private EMMADataStoreController dataStoreController;
    private EMMANoBackupDataStoreController noBackupDataStoreController;

    /**
     * Builds both stores from a bare Context and passes no EMMAController to the base class,
     * unlike the other constructor.
     */
    public EMMADataController(Context context) {
        dataStoreController = new EMMADataStoreController(context);
        noBackupDataStoreController = new EMMANoBackupDataStoreController(context);
    }

    public EMMADataController(EMMAController emmaController) {
        super(emmaController);
        dataStoreController = new EMMADataStoreController(emmaController.getApplicationContext());
        noBackupDataStoreController = new EMMANoBackupDataStoreController(emmaController.getApplicationContext());
    }

    public void saveInternalData(JSONObject userInfo) {
        dataStoreController.saveInternalData(userInfo);
    }

    public String getInternalUserInfo() {
        return dataStoreController.getInternalUserInfo();
    }

    public void saveInternalID(int internalID) {
        dataStoreController.saveInternalID(internalID);
    }

    public int getInternalID() {
        return dataStoreController.getInternalID();
    }

    public boolean loadInternalID() {
        return dataStoreController.loadInternalID();
    }

    public void saveLastPushId(String pushId) {
        dataStoreController.applyStringValueToKey("kEMMALastPushId", pushId);
    }

    public String getLastPushId() {
        return dataStoreController.getStringValueFromKey("kEMMALastPushId");
    }

    public String getUDID() {
        // Returns an empty string rather than null when nothing is stored.
        return dataStoreController.getStringValueFromKey("eMMa_GoogleAID", "");
    }

    public String getUdidType() {
        return dataStoreController.getStringValueFromKey("EMMAUdidType", "");
    }

    /**
     * Returns nothing and instead pushes the stored internal id to the current activity if it
     * implements EMMAUserInfoInterface. Otherwise it only logs.
     */
    public void getUserID() {
        if (getEMMAController().getCurrentActivity() instanceof EMMAUserInfoInterface) {
            ((EMMAUserInfoInterface) getEMMAController().getCurrentActivity()).OnGetUserID(dataStoreController.getInternalID());
        } else {
            EMMALog.d("getUserId: Activity doesn't type EMMAUserInfoInterface");
        }
    }

    /**
     * Index 0 holds the mail and index 1 the user id, and each is "Undefined" when not stored.
     */
    public String[] getUserMailAndID() {
        String[] userProperties = new String[2];

        userProperties[0] = dataStoreController.getStringValueFromKey("eMMa_User_Mail", "Undefined");
        userProperties[1] = dataStoreController.getStringValueFromKey("eMMa_UserID", "Undefined");

        return userProperties;
    }

    public Long getLastTimeError() {
        // Defaults to 0 when no error time has been stored.
        return dataStoreController.getLongValueFromKey("eMMa_LastTime_Key", 0L);
    }

    public ArrayList<String> getUserPushId() {
        return dataStoreController.getUserPushId();
    }

    /*
     * Default values
     */
    public String getStringValueFromKey(String key) {
        // The one-argument getters pass null as the default value.
        return getStringValueFromKey(key, null);
    }

    public boolean getBooleanValueFromKey(String key) {
        return getBooleanValueFromKey(key, null);
    }

    /*
     * Custom default values
     */
    public String getStringValueFromKey(String key, String defaultValue) {
        return dataStoreController.getStringValueFromKey(key, defaultValue);
    }

    public int getIntValueFromKey(String key, Integer defaultValue) {
        return dataStoreController.getIntValueFromKey(key, defaultValue);
    }

    public boolean getBooleanValueFromKey(String key, Boolean defaultValue) {
        return dataStoreController.getBooleanValueFromKey(key, defaultValue);
    }


    public boolean existKey(String key) {
        return dataStoreController.existKey(key);
    }

    public Long getLongValueFromKey(String key, Long defaultValue) {
        return dataStoreController.getLongValueFromKey(key, defaultValue);
    }

    public void commitValueToKey(String key, String value) {
        dataStoreController.commitValueToKey(key, value);
    }

    public void applyStringValueToKey(String key, String value) {
        dataStoreController.applyStringValueToKey(key, value);
    }

    public void applyIntValueToKey(String key, int value) {
        dataStoreController.applyIntValueToKey(key, value);
    }

    public void applyLongValueToKey(String key, Long value) {
        dataStoreController.applyLongValueToKey(key, value);
    }

    public Object loadObject(String filename) {
        return dataStoreController.loadObject(filename);
    }

    public void saveObject(String filename, Object obj) {
        dataStoreController.saveObject(filename, obj);
    }

    public void saveNotification(EMMANotification notification) {
        dataStoreController.saveNotificationData(notification);
    }

    /**
     * Each field has its own source: the version name from the package manager ("Undefined" if the
     * package lookup fails), the SDK build from EMMAConfig, and the language from the default
     * locale's toString, such as "en_US".
     */
    public EMMASoftwareInfo getSoftwareInfo() {
        EMMASoftwareInfo softwareInfo = new EMMASoftwareInfo();

        String appVersion = "Undefined";

        try {
            PackageInfo packageInfo = getEMMAController().getApplicationContext().getPackageManager().getPackageInfo(getEMMAController().getApplicationContext().getPackageName(), 0);
            appVersion = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            EMMALog.e(e);
        }
        softwareInfo.setAppVersion(appVersion);
        String build = String.valueOf(EMMAConfig.getInstance(getEMMAController().getApplicationContext()).getSDKBuild());
        softwareInfo.setSdkBuild(build);
        softwareInfo.setLanguage(Locale.getDefault().toString());

        return softwareInfo;
    }

    /**
     * Synchronized so that concurrent token saves do not interleave.
     */
    public synchronized void savePushToken(String registrationId) {
        dataStoreController.applyStringValueToKey("dm_registration", registrationId);
    }

    public String getPushToken() {
        return dataStoreController.getStringValueFromKey("dm_registration");
    }

    /**
     * Turns the "Undefined" placeholder into null. A stored id "abc" returns "abc", a missing id
     * returns null, and an id that is literally "Undefined" also returns null.
     */
    public String getCustomerId() {
        String[] userMailAndID = getEMMAController().getDataController().getUserMailAndID();
        if (!userMailAndID[1].equals("Undefined")) {
            return userMailAndID[1];
        }
        return null;
    }

    public void clearRegistrationId() {
        // Writes an empty string under the push token key instead of deleting the key.
        dataStoreController.applyStringValueToKey("dm_registration", "");
    }

    public void savePushOptions(EMMAPushOptions pushOptions) {
        dataStoreController.savePushOptions(pushOptions);
    }

    public EMMAPushOptions getPushOptions() {
        return dataStoreController.getPushOptions();
    }


    /**
     * Removes only the single-campaign file and leaves the campaign map untouched.
     */
    public void removeAttributionCampaign() {
        dataStoreController.removeFile(ATTRIBUTION_FILE);
    }

    public AttributionCampaign getAttributionCampaign() {
        return (AttributionCampaign) dataStoreController.loadObject(ATTRIBUTION_FILE);
    }

    /**
     * Loads the map, drops the entry for this deeplink URL and saves the whole map back. When
     * nothing is stored yet, an empty map is saved.
     */
    public void removeAttributionCampaign(String deeplinkUrl) {

        Map<String, AttributionCampaign> attributionCampaigns = getAttributionCampaigns();
        attributionCampaigns.remove(deeplinkUrl);

        saveAttributionCampaigns(attributionCampaigns);
    }

    public HashMap<String, AttributionCampaign> getAttributionCampaigns() {

        // The unchecked cast relies on this file only ever being written with a map of this shape,
        // and a missing file yields an empty map, so callers never get null.
        HashMap<String, AttributionCampaign> attributionCampaigns = (HashMap<String, AttributionCampaign>) dataStoreController.loadObject(ATTRIBUTION_CAMPAIGNS_FILE);
        return attributionCampaigns == null ? new HashMap<String, AttributionCampaign>() : attributionCampaigns;
    }

    /**
     * Read-modify-write keyed by the campaign's hash source, so saving a campaign with an existing
     * hash source replaces the earlier entry.
     */
    public void saveAttributionCampaigns(final AttributionCampaign attributionCampaign) {

        Map<String, AttributionCampaign> attrCampaigns = (HashMap<String, AttributionCampaign>) dataStoreController.loadObject(ATTRIBUTION_CAMPAIGNS_FILE);

        if (attrCampaigns == null) {
            attrCampaigns = new HashMap<>();
        }

        attrCampaigns.put(attributionCampaign.getHashSource(), attributionCampaign);
        dataStoreController.saveObject(ATTRIBUTION_CAMPAIGNS_FILE, attrCampaigns);
    }

    /**
     * Overwrites the whole stored map with the one given.
     */
    public void saveAttributionCampaigns(Map<String, AttributionCampaign> attrCampaigns) {
        dataStoreController.saveObject(ATTRIBUTION_CAMPAIGNS_FILE, attrCampaigns);
    }

    public void reset() {
        dataStoreController.reset();
    }

    public void applyInstallAttributionAsSent() {
        noBackupDataStoreController.applyInstallAttributionAsSent();
    }

    public boolean isInstallAttributionSent() {
        return noBackupDataStoreController.isInstallAttributionSent();
    }

    public void saveInstallAttrCampaign(JsonObject installAttribution) {
        // Stores the attribution as a JSON string produced by Gson, which getInstallAttrCampaign
        // parses back.
        dataStoreController.saveInstallAttrCampaign((new Gson()).toJson(installAttribution));
    }

    public EMMAInstallAttribution getInstallAttrCampaign() {
        String installAttrJson = dataStoreController.getInstallAttrCampaign();

        // Null means no attribution has been saved, and parsing is skipped.
        if (installAttrJson == null) {
            return null;
        }

        return (new Gson()).fromJson(installAttrJson, EMMAInstallAttribution.class);
    }

    public float getAverageSessionTime() {
        // Defaults to 0 for both the average session time and the session count when nothing has
        // been stored.
        return dataStoreController.getFloatValueFromKey("kAverageSessionTime_1", 0.F);
    }

    public int getNumSessions() {
        return dataStoreController.getIntValueFromKey("kNumSessions_1", 0);
    }

    public void saveSessionTimeData(float averageSessionTime, int numSessions) {
        // Both statistics are written together so that the average and the count stay paired.
        dataStoreController.saveSessionTimeData(averageSessionTime, numSessions);
    }

    /**
     * The install date lives in the no-backup store, and EMMAController treats a null value there
     * as a first session.
     */
    public void applyInstallDate(String value) {
        noBackupDataStoreController.applyInstallDate(value);
    }

    public String installDate() {
        return noBackupDataStoreController.installDate();
    }

    public SharedPreferences getSharedPreferences() {
        return dataStoreController.getSharedPreferences();
    }

}
