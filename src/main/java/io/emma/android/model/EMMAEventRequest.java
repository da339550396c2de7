package io.emma.android.model;

import io.emma.android.interfaces.EMMARequestListener;

import java.util.Map;

/**
 * An event the host asks to track: its token (the event name), optional attributes, and an
 * optional listener that hears the request's progress under the custom id, or under the queued
 * object's id when no custom id is set.
 */
public class EMMAEventRequest {

    private String token;
    private Map<String, Object> attributes;
    private EMMARequestListener requestListener;
    private String customId;

    public EMMAEventRequest(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public EMMARequestListener getRequestListener() {
        return requestListener;
    }

    public void setRequestListener(EMMARequestListener requestListener) {
        this.requestListener = requestListener;
    }

    public String getCustomId() {
        return customId;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }
}
