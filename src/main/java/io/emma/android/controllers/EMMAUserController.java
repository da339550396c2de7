/*
 * Handles the user side of the SDK: login and register, profile updates, reset, and install
 * attribution requests. Login, register and update paths build a map of user and device fields,
 * serialize it to JSON, wrap it with apiUser, apiKey and an operation name, and hand it to the web
 * service controller's callURL. Reset and attribution requests are instead queued as operation
 * objects on the controller's operation queue. State shared with other controllers lives in the
 * data controller: the stored internal ID is sent with requests and decides whether updates ask
 * for user info, and parseUpdateUserResponse stores the ID the server returns. The one field keeps
 * the attribution listener until parseInstallAttributionInfo delivers a result to it.
 */
package io.emma.android.controllers;

import android.content.SharedPreferences;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.emma.android.Constants;
import io.emma.android.interfaces.EMMAInstallAttributionInterface;
import io.emma.android.model.EMMAInstallAttribution;
import io.emma.android.model.internal.EMMADevice;
import io.emma.android.model.internal.EMMAInternalAttrInfoRequest;
import io.emma.android.model.internal.EMMAInternalResetUser;
import io.emma.android.model.internal.EMMAReferrerAttrRequest;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every method reaches devices, storage, keys and networking through the EMMAController passed to
 * the constructor, so this class keeps almost no state of its own.
 */
public class EMMAUserController extends EMMABaseController {

    /**
     * Listener from the latest getInstallAttributionInfo call; each call replaces it, so a later
     * response goes to the most recent caller, not necessarily the one that caused the request.
     */
    private EMMAInstallAttributionInterface mAttributionInfoInterface;

    public EMMAUserController(EMMAController controller) {
        super(controller);
    }

    /**
     * Login user
     *
     * @param customerId Customer ID (required, nothing is sent if null)
     * @param email  Optional email
     * @param extras Optional extra params, sent in a separate user update
     */
    public void loginUser(String customerId, String email, Map<String, String> extras) {
        // Passing true makes loginRegister send the first-login operation with request type
        // kFirstLogin.
        loginRegister(customerId, email, extras, true);
    }

    /**
     * Register new user
     *
     * @param customerId Customer ID (required, nothing is sent if null)
     * @param email  Optional email
     * @param extras Optional extra params, sent in a separate user update
     */
    public void registerUser(String customerId, String email, Map<String, String> extras) {
        // Passing false makes loginRegister send the new-register operation with request type
        // kNewRegister.
        loginRegister(customerId, email, extras, false);
    }

    /**
     * Adds extra profile info to user
     *
     * @param extraInfo Key-value object with extra info (keys reserved by eMMa are rejected)
     */
    public void trackExtraUserInfo(Map<String, String> extraInfo) {
        try {
            if (extraInfo != null) {
                Set<String> parameterNames = extraInfo.keySet();
                for (String key : parameterNames) {
                    // A single reserved key aborts the whole call, so none of the map is sent,
                    // valid keys included.
                    if (EMMAKeysController.getInstance().isReservedKey(key)) {
                        EMMALog.d("Tag " + key + " invalid. Use another key name not reserved by eMMa");
                        return;
                    }
                }
            }
            EMMALog.d("Tracking extra info");
            if (extraInfo != null) {
                // Values are copied into a Map<String, Object> to fit updateUserWithExtras; false
                // means user info is requested only when no internal ID is stored yet.
                Map<String, Object> extraInfoObj = new HashMap<>();
                for (Map.Entry<String, String> elemEntry : extraInfo.entrySet()) {
                    extraInfoObj.put(elemEntry.getKey(), elemEntry.getValue());
                }
                updateUserWithExtras(extraInfoObj, false);
            }
        } catch (Exception ex) {
            //error updating extra info
            EMMALog.e(ex);
        }
    }

    /*
     Sends a user update with the given extras, asking the server for the user info
     when there is no internal ID or when it is requested
    */
    public void updateUserWithExtras(Map<String, Object> extraInfo, boolean getInternalEmmaUserId) {
        try {
            // The raw Map from getBaseRequestMap is the request body; device keys and extras are
            // added to it in place.
            Map mapInfo = getEMMAController().getWebServiceController().getBaseRequestMap();
            //Update user info getting UDID
            getEMMAController().getDeviceController().addDeviceInfoKeys(mapInfo);

            // When an internal ID is stored it is sent under the SDKUSERID key, tying the update
            // to the known user.
            if (getEMMAController().getDataController().loadInternalID()) {
                mapInfo.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKUSERID), getEMMAController().getDataController().getInternalID());
            }

            //Put extra info if any
            if (extraInfo != null) {
                for (Map.Entry<String, Object> elemEntry : extraInfo.entrySet()) {
                    String key = elemEntry.getKey();
                    // Each value is turned into a string with toString; null or empty results are
                    // logged and dropped, e.g. {"age": 30, "city": ""} sends age as "30" and skips
                    // city.
                    String value = elemEntry.getValue() == null ? null : elemEntry.getValue().toString();
                    if (value != null && !value.isEmpty() && value.length() > 0) {
                        mapInfo.put(key, value);
                    } else {
                        EMMALog.d("Tag " + key + " has an invalid value.");
                    }
                }
            }

            EMMALog.d("Updating user (ID=4) withParam:" + mapInfo.toString());

            try {
                // A JSONException while adding user data is only logged, so the update is still
                // sent without that data.
                getEMMAController().getDeviceController().addDataToUserInfo(mapInfo);
            } catch (JSONException e) {
                EMMALog.e(e);
            }

            int mode;

            //Check intID before proceed
            if (getEMMAController().getDataController().loadInternalID() && !getInternalEmmaUserId) {
                mode = Constants.EMMAStatusResponse;
            } else {
                //Ask the server to return the user info
                mapInfo.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.RETRIEVE_USER_INFO), "yes");
                mode = Constants.EMMAJSONResponse;
            }

            // User fields travel as a JSON string under "json", beside the credentials and the
            // operation name.
            String jsonData = new JSONObject(mapInfo).toString();
            Map<String, String> currentDataToSend = new HashMap<>();
            currentDataToSend.put("apiUser", EMMAConfig.getInstance(getEMMAController().getApplicationContext()).getApiUser());
            currentDataToSend.put("apiKey", EMMAConfig.getInstance(getEMMAController().getApplicationContext()).getApiKey());
            currentDataToSend.put("operation", EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UPDATEUSER));
            currentDataToSend.put("json", jsonData);

            // The original extras map is passed with request type kUpdateUser, so it accompanies
            // the call.
            getEMMAController().getWebServiceController().callURL(getEMMAController().getApplicationContext(), currentDataToSend, mode, extraInfo, Constants.kUpdateUser);

        } catch (Exception e) {
            EMMALog.e(e);
        }
    }

    /*
     Login-register user with customer ID and optional mail
     */
    private void loginRegister(final String customerId, final String email, Map<String, String> extras, boolean login) {
        try {

            String UDID = getEMMAController().getDeviceController().getUDID();
            String androidId = getEMMAController().getDeviceController().getAndroidDeviceId();
            String deviceModel = android.os.Build.MODEL == null ? "Undefined" : Build.MODEL;

            Map<String, Object> mapInfo = new HashMap<>();

            // A null customerId returns before anything is stored or sent; email may be null and
            // is then neither sent nor stored.
            if (customerId == null) {
                EMMALog.d("userId cannot be null");
                return;
            }

            //Store login-register values
            SharedPreferences.Editor editor = getEMMAController().getDataController().getSharedPreferences().edit();
            editor.putString("eMMa_UserID", customerId);
            mapInfo.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), customerId);
            if (email != null) {
                mapInfo.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.EMAIL), email);
                editor.putString("eMMa_User_Mail", email);
            }
            editor.apply();

            mapInfo.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), UDID);
            mapInfo.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE_ID), androidId);
            mapInfo.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE), deviceModel);
            mapInfo.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TIMESTAMP), EMMAUtils.getTimeStamp());
            mapInfo.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TIMEZONE), EMMAUtils.getTimeZone());

            //Add OS info
            EMMADevice currentDevice = getEMMAController().getDeviceController().getCurrentDevice();
            // OS version and build are added only when both the current device and its firmware
            // info exist.
            if (currentDevice != null && currentDevice.getFirmwareInfo() != null) {
                //Add OS version and build
                mapInfo.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.OS_VERSION), currentDevice.getFirmwareInfo().getOsVersion());
                mapInfo.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.OS_BUILD), currentDevice.getFirmwareInfo().getOsBuild());
            }

            //Add attribution campaign only if needed
            getEMMAController().getAttributionController().addAttributionCampaignIfNeeded(mapInfo);
            //Add current system device info
            getEMMAController().getDeviceController().addDeviceInfoKeys(mapInfo);

            if (getEMMAController().getDataController().loadInternalID()) {
                mapInfo.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKUSERID), getEMMAController().getDataController().getInternalID());
            }

            String serviceOperation;
            int requestType;

            // The login flag selects both the server operation name and the request type passed to
            // callURL.
            if (login) {
                //Login user
                serviceOperation = EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.FIRSTLOGIN);
                requestType = Constants.kFirstLogin;
            } else {
                //Register new user
                serviceOperation = EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.NEWREGISTER);
                requestType = Constants.kNewRegister;
            }

            String jsonData = new JSONObject(mapInfo).toString();
            Map<String, String> currentDataToSend = new HashMap<>();
            currentDataToSend.put("apiUser", EMMAConfig.getInstance(getEMMAController().getApplicationContext()).getApiUser());
            currentDataToSend.put("apiKey", EMMAConfig.getInstance(getEMMAController().getApplicationContext()).getApiKey());
            currentDataToSend.put("operation", serviceOperation);
            currentDataToSend.put("json", jsonData);

            // Login and register expect only a status reply, and no extras map is passed with this
            // call.
            getEMMAController().getWebServiceController().callURL(getEMMAController().getApplicationContext(), currentDataToSend, Constants.EMMAStatusResponse, null, requestType);

            //Send extras in a separate user update
            if (extras != null) {
                // Extras go in a separate update after the login or register request is handed
                // off. Collections.unmodifiableMap also turns the Map<String, String> into the
                // Map<String, Object> that updateUserWithExtras takes.
                getEMMAController().getUserController().updateUserWithExtras(Collections.unmodifiableMap(extras), false);
            }

        } catch (Exception e) {
            // Any failure, including from storage or key lookups, is logged at debug level only.
            EMMALog.d("Error login/register user " + e.getMessage());
        }
    }

    /**
     * Updates user
     */
    public void updateUser(boolean getEmmaInternalUserId) {
        // Sends an update with no extras; the flag forces a user-info request even when an
        // internal ID is stored.
        updateUserWithExtras(null, getEmmaInternalUserId);
    }


    /**
     * Gets user UDID
     *
     * @return User UDID
     */
    public String getUserUDID() {
        return getEMMAController().getDataController().getUDID();
    }

    /**
     * Returns false only when both "status" and "response" exist and "error" is not "0"; if either
     * key is missing it returns true without reading anything. On success with an "info" object,
     * ideMMaUser is saved as the internal ID before the info is processed, so a processing failure
     * is logged but the ID stays saved.
     */
    public boolean parseUpdateUserResponse(JSONObject info) throws JSONException {
        if (info.has("status") && info.has("response")) {
            String codeResponse = info.getString("error");
            if (codeResponse != null && codeResponse.equals("0")) {
                JSONObject response = info.getJSONObject("response");
                if (response.has("info")) {
                    int idUser = response.getInt("ideMMaUser");
                    getEMMAController().getDataController().saveInternalID(idUser);

                    try {
                        getEMMAController().getDeviceController().processUpdateUserInfoData(response.getJSONObject("info"));
                    } catch (Exception e) {
                        EMMALog.e(e);
                    }
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public void resetUser() {
        // The reset operation carries the current internal ID and device and runs later through
        // the operation queue.
        EMMAInternalResetUser operation = new EMMAInternalResetUser(getUserId(),getEMMAController().getDevice());
        getEMMAController().getOperationQueue().addObjectToQueue(operation);
    }

    public void sendAttribution(){
        // A null result means there are no referrer parameters to report, so no timer is started.
        JsonObject referrerParamsToRequest = EMMAInstallReferrerController.getReferrerParamsToRequest(getEMMAController().getApplicationContext());
        if(referrerParamsToRequest == null){
            return;
        }
        // The attribution request is queued once, 4000 ms later, on the Timer's own thread rather
        // than on the caller's thread. The Timer is cancelled after its one task, ending its thread.
        Timer t = new Timer();
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                sendAttributionAsync(referrerParamsToRequest);
                t.cancel();
            }
        },4000);

    }

    private void sendAttributionAsync(final JsonObject referrerParamsToRequest) {
        // Runs on the Timer thread; it only queues the referrer attribution operation, and the
        // queue performs the request.
        EMMAReferrerAttrRequest operation = new EMMAReferrerAttrRequest(getEMMAController().getDevice(), referrerParamsToRequest);
        getEMMAController().getOperationQueue().addObjectToQueue(operation);
    }

    /**
     * Get attribution info
     * @param attributionInfoInterface Listener receiving the install attribution
     */
    public void getInstallAttributionInfo(EMMAInstallAttributionInterface attributionInfoInterface){
        // The listener is stored even when a cached value answers at once, so a later parsed
        // response would also reach it.
        mAttributionInfoInterface = attributionInfoInterface;
        EMMAInternalAttrInfoRequest operation = new EMMAInternalAttrInfoRequest(getUserId(),getEMMAController().getDevice());

        // A cached campaign answers the listener synchronously and no request is queued; the
        // operation built above is used only when nothing is cached.
        EMMAInstallAttribution cachedAttribution = getEMMAController().getDataController().getInstallAttrCampaign();
        if(cachedAttribution != null){
            attributionInfoInterface.onAttributionReceived(cachedAttribution);
        }else {
            getEMMAController().getOperationQueue().addObjectToQueue(operation);
        }
    }

    public void parseInstallAttributionInfo(JsonObject response){
        // Gson maps the response onto EMMAInstallAttribution. Only status "campaign" is persisted,
        // so later getInstallAttributionInfo calls are answered from that cache; other statuses
        // are delivered but refetched next time.
        EMMAInstallAttribution outData = new Gson().fromJson(response,EMMAInstallAttribution.class);
        if(outData != null) {
            if (outData.getStatus() != null && outData.getStatus().equals("campaign")) {
                getEMMAController().getDataController().saveInstallAttrCampaign(response);
            }
            // The field is read once into a local, so the null check and the callback use the same
            // listener.
            EMMAInstallAttributionInterface attributionInfoInterface = mAttributionInfoInterface;
            if (attributionInfoInterface != null) {
                attributionInfoInterface.onAttributionReceived(outData);
            }
        }
    }

    public int getUserId() {
        // Returns the internal ID kept by the data controller, which parseUpdateUserResponse saves
        // from the server reply.
        return getEMMAController().getDataController().getInternalID();
    }

    public void setCustomerId(String userId) {
        // A null userId is ignored; otherwise the stored customer ID is replaced and an update is
        // sent without forcing a user-info request.
        if (userId != null) {
            //Overwrite login-register values
            getEMMAController().getDataController().applyStringValueToKey("eMMa_UserID", userId);
            updateUser(false);
        }
    }
}
