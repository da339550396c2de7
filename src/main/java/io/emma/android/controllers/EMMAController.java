/*
 * Builds one instance of each feature controller, hands each a reference back to itself so they
 * can reach one another through its getters, and owns the operation queue. startSession marks a
 * foreground session, opens the install referrer connection, requests the device id and registers
 * activity lifecycle callbacks, while startSessionBackground only requests the device id. When the
 * id arrives, onObtainedDeviceId refreshes device info, flushes the queue cache and updates the
 * user. Only in a foreground session does it then run the session start listener and, if no
 * install date is stored yet, track the install auto event. The backgroundSession flag is the
 * state shared between the start methods and that callback.
 */
package io.emma.android.controllers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import io.emma.android.activities.EMMAInternalPushActivity;
import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.appbehavior.EMMAActivityLifecycleCallbacks;
import io.emma.android.exceptions.NoReferrerFoundException;
import io.emma.android.interfaces.EMMADeviceInfoUpdated;
import io.emma.android.interfaces.EMMASessionStartListener;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.internal.EMMADevice;
import io.emma.android.net.EMMAOperationQueue;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMMAController implements EMMADeviceInfoUpdated {

    /**
     * Activity classes that belong to the SDK itself, built with double-brace initialisation,
     * which makes the list an anonymous ArrayList subclass.
     */
    private final List<Class> systemActivities = new ArrayList<Class>() {{
        add(EMMAWebViewActivity.class);
        add(EMMAInternalPushActivity.class);
        add(EMMALinkController.class);
    }};

    private EMMAAppController appController;
    private EMMADeviceController deviceController;
    private EMMACampaignController campaignController;
    private EMMAPermissionsController permissionsController;
    private EMMAOrderController orderController;
    private EMMAUserController userController;
    private EMMASessionController sessionController;
    private EMMAPushController pushController;
    private EMMADataController dataController;
    private EMMAWebServiceController webServiceController;
    private EMMAEventController eventController;
    private EMMAAttributionController attributionController;
    private EMMAInstallReferrerController referrerController;
    private EMMAInAppPluginController inAppPluginController;
    private Activity currentActivity;
    private EMMASessionStartListener sessionStartListener;
    private boolean backgroundSession = false;
    private EMMAOperationQueue emmaOperationQueue;
    private Context appContext;

    /**
     * The context is stored before initControllers runs, because the data controller's constructor
     * reads it back through getApplicationContext.
     */
    public EMMAController(Context context) {
        this.appContext = context;

        initControllers();

        // The queue is created only after initControllers, so campaignController is already
        // non-null when it is installed as the queue's rule handler.
        emmaOperationQueue = new EMMAOperationQueue(this);
        emmaOperationQueue.setRuleHandler(campaignController);
    }

    /**
     * The data controller is constructed first, ahead of every other controller that receives this
     * hub.
     */
    private void initControllers() {
        dataController = new EMMADataController(this);
        appController = new EMMAAppController(this);
        sessionController = new EMMASessionController(this);
        deviceController = new EMMADeviceController(this);
        campaignController = new EMMACampaignController(this);
        permissionsController = new EMMAPermissionsController(this);
        orderController = new EMMAOrderController(this);
        userController = new EMMAUserController(this);
        webServiceController = new EMMAWebServiceController(this);
        pushController = new EMMAPushController(this);
        eventController = new EMMAEventController(this);
        attributionController = new EMMAAttributionController(this);
        referrerController = new EMMAInstallReferrerController(this);
        // Unlike the others, this controller gets no reference to the hub.
        inAppPluginController = new EMMAInAppPluginController();
    }

    public EMMAAppController getAppController() {
        return appController;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Read by other controllers, for example EMMADataController.getUserID, which hands the stored
     * id to this activity when it implements EMMAUserInfoInterface.
     */
    public void setCurrentActivity(Activity activity) {
        this.currentActivity = activity;
    }

    /**
     * Lets the device controller react first, then flushes the operation queue's cache, in that
     * order.
     */
    @Override
    public void onDeviceInfoUpdated() {
        deviceController.onDeviceInfoUpdated();
        emmaOperationQueue.flushOperationsCache();
    }

    /**
     * A null campaign is ignored, and any exception thrown while showing is caught and logged with
     * the campaign id and type instead of propagating.
     */
    public void showCampaign(EMMACampaign campaign) {
        if (campaign == null) {
            return;
        }

        try {
            campaignController.show(campaign);
        } catch (Exception e) {
            EMMALog.e("Error on campaign show " + campaign.getCampaignID() + " " + campaign.getType(), e);
        }
    }

    /**
     * A session counts as the first one while the no-backup store holds no install date, and
     * sendInstallAutoEvent is what writes that date.
     */
    private boolean isFirstSession() {
        return dataController.installDate() == null;
    }

    /**
     * Synchronized, so two callers cannot interleave storing the install date and building the
     * event.
     */
    private synchronized void sendInstallAutoEvent(Date date) {
        final String strDate = EMMAUtils.dateToString(date);

        // The date is stored before the event is tracked, through the same data controller that
        // isFirstSession reads.
        dataController.applyInstallDate(EMMAUtils.dateToString(date));

        Map<String, Object> params = new HashMap<>();
        params.put("e_install_date", strDate);
        params.put("e_auto_event_type", "e_install_event");

        try {
            // Referrer entries are copied over the base parameters, so a referrer key named
            // e_install_date or e_auto_event_type would replace the value set above.
            Map<String, String> parsedParams = referrerController.getCurrentReferrerParams();
            if (parsedParams != null) {
                for (Map.Entry entry : parsedParams.entrySet()) {
                    params.put((String) entry.getKey(), (String) entry.getValue());
                }
            }
        } catch (NoReferrerFoundException nre) {
            EMMALog.v("No referrer in this session");
        } catch (Exception e) {
            EMMALog.e("Error parsing referrer parameters");
        }

        getEventController().trackEvent("emma_auto_event", params, false);
    }

    /**
     * Sets the background flag, so the later onObtainedDeviceId skips the listener and the install
     * event, and registers no lifecycle callbacks.
     */
    public void startSessionBackground() {
        backgroundSession = true;
        EMMALog.d("Starting EMMA session:" + EMMAConfig.getInstance(appContext).getSessionKey() + "in background");
        getDeviceController().obtainDeviceId();
    }

    public void startSession() {
        backgroundSession = false;
        EMMALog.d("Starting EMMA session:" + EMMAConfig.getInstance(appContext).getSessionKey());

        // The referrer is read alongside the device id, so that the install event can carry it.
        referrerController.startInstallReferrerConnection();
        getDeviceController().obtainDeviceId();

        registerActivityLifecycleCallbacks();
    }

    /**
     * Each call registers a new EMMAActivityLifecycleCallbacks instance, so calling startSession
     * twice registers two of them.
     */
    private void registerActivityLifecycleCallbacks() {
        // Registration needs an Application, and any other kind of context is only logged.
        if (getApplicationContext() instanceof Application) {
            ((Application) getApplicationContext()).registerActivityLifecycleCallbacks(
                    new EMMAActivityLifecycleCallbacks(this));
        } else {
            EMMALog.i("Context is not an Application");
        }
    }

    /**
     * The return values are discarded, and each call is made for the delegate it triggers.
     */
    public void checkDelegateMethods() {
        // method call only to controllers with delegate methods
        getDeviceController().getUserInfo();
        getDataController().getUserID();
        getPushController().getNotificationInfo();
        getPushController().getPushToken();
    }

    /**
     * Called once the device id is known, and it repeats the device refresh and cache flush of
     * onDeviceInfoUpdated before updating the user.
     */
    public void onObtainedDeviceId() {
        onDeviceInfoUpdated();
        userController.updateUser(true);
        // Background sessions stop here, with no listener call and no install event.
        if (!backgroundSession) {
            if (sessionStartListener != null) {
                EMMALog.d("Executed session started listener");
                sessionStartListener.onSessionStarted();
            }

            // Checked after the listener has run, so the listener always sees the state from
            // before the install date is written.
            if (isFirstSession()) {
                Date now = new Date();
                sendInstallAutoEvent(now);
            }
        }
    }

    public void setSessionStartListener(EMMASessionStartListener sessionStartListener) {
        this.sessionStartListener = sessionStartListener;
    }

    public EMMADeviceController getDeviceController() {
        return deviceController;
    }

    public EMMAPermissionsController getPermissionsController() {
        return permissionsController;
    }

    public EMMADevice getDevice() {
        return getDeviceController().getCurrentDevice();
    }

    public EMMACampaignController getCampaignController() {
        return campaignController;
    }

    public EMMAOrderController getOrderController() {
        return orderController;
    }

    public EMMAUserController getUserController() {
        return userController;
    }

    public EMMASessionController getSessionController() {
        return sessionController;
    }

    public EMMAPushController getPushController() {
        return pushController;
    }

    public EMMAWebServiceController getWebServiceController() {
        return webServiceController;
    }

    public EMMAEventController getEventController() {
        return eventController;
    }

    public EMMAAttributionController getAttributionController() {
        return attributionController;
    }

    /**
     * Coupons are owned by the campaign controller, and this getter only forwards to it.
     */
    public EMMACouponsController getCouponsController() {
        return campaignController.getCouponsController();
    }

    public EMMAOperationQueue getOperationQueue() {
        return emmaOperationQueue;
    }

    public EMMADataController getDataController() {
        return dataController;
    }

    /**
     * Returns the field itself, so callers share and can modify the same list.
     */
    public List<Class> getSystemActivities() {
        return systemActivities;
    }

    public EMMAInstallReferrerController getReferrerController() {
        return referrerController;
    }

    public EMMAInAppPluginController getInAppPluginController() {
        return inAppPluginController;
    }

    public Context getApplicationContext() {
        return appContext;
    }
}
