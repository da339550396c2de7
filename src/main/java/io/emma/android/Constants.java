/*
 * Holds the shared string keys and integer codes of the SDK: the configuration preferences file
 * and its entries, stored-data keys, intent extra keys, event and response codes, and the names of
 * campaign types and coupon actions. Every member is public static final with a literal value, so
 * each is a compile-time constant copied into any class that reads it, and changing one means
 * recompiling all of its users. EMMAInternalPushActivity reads kEMMANotification as the byte-array
 * intent extra that holds a marshalled EMMANotification.
 */
package io.emma.android;

/**
 * Various Constants used by EMMA.
 * These constants are used to store settings, data and campaigns.
 *
 * TODO: Remove the emma prefixes
 * TODO: Clean the code so they are all used.
 * TODO: Revise what keys need to be encrypted instead of kept plain
 */
public class Constants {

    //=== Configuration ===========================================================================#
    public static final String CONFIGURATION_PREFERENCES = "EMMA_configuration_preferences";
    /**
     * Any value here is the exact string used for lookups, so data already stored under an old
     * string is no longer found once the value changes.
     */
    public static final String CONFIGURATION_API_KEY = "configuration_api_key";
    public static final String CONFIGURATION_API_USER = "configuration_api_user";
    public static final String CONFIGURATION_SESSION_KEY = "configuration_session_key";
    public static final String CONFIGURATION_POWLINK_DOMAINS = "configuration_powlink_domains";
    /**
     * This value starts with "configurations_" while its neighbours start with "configuration_",
     * so code must use the constant instead of rebuilding the key from the common prefix.
     */
    public static final String CONFIGURATION_SHORT_POWLINK_DOMAINS = "configurations_short_powlink_domains";
    public static final String CONFIGURATION_QUEUE_TIME = "configuration_queue_time";
    public static final String CONFIGURATION_BASE_URL = "configuration_base_url";
    public static final String CONFIGURATION_SCREEN_EVENTS = "configuration_track_screen_events";
    public static final String CONFIGURATION_DISABLED_USER_TRACKING = "configuration_emma_disabled_user_tracking";
    /**
     * The value ends with a slash, so any path joined to it by plain concatenation must not start
     * with one.
     */
    public static final String DEFAULT_BASE_URL = "https://api.emma.io/ws/";

    //=== Preferences Keys ========================================================================#
    public static final String INSTALL_DATE = "EMMA_INSTALL_DATE_KEY";
    /**
     * Stored data is read back by these exact strings, including the "_1" suffixes, so these
     * values must stay the same across releases.
     */
    public static final String PREFERENCE_AVERAGE_SESSION_TIME = "kAverageSessionTime_1";
    public static final String PREFERENCE_NUM_SESSIONS = "kNumSessions_1";
    public static final String PREFERENCE_INSTALL_ATTR_CAMPAIGN = "EMMA_preference_attr_campaign";
    public static final String INSTALL_ATTRIBUTION_SENT = "install_attribution_sent";

    //=== Intent Keys =============================================================================#

      public static final String kIdRequest = "eMMa_idRequest";
      /**
       * Unlike the keys around it, this value and the next one are file names with extensions, not
       * extra or preference keys.
       */
      public static final String kPendingFileName = "pending.plist";
      public static final String kEMMAidPushSeen = "eMMa_id_Push_Seen.list";

      /**
       * EMMAInternalPushActivity reads this extra as a byte array, unmarshals it with
       * EMMANotification.CREATOR, and ignores the extra when it is null or empty.
       */
      public static final String kEMMANotification = "eMMa_new_notification";
      public static final String kEMMANotificationId = "eMMaNotificationId";
      public static final String kEMMANotificationMessage = "eMMaNotificationMessage";
      public static final String kEMMANotificationUrl = "eMMaNotificationUrl";
      public static final String kEMMAPushPending = "eMMaPushPending";
      public static final String kEMMAotificationRichPictureUrl = "eMMaNotificationRichPictureUrl";
      public static final String kEMMAPushSound = "eMMaPushSound";
      public static final String kEMMANotificationProductId = "eMMaNotificationProductId";

    //=== Data Keys ===============================================================================#

      public static final String kEMMAUndefinedKey = "Undefined";

    //=== TODO: Remove these lines ==================================================================#

      public static final int kNewUser = 1;
      /**
       * These operation codes (1, 2, 3, 4, 6, 7, 8, 11, 13) have no duplicates within the group,
       * so a code maps to exactly one operation.
       */
      public static final int kUpdateUser = 4;
      public static final int kAddPurchase = 6;
      public static final int kUpdatePurchase = 7;
      public static final int kDeleteToken = 13;
      public static final int kErrorWebservice = 8;
      public static final int kNewRegister = 2;
      public static final int kFirstLogin = 3;
      public static final int kSetPushViewed = 11;

    /**
     * These three response codes are 0, 1 and 2, but EMMAStatusResponse and kNewUser also equal 1,
     * so a code can only be read within its own group.
     */
    public static final int EMMAJSONResponse = 0;
    public static final int EMMAErrorJSONInvalid = 1;
    public static final int EMMAErrorHTTP = 2;

    public static final int EMMAStatusResponse = 1;

    /**
     * This is declared long, so arithmetic with other long values stays in long instead of int.
     */
    public static final long kEMMATimerInterval = 60000;

      public static final String kEMMAInternalID = "eMMa_Internal_ID";// Contains the Internal ID set by EMMA
      public static final String kEMMAInternalData = "eMMa_Internal_Data";
      public static final String kEMMAUserID = "eMMa_UserID";// Contains the User ID set by EMMA
      public static final String kEMMAUserMail = "eMMa_User_Mail";// Contains the User Mail set by EMMA
      public static final String kEMMAUUID = "eMMa_GoogleAID";// Contains the Advertising ID
      public static final String kEMMADeviceID = "eMMa_DeviceID";// Contains the user device id

    /**
     * The values of these keys follow no single prefix or case scheme, so each must be copied
     * exactly as written.
     */
    public static final String kEMMAFilesName = "kEMMAFilesName";
    public static final String kEMMAApiUser = "eMMa_Api_User";
    public static final String kEMMAApiKey = "eMMa_Api_Key";
    public static final String kEMMAError = "error_eMMa";
    public static final String kEMMAStartFromNotification = "eMMaStartFromNotification";
    public static final String kLastTimeKey = "eMMa_LastTime_Key";
    public static final String kEMMALastPushId = "kEMMALastPushId";
    public static final String KEMMATokenType = "EMMATokenType";
    public static final String KEMMAUidType = "EMMAUdidType";
    public static final String kEMMAPushOptions = "EMMA_push_options";// Key of the push options
    public static final String kEMMAPushParams = "EMMAPushParams";

    //=== Campaign types ====================================================================#

    public static final String BANNER = "banner";
    /**
     * Campaign type names are compared as exact lowercase strings, and the native ad type is
     * written with an underscore.
     */
    public static final String ADBALL = "adball";
    public static final String STRIP = "strip";
    public static final String NATIVEAD = "native_ad";
    public static final String STARTVIEW = "startview";
    public static final String COUPON = "coupon";

    //=== Types of coupon actions =================================================================#
    public static final String COUPON_ACTION_REDEEM = "redeem";
    /**
     * The plural "validredeems" differs from the singular "redeem" and "cancel", so the value
     * cannot be derived from the constant's name.
     */
    public static final String COUPON_ACTION_VALIDREDEEM = "validredeems";
    public static final String COUPON_ACTION_CANCEL = "cancel";
}
