/*
 * Holds the SDK's persistent state in one private SharedPreferences file, and also stores
 * serialized objects as files in the app's files directory through FileController. Typed getters
 * return the stored value or a default, and the apply setters write through
 * SharedPreferences.apply, which updates the in-memory values at once and writes to disk in the
 * background. Higher-level methods build on these primitives for notifications, internal user data
 * and IDs, push options, install attribution and session statistics.
 */
package io.emma.android.data;

import android.content.Context;
import android.content.SharedPreferences;

import io.emma.android.model.EMMAPushOptions;
import io.emma.android.model.internal.EMMANotification;
import io.emma.android.utils.EMMALog;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class EMMADataStoreController {

    private Context context;
    private SharedPreferences privateSharedPreferences;

    private static final String TAG = EMMADataStoreController.class.getCanonicalName();

    private final String kEMMAFilesName = "kEMMAFilesName";

    public EMMADataStoreController(Context context){
        this.context = context;
        // Every SharedPreferences read and write in this class goes through this one file opened
        // in private mode.
        this.privateSharedPreferences = this.context.getSharedPreferences(kEMMAFilesName, Context.MODE_PRIVATE);
    }

    public String getStringValueFromKey(String key){
        return getStringValueFromKey(key, null);
    }

    /**
     * A null default becomes an empty string, so a missing key never yields null here;
     * getInstallAttrCampaign and getInternalUserInfo therefore return "" when nothing is stored.
     */
    public String getStringValueFromKey(String key, String _default) {
        if(_default==null) _default = "";
        return  this.privateSharedPreferences.getString(key,_default);
    }

    public boolean existKey(String key){
        return this.privateSharedPreferences.contains(key);
    }

    public int getIntValueFromKey(String key, Integer _default) {
        // A null default becomes -1, the value treatWebViewResponse tests for as "never stored".
        if(_default==null) _default = -1;
        return this.privateSharedPreferences.getInt(key, _default);
    }

    /**
     * As with the other typed getters, a null default is replaced: 0 here, 0L for longs and false
     * for booleans.
     */
    public Float getFloatValueFromKey(String key, Float _default) {
        if(_default==null) _default = 0f;
        return this.privateSharedPreferences.getFloat(key, _default);
    }

    public Long getLongValueFromKey(String key, Long _default) {
        if(_default==null) _default = 0L;
        return this.privateSharedPreferences.getLong(key,_default);
    }

    public boolean getBooleanValueFromKey(String key, Boolean _default) {
        if(_default==null) _default = false;
        return this.privateSharedPreferences.getBoolean(key, _default);
    }

    public void commitValueToKey(String key, String value){
        SharedPreferences.Editor editor = this.privateSharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void applyStringValueToKey(String key, String value) {
        SharedPreferences.Editor editor = this.privateSharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public void applyIntValueToKey(String key, int value) {
        SharedPreferences.Editor editor = this.privateSharedPreferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public void applyLongValueToKey(String key, Long value) {
        SharedPreferences.Editor editor = this.privateSharedPreferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public void applyFloatValueToKey(String key, float value) {
        SharedPreferences.Editor editor = this.privateSharedPreferences.edit();
        editor.putFloat(key, value);
        editor.apply();
    }

    public void applyBooleanValueToKey(String key, boolean value) {
        SharedPreferences.Editor editor = this.privateSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public void saveNotificationData(EMMANotification eMMaNotification){
        // The preferences are opened again if the field is null, before any editing starts.
        if(this.privateSharedPreferences == null) this.privateSharedPreferences = this.context.getSharedPreferences(kEMMAFilesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = this.privateSharedPreferences.edit();

        editor.putString("eMMaNotificationMessage", eMMaNotification.getMessage());
        editor.putString("eMMaNotificationId", eMMaNotification.getId());
        editor.putString("eMMaNotificationProductId", eMMaNotification.getProductId());
        editor.putString("eMMaNotificationUrl", eMMaNotification.getUrl());
        editor.putString("eMMaNotificationRichPictureUrl",eMMaNotification.getPicture());
        // The pending flag and all notification fields go into one editor and one apply call, so
        // they are saved together.
        editor.putBoolean("eMMaPushPending", true);
        editor.putString("eMMaPushSound", eMMaNotification.getSound());
        editor.putString("EMMAPushParams", eMMaNotification.getRawParams());
        editor.apply();
    }

    /**
     * The write runs on a new thread and the caller gets no signal when it is done, so an
     * immediate loadObject of the same file may see the old contents.
     */
    private void saveObjectInNewThread(final String fileName, final Object objectToStore) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                saveObject(fileName, objectToStore);
            }
        });
        thread.start();
    }

    public void saveObject(String fileName, Object o) {
        FileController.saveObject(context.getFilesDir(), fileName, o);
    }

    public void removeFile(String fileName) {
        FileController.removeFile(context.getFilesDir(), fileName);
    }

    public Object loadObject(String fileName){
        return FileController.loadObject(context.getFilesDir(), fileName);
    }

    /**
     * Reads the list and then deletes the file, so each call hands back the stored IDs only once;
     * a missing or unreadable file gives null.
     */
    public ArrayList<String> getUserPushId(){
        ArrayList<String> sa = (ArrayList<String>)loadObject("eMMa_id_Push_Seen.list");
        removeFile("eMMa_id_Push_Seen.list");
        return sa;
    }

    public void saveInternalData(JSONObject internal_data) {
        if (internal_data != null) {
            JSONObject object;
            String storedData = getStringValueFromKey("eMMa_Internal_Data",null);
            try {
                // The empty check matters because the getter turns a missing key into "", not
                // null.
                if(storedData == null || storedData.isEmpty()) {
                    object = new JSONObject();
                } else {
                    object = new JSONObject(storedData);
                }
                Iterator<String> keys= internal_data.keys();
                while (keys.hasNext()) {
                    String key=keys.next();
                    object.putOpt(key,internal_data.opt(key));
                }
                applyStringValueToKey("eMMa_Internal_Data",object.toString());
            } catch (JSONException e) {
                EMMALog.e(e.getMessage());
            }
        }
    }

    public int getInternalID(){
        return getIntValueFromKey("eMMa_Internal_ID", 0);
    }

    public String getInternalUserInfo() {
        return getStringValueFromKey("eMMa_Internal_Data",null);
    }

    public boolean loadInternalID() {
        // True only when a positive ID is stored; a missing key reads as -1 and gives false.
        return getIntValueFromKey("eMMa_Internal_ID", -1) > 0;
    }

    public void saveInternalID(int internal_id) {
        applyIntValueToKey("eMMa_Internal_ID", internal_id);
    }

    public void savePushOptions(final EMMAPushOptions pushOptions){
        // Saved in the background through saveObjectInNewThread; getPushOptions reads the same
        // file and returns null if it is missing or could not be read.
        saveObjectInNewThread("EMMA_push_options", pushOptions);
    }

    public EMMAPushOptions getPushOptions() {
        return (EMMAPushOptions) loadObject("EMMA_push_options");
    }

    /**
     * Removes all data for a determined context and return to default values
     */
    public void reset() {
        // Clears only the SharedPreferences file; objects saved as files by saveObject stay on
        // disk.
        SharedPreferences.Editor editor = this.privateSharedPreferences.edit();
        editor.clear().apply();
    }

    public void saveInstallAttrCampaign(String _campaign) {
        SharedPreferences.Editor editor = this.privateSharedPreferences.edit();
        editor.putString("EMMA_preference_attr_campaign", _campaign);
        editor.apply();
    }

    public String getInstallAttrCampaign() {
        return this.getStringValueFromKey("EMMA_preference_attr_campaign", null );
    }

    /* session time */
    public void saveSessionTimeData(float averageSessionTime, int numSessions) {
        // Written through two separate apply calls, one for the average time and one for the
        // session count.
        applyFloatValueToKey("kAverageSessionTime_1", averageSessionTime);
        applyIntValueToKey("kNumSessions_1", numSessions);
    }

    public SharedPreferences getSharedPreferences() {
        return privateSharedPreferences;
    }
}
