/*
 * Maps each ServerKey constant to the string name used toward the server and holds a list of
 * reserved parameter names. A single lazily created instance fills both tables in its private
 * constructor. get and getKey read the key map, getKeyValue reads it but throws instead of
 * returning null, isReservedKey does an exact, case-sensitive scan of the reserved list, and
 * addReservedKeys appends to that list.
 */
package io.emma.android.controllers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class EMMAKeysController {

    /**
     * Static, but the private constructor replaces it with the default names when getInstance
     * first builds the instance; addReservedKeys grows it after that.
     */
    private static ArrayList<String> reservedStrings = new ArrayList<String>();

    /**
     * Each constant here gets a string in initServerKeys; a new constant also needs a setKey line
     * there, or getKey returns null for it.
     */
    public enum ServerKey {
        START_SESSION, UDID, UDID_TYPE, DEVICE_ID, DEVICE, EVENT_NAME, TIMESTAMP, LATITUDE, LONGITUDE, CUSTOMER_ID, CITY, COUNTRY, STATE, GEOLOCATION, TRACKEVENT, EMAIL, MAIL, FIRSTLOGIN, USERID, LANGUAGE, LOGIN, EXTRAS, NEWREGISTER, REGISTER, PUSHID, ADDPURCHASE, ORDER_ID, ESTADO, UPDATEPURCHASE,
        WEBVIEW_LABEL, CHECKWEBVIEW, CUSTOMBUTTONWEBVIEW, VIEWLAYOUT, WEBVIEWPARAMS, CHECKTABBAR, TABHOST, FORFRAGMENT, TABSPEC, ONBACK, TOPBAR, CHECKADBALL, ADBALL_LABEL, BANNER_LABEL, CHECKBANNER, CUSTOMBUTTONBANNER, TOPMARGINY, BOTTOMMARGINY, TOKEN, TOKEN_TYPE, GCMENABLED,
        APP_VERSION, OS_VERSION, OS_BUILD, SDKBUILD, CARRIER, CONNECTION, REFERER_ID, UTM_TERM, UTM_CONTENT, INSTALL_CLICK_TIMESTAMP, INSTALL_BEGIN_TIMESTAMP, REFERRER_SOURCE, RETRIEVE_USER_INFO,
        NEWUSER, NEWUSER_INFO, TIMEZONE, SESSION_TIME, UPDATEUSER, LASTPUSHNOTIFICATION, SETVIEWED, GCMPROJECTID, OS, DELETETOKEN, SDKUSERID, CHECKCOUPONS, COUPON_ID, REDEEMCOUPON, CANCELCOUNT, CANCELCOUPON, GETCOUPON, LOGTAG, GETCOUPONVALIDREDEEMS, CHECKTEXTBANNER,
        STRIP_LABEL, CAMPAIGN_ID, COMMUNICATION_ID, EVENT_ATTRIBUTES, RETRIEVE_CONFIG, EMMA_RULES,
        NATIVEAD_TEMPLATE_ID, NATIVEAD_LABEL, NATIVEAD_BATCH, EMMA_IMPRESSION_DELEGATE
    }

    /**
     * Non-static inner class, so each instance belongs to an EMMAKeysController; only getKeyValue
     * throws it.
     */
    private class ServerKeyNotFound extends Exception {
    }

    /**
     * Set by getInstance on its first call and reused afterwards.
     */
    private static EMMAKeysController INSTANCE;
    /**
     * Filled by initServerKeys, for example REFERER_ID to "emma_referrer_id" and TOKEN to "token".
     */
    private HashMap<ServerKey, String> serverKeysBucket = new HashMap<ServerKey, String>();

    /**
     * Private, so instances come only from getInstance; the reserved list is reset before the keys
     * are filled.
     */
    private EMMAKeysController() {

        // Spellings such as "userid", "userID", "userId" and "user_id" are listed separately
        // because isReservedKey compares with equals and does no case folding.
        reservedStrings = new ArrayList<String>(
                Arrays.asList(
                        "gcmenabled", "operation", "apiUser", "apiKey", "androidid", "email", "customerid",
                        "token", "device", "app_version", "os_version", "mktc", "udid", "fastdove_id", "login", "id",
                        "created_at", "updated_at", "registred_at", "first_login", "last_login", "user_extras_id",
                        "cupon", "price", "order_id", "orderid", "json", "estado", "userid", "userID", "userId",
                        "user_id", "product_name", "product_id", "quantity", "rated", "osVersion", "udid_type", "token_type", "eid"
                )
        );

        this.initServerKeys();
    }

    /**
     * Builds the instance on the first call and returns that same object on every later call.
     */
    public static EMMAKeysController getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EMMAKeysController();
        }
        return INSTANCE;
    }

    /**
     * Static shorthand for getInstance().getKey, so the first call also builds the instance. For
     * example, get(ServerKey.INSTALL_BEGIN_TIMESTAMP) returns "emma_install_begin_timestamp".
     */
    public static String get(EMMAKeysController.ServerKey serverKeys) {
        return EMMAKeysController.getInstance().getKey(serverKeys);
    }

    /**
     * Public, and calling it again only puts the same values back. Each put replaces any earlier
     * value, so PUSHID, set twice, keeps the value of its last line. Some values also appear in
     * the reserved list, such as "token", "udid" and "eid".
     */
    public void initServerKeys() {
        this.setKey(ServerKey.UDID, "udid");
        this.setKey(ServerKey.UDID_TYPE, "udid_type");
        this.setKey(ServerKey.DEVICE, "device");
        this.setKey(ServerKey.EVENT_NAME, "eventName");
        this.setKey(ServerKey.LATITUDE, "latitude");
        this.setKey(ServerKey.LONGITUDE, "longitude");
        this.setKey(ServerKey.CUSTOMER_ID, "customerid");
        this.setKey(ServerKey.TRACKEVENT, "trackevent");
        this.setKey(ServerKey.EMAIL, "email");
        this.setKey(ServerKey.FIRSTLOGIN, "firstlogin");
        this.setKey(ServerKey.MAIL, "mail");
        this.setKey(ServerKey.USERID, "userId");
        this.setKey(ServerKey.LANGUAGE, "emma_accept_language");
        this.setKey(ServerKey.LOGIN, "login");
        this.setKey(ServerKey.EXTRAS, "extras");
        this.setKey(ServerKey.NEWREGISTER, "newregister");
        this.setKey(ServerKey.REGISTER, "register");
        this.setKey(ServerKey.PUSHID, "pushId");
        this.setKey(ServerKey.ADDPURCHASE, "addpurchase");
        this.setKey(ServerKey.ORDER_ID, "orderid");
        this.setKey(ServerKey.ESTADO, "estado");
        this.setKey(ServerKey.UPDATEPURCHASE, "updatepurchase");
        this.setKey(ServerKey.CHECKWEBVIEW, "checkwebview");
        this.setKey(ServerKey.CUSTOMBUTTONWEBVIEW, "customButtonWebView");
        this.setKey(ServerKey.VIEWLAYOUT, "viewLayout");
        this.setKey(ServerKey.WEBVIEWPARAMS, "webviewParams");
        this.setKey(ServerKey.CHECKTABBAR, "checktabbar");
        this.setKey(ServerKey.TABHOST, "tabHost");
        this.setKey(ServerKey.FORFRAGMENT, "forFragment");
        this.setKey(ServerKey.TABSPEC, "tabSpec");
        this.setKey(ServerKey.ONBACK, "onBack");
        this.setKey(ServerKey.TOPBAR, "topBar");
        this.setKey(ServerKey.CHECKADBALL, "checkadball");
        this.setKey(ServerKey.CHECKBANNER, "checkbanner");
        this.setKey(ServerKey.CUSTOMBUTTONBANNER, "customButtonBanner");
        this.setKey(ServerKey.TOPMARGINY, "topMarginY");
        this.setKey(ServerKey.BOTTOMMARGINY, "bottomMarginY");
        this.setKey(ServerKey.TOKEN, "token");
        this.setKey(ServerKey.TOKEN_TYPE, "token_type");
        this.setKey(ServerKey.GCMENABLED, "gcmenabled");
        this.setKey(ServerKey.APP_VERSION, "app_version");
        this.setKey(ServerKey.OS_VERSION, "os_version");
        this.setKey(ServerKey.OS_BUILD, "os_build");
        this.setKey(ServerKey.NEWUSER, "newuser");
        this.setKey(ServerKey.NEWUSER_INFO, "newUser");
        this.setKey(ServerKey.UPDATEUSER, "updateuser");
        this.setKey(ServerKey.LASTPUSHNOTIFICATION, "getlastpushnotification");
        this.setKey(ServerKey.PUSHID, "pushId");
        this.setKey(ServerKey.SETVIEWED, "setviewed");
        this.setKey(ServerKey.GCMPROJECTID, "getgcmprojectid");
        this.setKey(ServerKey.OS, "os");
        this.setKey(ServerKey.DELETETOKEN, "deletetoken");
        this.setKey(ServerKey.CHECKCOUPONS, "checkcoupons");
        this.setKey(ServerKey.REDEEMCOUPON, "redeemcoupon");
        this.setKey(ServerKey.CANCELCOUPON, "cancelcoupon");
        this.setKey(ServerKey.GETCOUPON, "getcoupon");
        this.setKey(ServerKey.GETCOUPONVALIDREDEEMS, "getcouponvalidredeems");
        this.setKey(ServerKey.CHECKTEXTBANNER, "checktextbanner");
        this.setKey(ServerKey.START_SESSION, "emma_start_session");
        this.setKey(ServerKey.DEVICE_ID, "emma_device_id");
        this.setKey(ServerKey.TIMESTAMP, "emma_timestamp");
        this.setKey(ServerKey.CITY, "emma_city");
        this.setKey(ServerKey.COUNTRY, "emma_country");
        this.setKey(ServerKey.STATE, "emma_state");
        this.setKey(ServerKey.GEOLOCATION, "emma_geolocation");
        this.setKey(ServerKey.WEBVIEW_LABEL, "emma_webview_label");
        this.setKey(ServerKey.ADBALL_LABEL, "emma_adball_label");
        this.setKey(ServerKey.BANNER_LABEL, "emma_banner_label");
        this.setKey(ServerKey.SDKBUILD, "emma_build");
        this.setKey(ServerKey.CARRIER, "emma_carrier");
        this.setKey(ServerKey.CONNECTION, "emma_connection");
        // The three referrer keys from here name the fields that the install referrer controller
        // writes into the attribution JSON.
        this.setKey(ServerKey.REFERER_ID, "emma_referrer_id");
        this.setKey(ServerKey.UTM_TERM, "emma_utm_term");
        this.setKey(ServerKey.UTM_CONTENT, "emma_utm_content");
        // These two timestamp names are also the keys added to the parsed referrer map returned by
        // getCurrentReferrerParams.
        this.setKey(ServerKey.INSTALL_CLICK_TIMESTAMP, "emma_referrer_click_timestamp");
        this.setKey(ServerKey.INSTALL_BEGIN_TIMESTAMP, "emma_install_begin_timestamp");
        this.setKey(ServerKey.REFERRER_SOURCE, "referrer_source");
        this.setKey(ServerKey.RETRIEVE_USER_INFO, "emma_retrieve");
        this.setKey(ServerKey.TIMEZONE, "emma_timezone_name");
        this.setKey(ServerKey.SESSION_TIME, "e_session_time");
        this.setKey(ServerKey.SDKUSERID, "eid");
        this.setKey(ServerKey.COUPON_ID, "emma_coupon_id");
        this.setKey(ServerKey.CANCELCOUNT, "emma_cancel_count");
        this.setKey(ServerKey.LOGTAG, "eMMa");
        this.setKey(ServerKey.STRIP_LABEL, "emma_strip_label");
        this.setKey(ServerKey.COMMUNICATION_ID, "emma_communication_id");
        this.setKey(ServerKey.CAMPAIGN_ID, "emma_campaign_id");
        this.setKey(ServerKey.EVENT_ATTRIBUTES, "attributes");
        this.setKey(ServerKey.RETRIEVE_CONFIG, "retrieve_config");
        this.setKey(ServerKey.EMMA_RULES, "emma_rules");
        this.setKey(ServerKey.EMMA_IMPRESSION_DELEGATE, "emma_impression_delegate");
        this.setKey(ServerKey.NATIVEAD_TEMPLATE_ID, "template_id");
        this.setKey(ServerKey.NATIVEAD_LABEL, "native_ad_label");
        this.setKey(ServerKey.NATIVEAD_BATCH, "batch");
    }

    /**
     * Appends without checking for duplicates; a duplicate does not change what isReservedKey
     * returns.
     */
    public void addReservedKeys(List<String> keys) {
        this.reservedStrings.addAll(keys);
    }

    /**
     * Linear scan using equals on the argument, so key must be non-null. "userID" gives true while
     * "USERID" gives false, since no spelling of it in that case is listed.
     */
    public boolean isReservedKey(String key) {

        for (String reservedString : reservedStrings) {
            if (key.equals(reservedString)) return true;
        }

        return false;
    }

    /**
     * Returns null when the map has no entry, for example for a null argument, because HashMap
     * accepts null lookups.
     */
    public String getKey(ServerKey serverKey) {
        return this.serverKeysBucket.get(serverKey);
    }

    private void setKey(ServerKey serverKey, String keyValue) {
        this.serverKeysBucket.put(serverKey, keyValue);
    }

    /**
     * Where getKey would return null, this throws ServerKeyNotFound instead, because containsKey
     * is checked before get; a null argument is one such case.
     */
    public String getKeyValue(ServerKey serverKey) throws ServerKeyNotFound {
        if (this.serverKeysBucket == null)
            throw new ServerKeyNotFound();

        if (!this.serverKeysBucket.containsKey(serverKey))
            throw new ServerKeyNotFound();

        return this.serverKeysBucket.get(serverKey);
    }
}
