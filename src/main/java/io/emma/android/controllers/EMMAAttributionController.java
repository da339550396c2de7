/*
 * Turns deep-link URLs into attribution campaigns and attaches the ones still valid to outgoing
 * events. trackAttributionIfNeeded parses the query and classifies the link as retargeting (ecid,
 * aw, rt=true) or basic (entw). It then sends a click event through EMMA.getInstance().trackEvent.
 * Only retargeting campaigns are also stored, keyed by hash source, through EMMADataController.
 * Later, both addAttributionCampaignIfNeeded overloads read the stored campaigns, add those within
 * their window under e_attribution_ecid and delete expired ones. syncObject serializes this
 * read-and-prune step and the constructor's move of a single legacy campaign into the keyed store.
 */
package io.emma.android.controllers;

import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import io.emma.android.EMMA;
import io.emma.android.model.AttributionCampaign;
import io.emma.android.model.EMMAEventRequest;
import io.emma.android.model.internal.EMMATransmitObject;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;
import io.emma.android.utils.EMMAUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class EMMAAttributionController extends EMMABaseController {

    private final Object syncObject = new Object();

    /**
     * Hosts accepted as powlinks by substring match; they are checked before the domains
     * configured for the app.
     */
    private final String[] defaultPowlinkDomains = new String[]{
            "deeplink.example",
            "deeplink-beta.example",
            "deeplink-pre.example",
            "dl-short.example"
    };

    /**
     * Keys stripped from the query map before it becomes campaign params: ecid and aw carry hash
     * source and window, rt marks retargeting, and entw is the basic hash source.
     */
    private final String[] reservedUrlParams = new String[]{
            "ecid",
            "aw",
            "rt",
            "entw"
    };

    private EMMADataController dataController;

    public EMMAAttributionController(EMMAController emmaController) {
        super(emmaController);
        this.dataController = emmaController.getDataController();
        // Runs on every construction; it does nothing once the legacy campaign has been moved.
        migrateAttributionCampaign();
    }

    public void trackAttributionIfNeeded(Uri data) {
        Map<String, String> paramsMap = getUrlParams(data);
        // A URL without a query yields an empty map, so nothing is tracked.
        if (paramsMap.size() > 0) {
            // Retargeting is tested first, so a URL carrying ecid, aw, rt=true and entw is handled
            // only as retargeting.
            if (isReTargetingUrl(data, paramsMap)){
                treatReTargetingAttr(paramsMap);
            } else if (isBasicUrl(data, paramsMap)){
                treatBasicAttr(paramsMap);
            }
        }
    }

    public void treatReTargetingAttr(Map<String, String> params){
        try {
            // A missing or non-numeric aw makes parseInt throw here, before any click is sent or
            // stored.
            AttributionCampaign campaign = createRetargetingCampaign(params);
            sendEngagementClick(campaign);
            // Stored only after the click event is sent; the hash source is the key.
            createOrUpdateCampaign(campaign);
        } catch (NumberFormatException ne){
            EMMALog.e("Invalid attribution window");
        }
    }

    private AttributionCampaign createRetargetingCampaign(Map<String, String> params){
        AttributionCampaign campaign = new AttributionCampaign();
        campaign.setHashSource(params.get("ecid"));
        campaign.setAttributionWindow(Integer.parseInt(params.get("aw")));
        // Removal edits the passed map in place, so the caller's map loses the reserved keys too;
        // aw is read before this.
        removeReservedUrlParams(params);
        campaign.setParams(params);
        return campaign;
    }

    private AttributionCampaign createBasicCampaign(Map<String, String> params){
        AttributionCampaign campaign = new AttributionCampaign();
        campaign.setHashSource(params.get("entw"));
        removeReservedUrlParams(params);
        campaign.setParams(params);
        return campaign;
    }

    /**
     * Basic clicks are sent but never stored, so they never appear in e_attribution_ecid.
     */
    public void treatBasicAttr(Map<String, String> params){
        AttributionCampaign clickedCampaign = createBasicCampaign(params);
        sendBasicClick(clickedCampaign);
    }

    private void addNewCampaign(AttributionCampaign currentAttributionCampaign){
            currentAttributionCampaign.setCreated(EMMAUtils.getDefaultDate());
            dataController.saveAttributionCampaigns(currentAttributionCampaign);
    }

    private void updateCampaign(AttributionCampaign currentAttributionCampaign, AttributionCampaign savedAttributionCampaign){
            // Keeping the saved creation date measures the window from the first click. Example: a
            // 24-hour window first clicked at 10:00 and clicked again next day at 09:00 still
            // expires at 10:00 that day.
            currentAttributionCampaign.setCreated(savedAttributionCampaign.getCreated());
            currentAttributionCampaign.setUpdated(EMMAUtils.getDefaultDate());
            dataController.saveAttributionCampaigns(currentAttributionCampaign);
    }

    private boolean currentHasValidWindow(AttributionCampaign attributionCampaign) {
        boolean hasValidWindow = false;
        if (attributionCampaign != null) {
            // The window is added as hours, and the campaign counts as valid while now is strictly
            // before the end. Example: created at 12:00 with aw 48, it is valid until just before
            // 12:00 two days later.
            Date newWindowTime = EMMAUtils.addHoursToDate(attributionCampaign.getCreated(), attributionCampaign.getAttributionWindow());
            hasValidWindow =  EMMAUtils.getDefaultDate().before(newWindowTime);
        }
        return hasValidWindow;
    }

    private HashMap<String, AttributionCampaign> getCurrentAttributionCampaigns() {
        return dataController.getAttributionCampaigns();
    }

    public void addAttributionCampaignIfNeeded(EMMATransmitObject eventObject) {
        JsonArray validAttrCampaigns = getEMMAController().getAttributionController().getValidAttrCampaigns();
        if (validAttrCampaigns.size() > 0) {
            Map<String, Object> attrMap = new HashMap<>();
            // Existing attributes are copied into a new map, so they are kept alongside
            // e_attribution_ecid when the map is replaced.
            if (eventObject.getAttributtes() != null) {
                attrMap.putAll(eventObject.getAttributtes());
            }
            attrMap.put("e_attribution_ecid", validAttrCampaigns);
            eventObject.setAttributes(attrMap);
        }
    }

    public void addAttributionCampaignIfNeeded(Map<String, Object> paramsMap) {
        JSONArray validAttrCampaigns = getEMMAController().getAttributionController().getValidAttrCampaignsLegacy();
        if (validAttrCampaigns.length() > 0) {
            Map<String, Object> attrMap = new HashMap<>();
            // The existing attributes value is cast to HashMap and merged before the campaigns are
            // added under the same server key.
            if (paramsMap.containsKey(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.EVENT_ATTRIBUTES))) {
                attrMap.putAll((HashMap<String, Object>) paramsMap.get(
                        EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.EVENT_ATTRIBUTES)));
            }
            attrMap.put("e_attribution_ecid", validAttrCampaigns);
            paramsMap.put(EMMAKeysController.getInstance().getKey(EMMAKeysController.ServerKey.EVENT_ATTRIBUTES), attrMap);
        }
    }



    private JsonArray getValidAttrCampaigns() {
        synchronized (syncObject){
            HashMap<String, AttributionCampaign> currentAttributionCampaignList = getCurrentAttributionCampaigns();
            JsonArray validAttributions = new JsonArray();
            // Reading also prunes: each non-null campaign in its window is serialized, and expired
            // ones are deleted from storage.
            for (AttributionCampaign attrCampaign : currentAttributionCampaignList.values()) {
                if (attrCampaign != null) {
                    if (currentHasValidWindow(attrCampaign)) {
                        validAttributions.add(attrCampaign.toJson());
                    } else {
                        dataController.removeAttributionCampaign(attrCampaign.getHashSource());
                    }
                }
            }
            return validAttributions;
        }
    }

    private JSONArray getValidAttrCampaignsLegacy() {
        synchronized (syncObject) {
            HashMap<String, AttributionCampaign> currentAttributionCampaignList = getCurrentAttributionCampaigns();
            JSONArray attrJson = new JSONArray();
            try {

                for (AttributionCampaign attrCampaign : currentAttributionCampaignList.values()) {
                    if (attrCampaign != null) {
                        if (currentHasValidWindow(attrCampaign)) {

                            attrJson.put(attrCampaign.toJsonLegacy());
                        } else {
                            dataController.removeAttributionCampaign(attrCampaign.getHashSource());
                        }
                    }
                }
            } catch (Exception e) {
                EMMALog.e("Error creating attribution campaign json");
            }
            return attrJson;
        }
    }

    private void sendEngagementClick(AttributionCampaign currentAttrCampaign) {
        Map<String, Object> mapToSend = new HashMap<>();
        mapToSend.put("e_attribution_type", "e_click_engagement");
        mapToSend.put("e_ecid", currentAttrCampaign.getHashSource());
        // Only engagement clicks carry the window as e_attrw; basic clicks omit it.
        mapToSend.put("e_attrw", currentAttrCampaign.getAttributionWindow());
        Map<String, String> params = currentAttrCampaign.getParams();
        if (params == null) {
            params = new HashMap<>();
        }
        // Params are sent as a JSON tree, which is an empty object when the campaign has none.
        mapToSend.put("e_params", new Gson().toJsonTree(params));
        EMMAEventRequest eventRequest = new EMMAEventRequest("emma_auto_event");
        eventRequest.setAttributes(mapToSend);
        EMMA.getInstance().trackEvent(eventRequest);
    }

    private void sendBasicClick(AttributionCampaign currentAttrCampaign) {
        Map<String, Object> mapToSend = new HashMap<>();
        mapToSend.put("e_attribution_type", "e_click_basic");
        mapToSend.put("e_ecid", currentAttrCampaign.getHashSource());
        Map<String, String> params = currentAttrCampaign.getParams();
        if (params == null) {
            params = new HashMap<>();
        }
        mapToSend.put("e_params", new Gson().toJsonTree(params));
        EMMAEventRequest eventRequest = new EMMAEventRequest("emma_auto_event");
        eventRequest.setAttributes(mapToSend);
        EMMA.getInstance().trackEvent(eventRequest);
    }

    /**
     * Host matching uses contains, so a host such as app.deeplink.example matches
     * deeplink.example; built-in domains are checked before configured ones.
     */
    public boolean isValidPowlink(Uri data){
        String host = data.getHost();
        for (String domain: defaultPowlinkDomains){
            if (host.contains(domain)){
                return true;
            }
        }

        EMMAConfig config = EMMAConfig.getInstance(getEMMAController().getApplicationContext());
        // Compare against the list of powlink domains configured for the app
        String[] domains = config.getPowlinkDomains();
        if (domains != null && domains.length > 0){
            for (String domain: domains){
                if (host.contains(domain)){
                    return true;
                }
            }
        }

        return false;
    }

    public boolean isReTargetingUrl(Uri data, Map<String, String> params){

        // Non-web addresses such as custom-scheme links are accepted without a domain check, while
        // web addresses must be powlinks.
        if (!isReTargeting(params)){
            return false;
        } else if (!EMMAUrlUtils.isWebAddress(data.toString())){
            return true;
        }

        return isValidPowlink(data);
    }

    public boolean isBasicUrl(Uri dataUrl, Map<String,String> params){
        // Web addresses must also be powlinks; a custom-scheme link passes this check and then
        // needs only the entw key.
        if (EMMAUrlUtils.isWebAddress(dataUrl.toString()) && !isValidPowlink(dataUrl)){
            return false;
        } else if (!params.containsKey("entw")){
            return false;
        }
        return true;
    }

    private boolean isReTargeting(Map<String,String> params){
        // rt must equal exactly "true", so values such as "TRUE" or "1" are not retargeting.
        return (params.size() > 0 && params.containsKey("ecid") &&
        params.containsKey("aw") && params.containsKey("rt") &&
        params.get("rt").equals("true"));
    }

    private void migrateAttributionCampaign() {
        // A campaign from the older single-campaign storage is removed there and re-saved into the
        // keyed store.
        AttributionCampaign oldCampaign = dataController.getAttributionCampaign();
        if (oldCampaign != null) {
            dataController.removeAttributionCampaign();
            synchronized (syncObject){
                dataController.saveAttributionCampaigns(oldCampaign);
            }
        }
    }

    private void createOrUpdateCampaign(AttributionCampaign clickedCampaign){
        AttributionCampaign savedAttrCampaign =
                getCurrentAttributionCampaigns().get(clickedCampaign.getHashSource());

        // The hash source lookup decides between update and add, so a repeated ecid overwrites one
        // entry.
        if (savedAttrCampaign != null){
            updateCampaign(clickedCampaign,savedAttrCampaign);
        } else {
            addNewCampaign(clickedCampaign);
        }
    }

    private Map<String, String> getUrlParams(Uri dataUrl){
        Map<String, String> params = new HashMap<>();
        String query = dataUrl.getQuery();
        if (query != null) {
            // Android's getQueryParameter returns the first decoded value, so for a repeated key
            // only the first value is kept.
            Set<String> keys = dataUrl.getQueryParameterNames();
            for (String key : keys) {
                String value = dataUrl.getQueryParameter(key);
                if (value != null) {
                    params.put(key, value);
                }
            }
        }

        return params;
    }

    private void removeReservedUrlParams(Map<String,String> params){
        for (String param: reservedUrlParams){
            if (params.containsKey(param)){
                params.remove(param);
            }
        }
    }

}
