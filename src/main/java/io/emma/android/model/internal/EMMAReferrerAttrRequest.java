/*
 * Builds a request of type "attribution" with action "add" that carries install referrer data,
 * with device info but no user id. Unlike the other internal requests here, it reports false for
 * both the immediate and the remove-on-error flags.
 */
package io.emma.android.model.internal;

import com.google.gson.JsonObject;

public class EMMAReferrerAttrRequest extends EMMATransmitObject {

    public EMMAReferrerAttrRequest(EMMADevice currentDevice, JsonObject attributionData) {
        setDevice(currentDevice);
        setType(getType());
        setAction(getAction());
        prepareAttributionData(attributionData);
    }

    /**
     * This "type" entry lives in the params map and is separate from the object's own type,
     * "attribution". Both puts go straight into the live map, so a null attributionData is stored
     * as it is.
     */
    public void prepareAttributionData(JsonObject attributionData) {
        getParams().put("type", "google_referrer_api");
        getParams().put("attribution_data", attributionData);
    }

    @Override
    public boolean isImmediateOperation() {
        return false;
    }

    @Override
    public boolean removeOnError() {
        return false;
    }

    @Override
    public String getAction() {
        return "add";
    }

    @Override
    public String getType() {
        return "attribution";
    }
}
