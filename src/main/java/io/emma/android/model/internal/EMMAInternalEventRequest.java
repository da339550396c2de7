/*
 * Builds an event request whose name is cut to 255 characters and whose attributes start as an
 * empty map. The no-argument constructor throws, so one of the two real constructors must be used.
 * The public-request constructor delegates with the token as the name and isRule false, then
 * replaces the listener, attributes and custom id when they are given. The event is sent
 * immediately when it is a rule or when any string attribute contains "e_click_engagement", and it
 * is removed on error only when it is a rule.
 */
package io.emma.android.model.internal;

import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.model.EMMAEventRequest;

import java.util.HashMap;

public class EMMAInternalEventRequest extends EMMAObservableTransmitObject {

    private boolean isRule = false;

    public EMMAInternalEventRequest() {
        throw new UnsupportedOperationException();
    }

    public EMMAInternalEventRequest(int eid, EMMADevice currentDevice, String eventName, boolean isRule) {
        this.isRule = isRule;

        setEid(eid);

        // The empty map keeps hasImmediateAttributes safe to iterate when no attributes are
        // supplied later.
        setAttributes(new HashMap<String, Object>());
        setDevice(currentDevice);

        String cleanedEventName = cleanName(eventName);

        setValue(EMMAKeysController.ServerKey.EVENT_NAME, cleanedEventName);
        // Type and action are set as literals here; they match the values returned by getType and
        // getAction.
        setType("event");
        setAction("none");

    }


    public EMMAInternalEventRequest(int eid, EMMADevice currentDevice, EMMAEventRequest emmaEventRequest) {
        // Starts with isRule false; setRule(true) afterwards is the only path shown that also adds
        // the EMMA_RULES value.
        this(eid, currentDevice, emmaEventRequest.getToken(), false);
        if (emmaEventRequest.getRequestListener() != null) {
            setRequestListener(emmaEventRequest.getRequestListener());
        }
        if (emmaEventRequest.getAttributes() != null) {
            setAttributes(emmaEventRequest.getAttributes());
        }
        if (emmaEventRequest.getCustomId() != null) {
            setCustomId(emmaEventRequest.getCustomId());
        }

    }

    @Override
    public String getAction() {
        return "none";
    }

    @Override
    public String getType() {
        return "event";
    }

    private void setIsRule(boolean isRule) {
        this.isRule = isRule;
    }

    @Override
    public boolean isImmediateOperation() {
        return this.isRule() || hasImmediateAttributes();
    }

    @Override
    public boolean removeOnError() {
        return this.isRule();
    }

    private boolean hasImmediateAttributes() {
        // Only String values are tested, so a map with no string values never makes the event
        // immediate.
        for (Object o : getAttributtes().values()) {
            if (o instanceof String) {
                if (((String) o).contains("e_click_engagement")) {
                    return true;
                }
            }
        }
        return false;
    }

    private String cleanName(String s) {
        // A 300-character name keeps its first 255 characters; shorter names pass through
        // unchanged.
        return s.length() > 255 ? s.substring(0, 255) : s;
    }

    public boolean isRule() {
        return isRule;
    }

    /**
     * Adds EMMA_RULES "1" only when turning the flag on; setting false does not remove a value
     * already added.
     */
    public void setRule(boolean rule) {
        if (rule) {
            setValue(EMMAKeysController.ServerKey.EMMA_RULES, "1");
        }
        isRule = rule;
    }
}
