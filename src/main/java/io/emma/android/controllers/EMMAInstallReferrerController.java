/*
 * Reads the install referrer from a Google Play or Huawei referrer client, stores its utm
 * parameters and timestamps in the "kEMMAFilesName" shared preferences, and asks the user
 * controller to send the install attribution. startInstallReferrerConnection is the entry point:
 * it does nothing when attribution was already sent, sends at once when a utm_medium is already
 * stored, and otherwise starts a worker thread that connects the client with this object as
 * listener. The client then calls onInstallReferrerSetupFinished, whose success path caches the
 * details, writes them to storage and ends the connection. getReferrerParamsToRequest rebuilds the
 * server JSON from storage alone.
 */
package io.emma.android.controllers;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;

import io.emma.android.enums.EMMAReferrerType;
import io.emma.android.exceptions.NoReferrerFoundException;
import io.emma.android.interfaces.InstallReferrerStateListenerWrapper;
import io.emma.android.model.internal.InstallReferrerClientWrapper;
import io.emma.android.model.internal.ReferrerDetailsWrapper;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMMAInstallReferrerController extends EMMABaseController implements InstallReferrerStateListenerWrapper {

    /**
     * Codes for failures detected here rather than reported by the client, logged by
     * installReferrerResponseError: 100 when startConnection throws, 101 when reading the response
     * throws.
     */
    private final int INSTALL_REFERRER_CONNECTION_ERROR = 100;
    private final int INSTALL_REFERRER_PROCESS_RESPONSE_ERRORS = 101;

    /**
     * Built in the constructor and started only by startInstallReferrerConnection; a Java Thread
     * can be started once, and a second start call on it throws IllegalThreadStateException.
     */
    private Thread referrerClientThread;
    /**
     * Chosen once in the constructor; it decides which client the wrapper drives and which source
     * label storeReferrerClientParams writes.
     */
    private EMMAReferrerType type;
    private InstallReferrerClientWrapper installReferrerClient;

    /**
     * Last details received from the client, read and written only through the two synchronized
     * methods; null until a success response arrives.
     */
    private ReferrerDetailsWrapper currentReferrerDetails;

    /**
     * The referrer parameters that are kept in storage:
     * utm_source, utm_medium, utm_term, utm_content and utm_campaign.
     */
    private static final List<String> EXPECTED_PARAMETERS = Arrays.asList("utm_source", "utm_medium", "utm_term", "utm_content", "utm_campaign");

    EMMAInstallReferrerController(EMMAController emmaController) {
        super(emmaController);

        // The run body reads installReferrerClient only when the thread runs, so assigning that
        // field after this block in the constructor is enough.
        referrerClientThread = new Thread() {
            @Override
            public void run() {
                try {
                    // The result arrives later through onInstallReferrerSetupFinished or
                    // onInstallReferrerServiceDisconnected on this controller.
                    installReferrerClient.startConnection(EMMAInstallReferrerController.this);
                } catch (Exception e) {
                    EMMALog.e("Install referrer start connection error", e);
                    // A failure to connect only logs and sends no attribution.
                    installReferrerResponseError(INSTALL_REFERRER_CONNECTION_ERROR);
                }

            }
        };

        // type must be set before the wrapper is built, because the wrapper is created for that
        // referrer type.
        type = obtainReferrerType();
        installReferrerClient = new InstallReferrerClientWrapper(getEMMAController().getApplicationContext(), type);
    }

    /**
     * Google is checked first, so a device with both services and both client classes on the
     * classpath uses the Google client; each branch needs both the services check and the class,
     * otherwise the type is NONE.
     */
    private EMMAReferrerType obtainReferrerType() {
        EMMAReferrerType type;
        if (EMMAUtils.checkGooglePlayServices(getEMMAController().getApplicationContext())
                && EMMAUtils.existClass("com.android.installreferrer.api.InstallReferrerClient")) {
            type = EMMAReferrerType.GOOGLE;
        } else if (EMMAUtils.checkHuaweiPlayServices(getEMMAController().getApplicationContext())
                && EMMAUtils.existClass("com.huawei.hms.ads.installreferrer.api.InstallReferrerClient")) {
            type = EMMAReferrerType.HUAWEI;
        } else {
            type = EMMAReferrerType.NONE;
        }

        return type;
    }

    /**
     * @return The referrer string parsed with all of the parameters in a HashMap.
     */
    public synchronized Map<String, String> getCurrentReferrerParams() throws NoReferrerFoundException {
        // Nothing is cached until installReferrerSuccessResponse receives a non-null response.
        if (currentReferrerDetails == null) {
            throw new NoReferrerFoundException();
        }

        String referrer = currentReferrerDetails.getInstallReferrer();
        HashMap<String, String> referrerParams = parseReferrerQueryParameters(referrer);

        // null means decoding failed; a referrer with no usable pairs still gives an empty map
        // that gets the two timestamps below.
        if (referrerParams == null) {
            throw new NoReferrerFoundException();
        }

        // Example: referrer "utm_source=ads&utm_medium=emma" with click time 1000 and install
        // begin 1010 returns utm_source=ads, utm_medium=emma, emma_referrer_click_timestamp="1000"
        // and emma_install_begin_timestamp="1010".
        referrerParams.put(
                EMMAKeysController.get(EMMAKeysController.ServerKey.INSTALL_CLICK_TIMESTAMP),
                String.valueOf(currentReferrerDetails.getReferrerClickTimestampSeconds()));

        referrerParams.put(
                EMMAKeysController.get(EMMAKeysController.ServerKey.INSTALL_BEGIN_TIMESTAMP),
                String.valueOf(currentReferrerDetails.getInstallBeginTimestampSeconds()));

        return referrerParams;
    }

    /**
     * Splits the referrer string by parameters
     *
     * @return HashMap containing all of the referrer parameters
     */
    private static HashMap<String, String> parseReferrerQueryParameters(final String referrerString) {
        try {
            HashMap<String, String> params = new HashMap<String, String>();

            // The whole string is decoded before splitting, so encoded separators become real
            // ones: "utm_source%3Dads%26utm_medium%3Demma" decodes to
            // "utm_source=ads&utm_medium=emma" and yields two pairs. A '+' decodes to a space.
            final String referrerCleaned = URLDecoder.decode(referrerString, "UTF-8");

            final String[] pairs = referrerCleaned.split("&");
            for (String p : pairs) {
                // Only the text up to the second "=" is kept. For example, "a=b=c" stores "a" ->
                // "b". A repeated key keeps its last value. A pair without a value, such as
                // "utm_term=", "flag" or an empty referrer, is skipped.
                final String[] kv = p.split("=");
                if (kv.length > 1) params.put(kv[0], kv[1]);
            }

            return params;
        } catch (final UnsupportedEncodingException e) {
            EMMALog.d("Referrer unsupported encoding exception.");
        } catch (final UnsupportedCharsetException e) {
            EMMALog.d("Referrer unsupported charset exception.");
        }

        // Reached only when decoding throws one of the two caught exceptions;
        // getCurrentReferrerParams turns this null into NoReferrerFoundException.
        return null;
    }

    /**
     * Stores the referrer client information in cache memory.
     */
    public synchronized void setCurrentReferrerOnCache(ReferrerDetailsWrapper details) {
        currentReferrerDetails = details;
    }

    /**
     * Stores the GooglePlay or Huawei referrer params and timestamps on storage.
     */
    public static void storeReferrerClientParams(Context context, EMMAReferrerType type, String params, long clickTimestampSeconds, long installBeginTimestampSeconds) {
        // Any type other than GOOGLE, NONE included, is labelled "hms_api".
        storeReferrerParams(context, params, (EMMAReferrerType.GOOGLE == type) ? "google_play_api" : "hms_api");
        saveTimestamps(context, clickTimestampSeconds, installBeginTimestampSeconds);
    }

    /**
     * Stores the expected referrer params and the referrer source on storage.
     *
     * @param context:  application context.
     * @param referrer: referrer string to parse
     * @param source:   referrer source
     */
    public static void storeReferrerParams(Context context, String referrer, String source) {

        // Same preferences file that every getter below reads.
        SharedPreferences.Editor editor = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).edit();

        String referrerString = null;
        try {
            referrerString = URLDecoder.decode(referrer, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            EMMALog.d("Referrer unsupported encoding exception.");
        } catch (final UnsupportedCharsetException e) {
            EMMALog.d("Referrer unsupported charset exception.");
        }

        // After a decoding failure nothing is written, not even referrer_source.
        if (referrerString == null) {
            return;
        }

        final String[] pairs = referrerString.split("&");
        for (String p : pairs) {

            // As in parseReferrerQueryParameters, text after a second "=" is dropped, and a pair
            // without "=" gives a null value.
            String[] key_value = p.split("=");
            String key = key_value[0];
            String value = key_value.length > 1 ? key_value[1] : null;

            try {
                // Only the five utm keys are written, and a key without a value is skipped, so a
                // value stored earlier stays. For "utm_medium=emma&gclid=x" only utm_medium is
                // stored.
                if (EXPECTED_PARAMETERS.contains(key)) {
                    if (value != null) {
                        editor.putString(key, value);
                    }
                }
            } catch (Exception e) {
                EMMALog.d("Referrer unsupported format.");
            }
        }

        // Written whenever decoding succeeded, even if no expected key was found.
        editor.putString("referrer_source", source);

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * Uses its own editor and apply, separate from the parameter write in storeReferrerParams.
     */
    private static void saveTimestamps(Context context, long clickTimestampSeconds, long installBeginTimestampSeconds) {
        SharedPreferences.Editor editor = context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).edit();
        editor.putLong("referrer_click_timestamp_seconds", clickTimestampSeconds);
        editor.putLong("install_begin_timestamp_seconds", installBeginTimestampSeconds);
        editor.apply();
    }

    private static String getReferrerId(Context context) {
        String medium = getReferrerMedium(context);
        // The stored campaign counts as a referrer id only when the medium is exactly "emma"; any
        // other medium, or none, gives null.
        if("emma".equals(medium)) {
            return getReferrerCampaign(context);
        }

        return null;
    }

    private static String getReferrerCampaign(Context context) {
        return context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).getString("utm_campaign", null);
    }

    private static String getReferrerMedium(Context context) {
        return context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).getString("utm_medium", null);
    }

    private static String getReferrerTerm(Context context) {
        return context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).getString("utm_term", null);
    }

    private static String getReferrerContent(Context context) {
        return context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).getString("utm_content", null);
    }

    /**
     * Both timestamp getters return 0 when nothing was saved.
     */
    private static long getClickTimestemap(Context context) {
        return context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).getLong("referrer_click_timestamp_seconds", 0);
    }

    private static long getInstallBeginTimestamp(Context context) {
        return context.getSharedPreferences("kEMMAFilesName", Context.MODE_PRIVATE).getLong("install_begin_timestamp_seconds", 0);
    }

    /**
     * Builds a json with all of the referrer common parameters to send to the server.
     *
     * @param context: application context
     * @return a Json with the proper parameters, or null if there is no EMMA referrer id
     */
    public static JsonObject getReferrerParamsToRequest(Context context) {
        JsonObject json = new JsonObject();

        String campaignID = getReferrerId(context);
        // A campaign of "-1" is treated like no campaign, so no JSON is built.
        if (campaignID == null || campaignID.equals("-1")) {
            return null;
        }

        String refererTerm = getReferrerTerm(context);
        String refererContent = getReferrerContent(context);
        Long clickTimestamp = getClickTimestemap(context);
        Long installBeginTimestamp = getInstallBeginTimestamp(context);

        json.addProperty(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.REFERER_ID), campaignID);

        // Term and content are left out when not stored, while the id and both timestamps are
        // always present. Example: medium "emma", campaign "123", term "shoes" and no saved
        // timestamps give
        // {"emma_referrer_id":"123","emma_utm_term":"shoes","emma_referrer_click_timestamp":0,"emma_install_begin_timestamp":0}.
        if (refererTerm != null) {
            json.addProperty(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UTM_TERM), refererTerm);
        }

        if (refererContent != null) {
            json.addProperty(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UTM_CONTENT), refererContent);
        }

        json.addProperty(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.INSTALL_CLICK_TIMESTAMP), clickTimestamp);
        json.addProperty(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.INSTALL_BEGIN_TIMESTAMP), installBeginTimestamp);

        return json;
    }

    /**
     * Check if the minimum referrer params are in storage.
     *
     * @return true if at least utm_medium is found
     */
    private boolean existsValidReferrerParams() {
        // Any stored utm_medium counts, not only "emma"; values persisted by an earlier run also
        // count.
        return getReferrerMedium(getEMMAController().getApplicationContext()) != null;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        EMMALog.d("Install referrer setup finished with code " + responseCode);
        // Success is compared with the wrapper's code for the chosen client type; every other code
        // takes the error path.
        if (responseCode == installReferrerClient.getSuccessCode()) {
            installReferrerSuccessResponse();
        } else {
            installReferrerResponseError(responseCode);
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        EMMALog.d("Install referrer service disconnected");
        // A disconnect is handled as a failed attempt; no reconnect is made here.
        installReferrerResponseError(installReferrerClient.getDisconnectedCode());
    }

    /**
     * Check if the install attribution was sent before and start Huawei or Google Play referrer client communication.
     */
    public void startInstallReferrerConnection() {
        // Order matters: a sent attribution stops everything, stored parameters are sent without
        // touching the client, and only then is the client used.
        if (isInstallAttributionSent()) {
            return;
        }

        if (existsValidReferrerParams()) {
            getEMMAController().getUserController().sendAttribution();
            return;
        }

        if (type == EMMAReferrerType.NONE) {
            EMMALog.w("There is no compatible install referrer for this device. Check dependencies.");
            return;
        }

        // Moves startConnection off the calling thread; the outcome comes back through the
        // listener methods.
        referrerClientThread.start();
    }

    private void installReferrerSuccessResponse() {
        EMMALog.d("Install referrer success response");
        try {
            ReferrerDetailsWrapper response = installReferrerClient.getInstallReferrer();

            String referrerParams = null;
            if (response != null) {
                // Cached even when the referrer string is null, so getCurrentReferrerParams finds
                // details but fails later at parsing.
                setCurrentReferrerOnCache(response);
                referrerParams = response.getInstallReferrer();

                if (referrerParams != null) {
                    EMMALog.d("Install referrer: " + referrerParams);

                    long installBeginTimestampSeconds = response.getInstallBeginTimestampSeconds();
                    long clickTimestampSeconds = response.getReferrerClickTimestampSeconds();

                    EMMALog.d("Install referrer timestamps: [" + clickTimestampSeconds + "," + installBeginTimestampSeconds + "]");

                    storeReferrerClientParams(getEMMAController().getApplicationContext(), type, referrerParams, clickTimestampSeconds, installBeginTimestampSeconds);
                }
            }

            // Attribution is sent only when both the response and its referrer string were
            // non-null and were stored above.
            installReferrerNotifyFinish(response != null && referrerParams != null);
        } catch (IOException e) {
            EMMALog.w("Install referrer error process response: " + e.getMessage());
            // Both catch blocks end in the error path, which sends no attribution; IOException is
            // caught first, so it is logged as a warning with only its message.
            installReferrerResponseError(INSTALL_REFERRER_PROCESS_RESPONSE_ERRORS);
        } catch (Exception e) {
            EMMALog.e("Install referrer error process response ", e);
            installReferrerResponseError(INSTALL_REFERRER_PROCESS_RESPONSE_ERRORS);
        } finally {
            // The connection is ended on every path, including after a caught exception.
            installReferrerClient.endConnection();
        }
    }

    /**
     * The code is only logged; every error then ends like a missing referrer.
     */
    private void installReferrerResponseError(int responseCode) {
        EMMALog.d("Install referrer response error with code " + responseCode);
        installReferrerNotifyFinish(false);
    }

    private void installReferrerNotifyFinish(boolean referrerSuccess) {
        if (referrerSuccess) {
            // sendAttribution is the only action on success, matching the stored-parameters
            // shortcut in startInstallReferrerConnection.
            getEMMAController().getUserController().sendAttribution();
        }
    }

    private boolean isInstallAttributionSent() {
        return getEMMAController().getDataController().isInstallAttributionSent();
    }

    /**
     * Once marked in the data controller, startInstallReferrerConnection returns at its first
     * check.
     */
    public void applyInstallAttributionAsSent() {
        getEMMAController().getDataController().applyInstallAttributionAsSent();
    }
}
