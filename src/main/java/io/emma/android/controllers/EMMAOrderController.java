/*
 * Builds purchase requests from one order held in memory and sends them to the web service.
 * startOrder creates that order, addProduct and setCurrency change it, and trackOrder merges it
 * into the base request map. trackOrder then adds push, customer, attribution, device and internal
 * ID values and posts the result as the add-purchase operation. cancelOrder does not use the held
 * order; it sends an update-purchase request for the order ID it is given. cancelOrder stops when
 * no customer ID is known, and startOrder creates no order in that case.
 */
package io.emma.android.controllers;

import android.os.Build;

import io.emma.android.Constants;
import io.emma.android.model.internal.EMMAOrder;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class EMMAOrderController extends EMMABaseController {

    /**
     * Null before startOrder runs and after a startOrder call that found no customer ID.
     * trackOrder does not reset it, so calling trackOrder twice sends the same order again.
     */
    private EMMAOrder currentOrder;

    public EMMAOrderController(EMMAController controller) {
        super(controller);
    }

    /**
     * Method to track an order
     * The order needs to be created with the startOrder and addProduct methods
     */
    public void trackOrder(){

        // Use base map to put some ids and variables to the request
        Map<String, Object> baseRequestMap = getEMMAController().getWebServiceController().getBaseRequestMap();

        // Null when no order is held; the request is then sent without any order fields.
        final Map<String, Object> orderMap = parseOrderToMap();

        if(orderMap != null) baseRequestMap.putAll(orderMap);

        // Add EMMA Message ID
        String currentNotificationId = EMMAPushController.getCurrentNotificationId();
        if(currentNotificationId != null) {
            // The notification ID goes in as a one-element JSON array, so an ID "n1" is sent as
            // ["n1"].
            baseRequestMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.PUSHID), new JSONArray(Collections.singletonList(currentNotificationId)));
        }

        // Get and add user info
        String[] userMailAndID = getEMMAController().getDataController().getUserMailAndID();
        final String UNDEFINED = "Undefined";
        // Index 1 holds the stored user ID, and "Undefined" marks that none is known, in which
        // case no customer ID key is sent.
        if(!userMailAndID[1].equals(UNDEFINED)){
            String customerId = userMailAndID[1];
            baseRequestMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), customerId);
        }

        // The attribution controller decides whether a campaign is added; the device keys are then
        // added by the device controller.
        getEMMAController().getAttributionController().addAttributionCampaignIfNeeded(baseRequestMap);

        getEMMAController().getDeviceController().addDeviceInfoKeys(baseRequestMap);

        // The internal ID is sent only when loadInternalID reports that it loaded one.
        if(getEMMAController().getDataController().loadInternalID()) {
            baseRequestMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKUSERID), getEMMAController().getDataController().getInternalID());
        }

        if(baseRequestMap != null){
            try{
                // The whole request map travels as one JSON string under the json parameter, next
                // to the API credentials and the operation name.
                JSONObject json = new JSONObject(baseRequestMap);
                //Config parameters
                Map<String,String> parameters = new HashMap<>();
                parameters.put("apiUser",      EMMAConfig.getInstance(getEMMAController().getApplicationContext()).getApiUser());
                parameters.put("apiKey",       EMMAConfig.getInstance(getEMMAController().getApplicationContext()).getApiKey());
                parameters.put("operation",    EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.ADDPURCHASE));
                parameters.put("json",         json.toString());

                // Any exception thrown while building or sending is caught below and only logged,
                // so the caller gets no error.
                getEMMAController().getWebServiceController().callURL(getEMMAController().getApplicationContext(),parameters, Constants.EMMAStatusResponse, null, Constants.kAddPurchase);
            }
            catch (Exception exception){
                EMMALog.e(exception);
            }
        }
    }

    /**
     * Returns the held order as a map, or null when startOrder has not created one.
     */
    private Map<String, Object> parseOrderToMap(){
        if(currentOrder == null) return null;
        return currentOrder.toMap();
    }


    /**
     * Method to cancel an order
     */
    public void cancelOrder(String orderId){

        String[] userMailAndID = getEMMAController().getDataController().getUserMailAndID();
        String customerId;
        final String UNDEFINED = "Undefined";
        // With no known customer ID nothing is sent, and the caller is not told.
        if(userMailAndID[1].equals(UNDEFINED)) return;

        customerId = userMailAndID[1];

        String udid = getEMMAController().getDeviceController().getUDID();
        String deviceId = getEMMAController().getDeviceController().getAndroidDeviceId();

        // Falls back to "Undefined" when the platform gives no model name.
        String modelString = (Build.MODEL != null) ? Build.MODEL : UNDEFINED;

        Map<String, Object> baseRequestMap = getEMMAController().getWebServiceController().getBaseRequestMap();

        baseRequestMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UDID), udid);
        baseRequestMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE_ID), deviceId);
        baseRequestMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.DEVICE), modelString);

        baseRequestMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.ORDER_ID), orderId);
        baseRequestMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.CUSTOMER_ID), customerId);
        baseRequestMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.ESTADO), "1");

        // The cancel request sets its own timestamp here, while trackOrder leaves the timestamp to
        // the shared helpers.
        baseRequestMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.TIMESTAMP), EMMAUtils.getTimeStamp());

        if(getEMMAController().getDataController().loadInternalID()) {
            baseRequestMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.SDKUSERID), getEMMAController().getDataController().getInternalID());
        }

        if(baseRequestMap != null){
            try{
                JSONObject json = new JSONObject(baseRequestMap);
                //Config parameters
                Map<String,String> parameters = new HashMap<>();
                parameters.put("apiUser",EMMAConfig.getInstance(getEMMAController().getApplicationContext()).getApiUser());
                parameters.put("apiKey",EMMAConfig.getInstance(getEMMAController().getApplicationContext()).getApiKey());
                // Uses the update-purchase operation instead of trackOrder's add-purchase, with
                // the same credential parameters.
                parameters.put("operation",EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.UPDATEPURCHASE));
                parameters.put("json",json.toString());

                EMMALog.d("Canceling order (ID=7) withParam:" + baseRequestMap.toString());
                getEMMAController().getWebServiceController().callURL(getEMMAController().getApplicationContext(),parameters, Constants.EMMAStatusResponse, null, Constants.kUpdatePurchase);
            }
            catch (Exception exception){
                EMMALog.e(exception);
            }
        }
    }

    /**
     * Method to start creating an order
     * After that you need to use addProduct method to assign products to this order
     * @param orderId The order ID
     * @param customerId The customer ID. If null uses user's id
     * @param currency The currency code of the order (EUR,USD,GPB..)
     * @param couponCode The coupon code for the order (if applicable)
     */
    public void startOrder (final String orderId, final String customerId, final float totalPrice, final String currency, final String couponCode, Map<String, String> customParameters) {
        EMMALog.d("Starting order");

        // A previous order that was never tracked is dropped here, not sent.
        if(currentOrder != null){
            EMMALog.d("Emptying previous order");
            currentOrder = null;
        }

        String sentCustomerId = customerId;

        // A passed customer ID always wins. With null, the stored ID is used, so a stored "u42"
        // gives an order for "u42", while a stored "Undefined" leaves sentCustomerId null.
        if(customerId == null){
            String[] userMailAndID = getEMMAController().getDataController().getUserMailAndID();
            final String UNDEFINED = "Undefined";
            if(userMailAndID[1].equals(UNDEFINED)){
                sentCustomerId = null;
            }
            else {
                sentCustomerId = userMailAndID[1];
            }
        }

        // When no ID was found, currentOrder stays null, so later addProduct calls only log "Order
        // not started" and trackOrder sends no order fields.
        if(sentCustomerId != null){

            EMMALog.d("Creating order for customerID:"+sentCustomerId);
            currentOrder = new EMMAOrder(orderId,sentCustomerId,totalPrice,currency,couponCode, customParameters);
        }

    }

    /**
     * Method to add a product to the current order
     * The order needs to be started with the startOrder method
     * @param productCode The product ID
     * @param productName The product name
     * @param quantity The quantity of the product
     * @param unitPrice The price of a unit of the product
     */
    public void addProduct(final String productCode, final String productName, final float quantity, final float unitPrice, Map<String, String> customParameters){
        // Products go only into the held order; if startOrder did not create one, they are
        // discarded with a debug log.
        if(currentOrder != null){
            currentOrder.addProduct(productCode,productName,quantity,unitPrice, customParameters);
            EMMALog.d("Product added. CurrentOrder:" + currentOrder.toMap().toString());
        }
        else {
            EMMALog.d("Error: Order not started");
        }

    }

    /**
     * Lets the currency be changed after startOrder and before trackOrder; with no held order, the
     * call is ignored apart from a log line.
     */
    public void setCurrency(String currency) {
        if(currentOrder != null){
            currentOrder.setCurrency(currency);
        }
        else {
            EMMALog.d("Error: Order not started");
        }
    }
}
