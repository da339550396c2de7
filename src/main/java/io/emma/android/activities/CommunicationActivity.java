package io.emma.android.activities;

import android.app.Activity;

import io.emma.android.EMMA;
import io.emma.android.interfaces.EMMAInAppMessageInterface;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMAEventRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A base activity for common operations on all communication activities. (banner, fullscreens etc)
 *
 * TODO: Refactor communication activities to extend this one.
 */
public class CommunicationActivity extends Activity {

    /**
     * Tracks an automatic in-app event with the information related to a campaign.
     * @param campaignAction The action on this campaign (click, impression...)
     * @param communicationId an ID for the communication type (web_view, fullscreen...)
     * @param campaignId the id of the campaign the click/impression is going to be added to.
     */
    private static void sendInAppAutoEvent(String campaignAction, int communicationId, String campaignId) {
        // Every attribute value is a String; communicationId is converted with String.valueOf. A
        // null campaignId is stored as a null value, which HashMap accepts.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("e_inapp_type", campaignAction);
        map.put("e_inapp_communication_id", String.valueOf(communicationId));
        map.put("e_inapp_campaign_id", campaignId);

        // Clicks and impressions share the single event name "emma_auto_event" and are told apart
        // only by the "e_inapp_type" attribute.
        EMMAEventRequest autoEvent = new EMMAEventRequest("emma_auto_event");
        autoEvent.setAttributes(map);
        EMMA.getInstance().trackEvent(autoEvent);
    }

    /**
     * Sends a click to be tracked for a campaign
     * @param communicationId an ID for the communication type (web_view, fullscreen...)
     * @param campaignId the id of the campaign the click is going to be added to.
     */
    public static void sendClick(int communicationId, String campaignId){
        sendInAppAutoEvent("e_click", communicationId, campaignId);
    }

    /**
     * Sends an impression to be tracked for a campaign
     * @param communicationId an ID for the communication type (web_view, fullscreen...)
     * @param campaignId the id of the campaign the impression is going to be added to.
     */
    public static void sendImpression(int communicationId, String campaignId){
        sendInAppAutoEvent("e_impression", communicationId, campaignId);
    }

    /**
     * Calls onShown on every registered listener. A null set or a null entry is skipped. An
     * exception thrown by one listener propagates and stops the remaining ones.
     */
    public static void invokeShownListeners(EMMACampaign campaign) {
        Set<EMMAInAppMessageInterface> listeners = EMMA.getInstance().getInAppListeners();

        if (listeners != null){
            for(EMMAInAppMessageInterface listener : listeners){
                if (listener != null)
                    listener.onShown(campaign);
            }
        }
    }

    /**
     * Same null handling as invokeShownListeners, calling onHide.
     */
    public static void invokeHideListeners(EMMACampaign campaign) {
        Set<EMMAInAppMessageInterface> listeners = EMMA.getInstance().getInAppListeners();

        if (listeners != null) {
            for (EMMAInAppMessageInterface listener : listeners) {
                if (listener != null)
                    listener.onHide(campaign);
            }
        }
    }

    /**
     * Same null handling as invokeShownListeners, calling onClose on every listener.
     */
    public static void invokeCloseListener(EMMACampaign campaign) {
        Set<EMMAInAppMessageInterface> listeners = EMMA.getInstance().getInAppListeners();

        if (listeners != null) {
            for (EMMAInAppMessageInterface listener : listeners) {
                if (listener != null)
                    listener.onClose(campaign);
            }
        }
    }

}
