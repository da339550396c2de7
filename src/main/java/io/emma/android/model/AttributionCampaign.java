package io.emma.android.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Campaign clicked through an attribution link, kept in a file while its attribution window
 * lasts. Its hash source (the link's "ecid" or "entw") identifies it.
 */
public class AttributionCampaign implements Serializable {

    private static final long serialVersionUID = 1L;

    private String hashSource;
    /**
     * Hours from creation during which events are attributed to this campaign.
     */
    private int attributionWindow;
    private Map<String, String> params;
    private Date created;
    private Date updated;

    public String getHashSource() {
        return hashSource;
    }

    public void setHashSource(String hashSource) {
        this.hashSource = hashSource;
    }

    public int getAttributionWindow() {
        return attributionWindow;
    }

    public void setAttributionWindow(int attributionWindow) {
        this.attributionWindow = attributionWindow;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getUpdated() {
        return updated;
    }

    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * The campaign as sent in the "e_attribution_ecid" attribute of queued events, with the keys
     * of the engagement click: e_ecid, e_attrw and e_params.
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("e_ecid", hashSource);
        json.addProperty("e_attrw", attributionWindow);
        if (params != null) {
            json.add("e_params", new Gson().toJsonTree(params));
        }
        return json;
    }

    /**
     * Same content as toJson, for the requests built with org.json.
     */
    public JSONObject toJsonLegacy() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("e_ecid", hashSource);
        json.put("e_attrw", attributionWindow);
        if (params != null) {
            json.put("e_params", new JSONObject(params));
        }
        return json;
    }
}
