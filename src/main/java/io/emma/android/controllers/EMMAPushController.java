/*
 * Registers the device for Firebase (FCM) or Huawei (HMS) push, reports push events to the EMMA
 * web service, and turns a stored notification into a campaign for the app. startPushSystem picks
 * a push type, and each token route ends in sendTokenToServer, which stores the token and attaches
 * it to the user. Notification data lives in SharedPreferences under the eMMaNotification* keys:
 * onNewNotification consumes a pending flag and may call checkForRichPushUrl, and
 * getNotificationInfo hands the campaign to the current activity and then clears those keys.
 * setPushViewed stores the last push id, and syncWithSDKWeb sends it once as a cookie and then
 * blanks it. Two static fields, the current notification id and the token listener, are shared by
 * every instance.
 */
package io.emma.android.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;

import io.emma.android.Constants;
import io.emma.android.enums.EMMAPushType;
import io.emma.android.interfaces.EMMANotificationInterface;
import io.emma.android.interfaces.EMMAPushTokenInterface;
import io.emma.android.model.EMMAPushCampaign;
import io.emma.android.model.EMMAPushOptions;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;
import io.emma.android.utils.EMMAUtils;
import io.emma.android.utils.ManifestInfo;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EMMAPushController extends EMMABaseController {

    /**
     * The four class names are tested for presence by name, so each push route is taken only when
     * its library is on the classpath.
     */
    private final static String FCM_CLASS_NAME = "com.google.firebase.messaging.FirebaseMessagingService";
    private final static String HMS_CLASS_NAME = "com.huawei.hms.push.HmsMessaging";
    private final static String FCM_MESSAGING_CLASS_NAME = "com.google.firebase.messaging.FirebaseMessaging";
    private final static String FCM_EMMA_CLASS_NAME = "io.emma.android.push.EMMAFcmMessagingService";

    /**
     * Static so it survives across controller instances; only markPushAsSeen and the setter write
     * it.
     */
    private static String currentNotificationId;
    /**
     * Static listener taken from the current activity in getPushToken, notified in
     * sendTokenToServer and cleared by releasePushToken.
     */
    private static EMMAPushTokenInterface pushTokenInterface;

    EMMAPushController(EMMAController emmaController) {
        super(emmaController);
    }

    /**
     * Static so it can run with only a Context: it records the id for getCurrentNotificationId,
     * then reports the view to the server.
     */
    public static void markPushAsSeen(Context context, String pushId) {
        setCurrentNotificationId(pushId);
        setPushViewed(context, pushId);
    }

    /**
     * Sends a JSON body with the push id, plus the SDK user id when the internal id loads, wrapped
     * with the API credentials and the set-viewed operation. The push id is saved as the last push
     * id only after callURL returns without throwing, because any exception skips straight to the
     * log.
     */
    private static void setPushViewed(Context context, String pushId) {
        try {
            EMMADataController dataController = new EMMADataController(context);

            Map<String, Object> hashMap = new HashMap();
            hashMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.PUSHID), pushId);

            if (dataController.loadInternalID()) {
                hashMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKUSERID), dataController.getInternalID());
            }

            JSONObject jsonObj = new JSONObject(hashMap);
            Map<String, String> params = new HashMap();
            params.put("apiUser", EMMAConfig.getInstance(context).getApiUser());
            params.put("apiKey", EMMAConfig.getInstance(context).getApiKey());
            params.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SETVIEWED));
            params.put("json", jsonObj.toString());

            EMMALog.d("Setting push viewed (ID=11) withParam:" + hashMap.toString());
            new EMMAController(context).getWebServiceController().callURL(context, params, Constants.EMMAStatusResponse, null, Constants.kSetPushViewed);

            dataController.saveLastPushId(pushId);

        } catch (Exception e) {
            EMMALog.e(e);
        }
    }

    /**
     * Does nothing unless a non-empty token was stored earlier by sendTokenToServer.
     */
    public void unregisterPush(Context context) {
        String currentPushToken = getEMMAController().getDataController().getPushToken();

        if (currentPushToken != null && !currentPushToken.isEmpty()) {

            Map<String, Object> hashMap = new HashMap();
            hashMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TOKEN), getEMMAController().getDataController().getPushToken());

            if (getEMMAController().getDataController().loadInternalID()) {
                hashMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKUSERID), getEMMAController().getDataController().getInternalID());
            }

            JSONObject jsonObj = new JSONObject(hashMap);

            Map<String, String> params = new HashMap();
            params.put("apiUser", EMMAConfig.getInstance(getEMMAController().getApplicationContext()).getApiUser());
            params.put("apiKey", EMMAConfig.getInstance(getEMMAController().getApplicationContext()).getApiKey());
            params.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DELETETOKEN));
            params.put("json", jsonObj.toString());

            EMMALog.d("Deleting push token (ID=13) withParam:" + hashMap.toString());
            getEMMAController().getWebServiceController().callURL(context, params, Constants.EMMAStatusResponse, null, Constants.kDeleteToken);
        }
    }

    /**
     * FCM wins when Google Play services and the Firebase service class are both present. HMS is
     * next, and FCM is also the fallback when neither check passes, so startPushSystem checks the
     * class again before starting Firebase.
     */
    public EMMAPushType getPushType() {
        if (EMMAUtils.checkGooglePlayServices(getEMMAController().getApplicationContext()) && EMMAUtils.existClass(FCM_CLASS_NAME)) {
            return EMMAPushType.FCM;
        }
        if (EMMAUtils.checkHuaweiPlayServices(getEMMAController().getApplicationContext()) && EMMAUtils.existClass(HMS_CLASS_NAME)) {
            return EMMAPushType.HMS;
        }
        return EMMAPushType.FCM;
    }

    /**
     * The listener sees the token before it is saved, and the save comes before the user update
     * that carries OS, token and token type to the server.
     */
    public void sendTokenToServer(String currentPushToken, EMMAPushType pushType) {

        if (pushTokenInterface != null) {
            pushTokenInterface.onReceived(currentPushToken);
        }

        Map<String, Object> extras = new HashMap();
        extras.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.OS), '1');
        extras.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TOKEN), currentPushToken);
        extras.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TOKEN_TYPE), String.valueOf(pushType.get()));

        // Stored so unregisterPush can later send this token for deletion.
        getEMMAController().getDataController().savePushToken(currentPushToken);
        getEMMAController().getUserController().updateUserWithExtras(extras, false);

    }

    /**
     * Probes by reflection for FirebaseMessaging.getInstance().getToken(). A missing class, a
     * missing method or an invoke failure all land in the catch and give false, which selects the
     * instance-id route.
     */
    private boolean isFirebaseMessaging20orLater() {
        boolean isFirebaseMessaging20orLater = false;
        try {
            Class firebaseMessagingClass = Class.forName(FCM_MESSAGING_CLASS_NAME);
            Method method = firebaseMessagingClass.getMethod("getInstance");
            Object firebaseMessagingClassInstance = method.invoke(null);
            Method getTokenMethod = firebaseMessagingClassInstance.getClass().getMethod("getToken");
            if (getTokenMethod != null) {
                isFirebaseMessaging20orLater = true;
            }
        } catch (Throwable e) {
            EMMALog.v("Using firebase-messaging < 20.3.0", e);
        }
        return isFirebaseMessaging20orLater;
    }

    /**
     * A missing EMMA FCM service in the manifest only logs a warning, and the token is still
     * requested.
     */
    private void startFirebasePush() {
        try {
            // Check existence of Firebase Service in Manifest
            Class fcmClass = Class.forName(FCM_EMMA_CLASS_NAME);
            if (!ManifestInfo.checkIfServiceInManifest(getEMMAController().getApplicationContext(), fcmClass)) {
                EMMALog.w(ManifestInfo.getFcmPushMisconfigured());
            }

            if (isFirebaseMessaging20orLater()) {

                // Asynchronous. The token is sent only when the task succeeds with a non-null
                // result, and a failed task is ignored without a log.
                FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            String newToken = task.getResult();
                            if (newToken != null) {
                                EMMALog.d("Obtained FCM push token");
                                sendTokenToServer(newToken, EMMAPushType.FCM);
                            }
                        }
                    }
                });

            } else {

                // Older route for libraries without FirebaseMessaging.getToken; the token comes
                // from the InstanceIdResult.
                FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        if (task.isSuccessful()) {
                            InstanceIdResult instanceIdResult = task.getResult();
                            if (instanceIdResult != null) {
                                EMMALog.d("Obtained FCM push token");
                                sendTokenToServer(instanceIdResult.getToken(), EMMAPushType.FCM);
                            }
                        }
                    }
                });

            }

        } catch (Throwable t) {
            EMMALog.w("Error obtaining push token FCM", t);
        }
    }

    /**
     * The manifest check only warns, and a missing service class is just logged, so the token
     * request still runs.
     */
    private void startHmsPushSystem() {
        try {
            // Check existence of Hms Service in Manifest
            Class hmsClass = Class.forName("io.emma.android.push.EMMAHmsMessagingService");
            if (!ManifestInfo.checkIfServiceInManifest(getEMMAController().getApplicationContext(), hmsClass)) {
                EMMALog.w(ManifestInfo.getHmsPushMisconfigured());
            }
        } catch (ClassNotFoundException e) {
            EMMALog.e(e);
        }

        // The token is fetched on a new thread so the caller does not wait for it. Every failure
        // inside is caught and logged as a warning.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The app id is read from the AGConnect services config and passed with the
                    // "HCM" scope to request the token.
                    String appId = AGConnectServicesConfig.fromContext(getEMMAController().getApplicationContext()).getString("client/app_id");
                    String huaweiToken = HmsInstanceId.getInstance(getEMMAController().getApplicationContext()).getToken(appId, "HCM");
                    // A null or empty token is not sent.
                    if (!TextUtils.isEmpty(huaweiToken)) {
                        EMMALog.d("Obtained HMS push token");
                        sendTokenToServer(huaweiToken, EMMAPushType.HMS);
                    }
                } catch (Throwable t) {
                    EMMALog.w("Error obtaining push token HMS", t);
                }
            }
        }).start();

    }

    /**
     * The options are saved before the type check, so they persist even when no push system
     * starts. The HMS route also needs API level 17 (JELLY_BEAN_MR1) or later.
     */
    public void startPushSystem(EMMAPushOptions pushOpts) {
        EMMALog.d("Enabling push");
        getEMMAController().getDataController().savePushOptions(pushOpts);
        EMMAPushType pushType = getPushType();
        if (EMMAPushType.FCM == pushType && EMMAUtils.existClass(FCM_CLASS_NAME)) {
            startFirebasePush();
        } else if (EMMAPushType.HMS == pushType && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && EMMAUtils.existClass(HMS_CLASS_NAME)) {
            startHmsPushSystem();
        } else {
            EMMALog.d("Push disabled. Push systems does not meet the conditions");
        }
    }


    /**
     * The stored URL key is removed after handling, whether the URL was opened or rejected, so the
     * same URL is not handled again. The other notification keys stay for getNotificationInfo.
     */
    public void checkForRichPushUrl() {

        EMMAPushCampaign mPushCampaign = getCurrentPushCampaign();

        if (mPushCampaign == null) {
            return;
        }

        String url = mPushCampaign.getCampaignUrl();

        SharedPreferences sharedPreferences = getEMMAController().getDataController().getSharedPreferences();

        // An empty or missing URL skips both the whitelist check and the key removal.
        if (url != null && !url.equals("")) {
            if (!EMMASecurityController.getInstance().urlInWhitelist(url)) {
                EMMALog.d("URL in push is not whitelisted: " + url);
            } else {
                openRichPush(mPushCampaign);
            }

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.remove("eMMaNotificationUrl");
            editor.apply();
        }
    }

    /**
     * Non-web URLs go to the link controller. Web URLs open in the rich push web view with closing
     * enabled.
     */
    private void openRichPush(EMMAPushCampaign pushCampaign) {
        final String url = pushCampaign.getCampaignUrl();
        EMMALog.d("Rich push url " + url);

        if (richPushUrlWithSchemeNotWebView(url)) {
            return;
        }

        pushCampaign.setCanClose(true);
        getEMMAController().getCampaignController().getWebViewController().showRichPushWebView(pushCampaign);
    }

    /**
     * Returns true when the URL is not a web address. In that case the link controller executes it
     * and any open web view is closed.
     */
    private boolean richPushUrlWithSchemeNotWebView(String url) {
        if (!EMMAUrlUtils.isWebAddress(url)) {
            EMMALinkController external = new EMMALinkController(getEMMAController().getApplicationContext());
            external.execute(url);
            getEMMAController().getCampaignController().getWebViewController().closeWebView();
            return true;
        }
        return false;
    }

    /**
     * The listener is replaced only when the current activity implements EMMAPushTokenInterface;
     * otherwise the old listener stays.
     */
    public void getPushToken() {
        if (getEMMAController().getCurrentActivity() != null) {
            if (getEMMAController().getCurrentActivity() instanceof EMMAPushTokenInterface) {
                pushTokenInterface = (EMMAPushTokenInterface) getEMMAController().getCurrentActivity();
            } else {
                EMMALog.d("getGcmInfo: context is not an EMMAGCMRegistrationInterface!");
            }
        }
    }

    /**
     * Drops the token listener when it is the activity being destroyed, so that the static field
     * keeps no dead activity. A new instance registers again through getPushToken.
     */
    public void releasePushToken(Activity activity) {
        if (pushTokenInterface == activity) pushTokenInterface = null;
    }

    /**
     * The start-from-notification extra is removed from the intent before anything else. The
     * pending flag is cleared before the delegate checks run, so a second call for the same push
     * does nothing.
     */
    public void onNewNotification(Intent pIntent, boolean checkRichPushUrl) {
        SharedPreferences sharedPreferences = getEMMAController().getDataController().getSharedPreferences();
        pIntent.removeExtra("eMMaStartFromNotification");

        if (sharedPreferences.getBoolean("eMMaPushPending", false)) {
            sharedPreferences.edit().putBoolean("eMMaPushPending", false).apply();
            getEMMAController().checkDelegateMethods();
            if (checkRichPushUrl) {
                checkForRichPushUrl();
            }
        }

    }

    /**
     * The UDID and last push id are read into finals before the injection starts. The Lollipop+
     * injection runs in a callback, so blanking the stored push id right after does not affect the
     * values it sets, and the push id cookie is sent at most once.
     */
    public void syncWithSDKWeb(final String url) {
        CookieManager.getInstance().setAcceptCookie(true);
        final String cookieEmmaUdid = getEMMAController().getDeviceController().getUDID();
        final String cookiePushId = getEMMAController().getDataController().getLastPushId();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            legacyCookieInjection(url, cookieEmmaUdid, cookiePushId);
        } else {
            cookieInjection(url, cookieEmmaUdid, cookiePushId);
        }

        getEMMAController().getDataController().saveLastPushId("");
    }

    /**
     * Used before Lollipop: cookies are set directly with no session cleanup or flush. The push_id
     * cookie is skipped when the id is empty.
     */
    private void legacyCookieInjection(String url, String cookieEmmaUdid, String cookiePushId) {
        CookieManager.getInstance().setCookie(url, "emma_udid=" + cookieEmmaUdid);

        if (!cookiePushId.equals("")) {
            CookieManager.getInstance().setCookie(url, "push_id=" + cookiePushId);
        }

        EMMALog.d("EMMA cookie manager sync: " + cookieEmmaUdid + " pushId: " + cookiePushId);
    }

    /**
     * Session cookies are removed first, and the new cookies are set only in the removal callback,
     * then flushed to storage.
     */
    private void cookieInjection(final String url, final String cookieEmmaUdid, final String cookiePushId) {
        CookieManager.getInstance().removeSessionCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                CookieManager.getInstance().setCookie(url, "emma_udid=" + cookieEmmaUdid);

                if (!cookiePushId.equals("")) {
                    CookieManager.getInstance().setCookie(url, "push_id=" + cookiePushId);
                }

                CookieManager.getInstance().flush();

                EMMALog.d("EMMA cookie sync: " + value + " - " + cookieEmmaUdid + " - " + cookiePushId);
            }
        });
    }

    /**
     * Builds the campaign only when the stored id parses to a positive integer: "42" gives
     * campaign 42, while "0" or an empty id gives null. Malformed params JSON is logged and leaves
     * an empty map.
     */
    private EMMAPushCampaign getCurrentPushCampaign() {
        SharedPreferences sharedPreferences = getEMMAController().getDataController().getSharedPreferences();
        String message = sharedPreferences.getString("eMMaNotificationMessage", "");
        String product = sharedPreferences.getString("eMMaNotificationProductId", "");
        String campaignId = sharedPreferences.getString("eMMaNotificationId", "");
        String url = sharedPreferences.getString("eMMaNotificationUrl", "");

        String params = sharedPreferences.getString("EMMAPushParams", null);
        Map<String, String> paramsMap = new HashMap();

        if (params != null) {
            Gson gson = new Gson();
            try {
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                paramsMap = gson.fromJson(params, type);
            } catch (JsonSyntaxException e) {
                EMMALog.e(e);
            }
        }

        if (campaignId != null && !campaignId.isEmpty() && Integer.parseInt(campaignId) > 0) {
            EMMAPushCampaign mPushCampaign = new EMMAPushCampaign(Integer.parseInt(campaignId));
            mPushCampaign.setMessage(message);
            mPushCampaign.setTag(product);
            // The campaign URL is set only when the stored URL is non-empty.
            if (url != null && !url.isEmpty()) {
                mPushCampaign.setCampaignUrl(url);
            }
            mPushCampaign.setParams(paramsMap);

            return mPushCampaign;
        }
        return null;
    }

    /**
     * Clears exactly the keys getCurrentPushCampaign reads, so the next lookup returns null.
     */
    private void resetPush() {
        SharedPreferences sharedPreferences = getEMMAController().getDataController().getSharedPreferences();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("eMMaNotificationMessage");
        editor.remove("eMMaNotificationProductId");
        editor.remove("eMMaNotificationId");
        editor.remove("eMMaNotificationUrl");
        editor.remove("EMMAPushParams");
        editor.apply();
    }

    /**
     * The campaign is delivered only to an activity implementing EMMANotificationInterface, and
     * the stored data is reset only after delivery. Otherwise it stays for a later activity.
     */
    public void getNotificationInfo() {
        EMMAPushCampaign mPushCampaign = getCurrentPushCampaign();

        if (mPushCampaign == null) {
            return;
        }

        if (getEMMAController().getCurrentActivity() instanceof EMMANotificationInterface) {
            if (getEMMAController().getCurrentActivity() != null) {
                EMMANotificationInterface notificationInterface = (EMMANotificationInterface) getEMMAController().getCurrentActivity();
                notificationInterface.onPushOpen(mPushCampaign);
                resetPush();
            }
        } else {
            EMMALog.w("getNotificationInfo: context is not an EMMANotificationInterface!");
        }
    }

    public static String getCurrentNotificationId() {
        return currentNotificationId;
    }

    public static void setCurrentNotificationId(String currentNotificationId) {
        EMMAPushController.currentNotificationId = currentNotificationId;
    }
}
