/*
 * Turns the native-ad parts of an API response into EMMANativeAd objects. Each ad goes either to
 * an in-app plugin available for its template or to the app listener registered for that template
 * id. An ad is kept only if its response has fields and it passes a per-campaign display limit
 * counted in the data controller. In a batch, the template of the first kept ad decides the route
 * for the whole batch, and a plugin is shown only that first ad. The listener maps are created on
 * first registration, so they stay null until then.
 */
package io.emma.android.controllers;

import android.text.TextUtils;

import io.emma.android.interfaces.EMMABatchNativeAdInterface;
import io.emma.android.interfaces.EMMANativeAdInterface;
import io.emma.android.model.EMMANativeAd;
import io.emma.android.model.EMMAResponse;
import io.emma.android.model.internal.EMMANativeAdFieldResponse;
import io.emma.android.model.internal.EMMANativeAdResponse;
import io.emma.android.plugins.EMMAInAppPlugin;
import io.emma.android.utils.EMMALog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EMMANativeAdController extends EMMABaseController{

    private Map<String, EMMANativeAdInterface> nativeAdInterfaces;
    private Map<String, EMMABatchNativeAdInterface> batchNativeAdsInterfaces;

    EMMANativeAdController(EMMAController controller) {
        super(controller);
    }

    public void treatNativeAdResponse(EMMAResponse response, String status) {
        if (response == null) {
            return;
        }

        // When a response carries both a single ad and a batch, only the single ad is handled.
        if(response.nativeAdResponse != null){
            treatSimpleNativeAdResponse(response.nativeAdResponse);
        } else if(response.nativeAdsResponse != null) {
            treatBatchNativeAdResponse(response.nativeAdsResponse);
        }
    }

    private void processPlugin(EMMANativeAd emmaNativeAd){
        EMMAInAppPluginController inAppPluginController = getEMMAController().getInAppPluginController();
        EMMAInAppPlugin plugin = inAppPluginController.getInAppPlugin(emmaNativeAd.getTemplateId());
        try{
            plugin.show(getEMMAController().getCurrentActivity(),emmaNativeAd);
        }catch (Exception e){
            EMMALog.e(e);
        }
    }

    private void treatBatchNativeAdResponse (List<EMMANativeAdResponse> batchResponse) {

        if (!batchResponse.isEmpty()) {

            List<EMMANativeAd> processingBatchAds = new ArrayList<>();

            // isValidFrequency counts an ad as it checks it, so every ad kept in this loop has its
            // counter raised before routing is decided.
            for (EMMANativeAdResponse nativeAdResponse : batchResponse) {
                EMMANativeAd processedAd = parseNativeAdResponse(nativeAdResponse);
                if (processedAd != null && isValidFrequency(processedAd.getCampaignID(), processedAd.getTemplateId(),processedAd.getTimes())) {
                    processingBatchAds.add(processedAd);
                }
            }

            if (!processingBatchAds.isEmpty()) {

                // Only the first kept ad's template is used; ads with other templates in the same
                // batch follow its route.
                String nativeAdTemplateId = processingBatchAds.get(0).getTemplateId();
                boolean isInApp = getEMMAController().getInAppPluginController().isAvailablePlugin(nativeAdTemplateId);
                if (isInApp){
                    processPlugin(processingBatchAds.get(0));
                }else if(!processingBatchAds.isEmpty()){
                    // With no batch listener for that template, the batch is dropped without a
                    // log.
                    if (batchNativeAdsInterfaces != null && batchNativeAdsInterfaces.containsKey(nativeAdTemplateId)) {
                        batchNativeAdsInterfaces.get(nativeAdTemplateId).onBatchReceived(processingBatchAds);
                    }
                }
            }

        }

    }

    private void treatSimpleNativeAdResponse(EMMANativeAdResponse nativeAdResponse) {

        EMMANativeAd emmaNativeAd = parseNativeAdResponse(nativeAdResponse);
        if(emmaNativeAd == null){
            return;
        }
        // The frequency counter is raised here even when neither a plugin nor a listener exists
        // for the template.
        if (isValidFrequency(emmaNativeAd.getCampaignID(),emmaNativeAd.getTemplateId(),emmaNativeAd.getTimes())) {
            boolean isInApp = getEMMAController().getInAppPluginController().isAvailablePlugin(emmaNativeAd.getTemplateId());
            if (isInApp){
                processPlugin(emmaNativeAd);
            }else if (nativeAdInterfaces != null && nativeAdInterfaces.containsKey(emmaNativeAd.getTemplateId())) {
                // The response template id is the same value set on the ad during parsing, so this
                // matches the containsKey check above.
                nativeAdInterfaces.get(nativeAdResponse.getNativeAdTemplateId()).onReceived(emmaNativeAd);
            }
        }
    }

    private EMMANativeAd parseNativeAdResponse(EMMANativeAdResponse nativeAdResponse) {

        EMMANativeAd nativeAd = new EMMANativeAd();

        nativeAd.setTemplateId(nativeAdResponse.getNativeAdTemplateId());
        try {
            // A missing or non-numeric campaign id becomes 0, so all such ads of one template
            // share a single frequency counter.
            nativeAd.setCampaignID(Integer.parseInt(nativeAdResponse.getCampaignId()));
        } catch (Exception e) {
            nativeAd.setCampaignID(0);
        }
        nativeAd.setTimes(nativeAdResponse.getTimes());
        nativeAd.setCanClose(nativeAdResponse.getCanClose());
        nativeAd.setShowOn(nativeAdResponse.getShowOn());
        nativeAd.setTag(nativeAdResponse.getTag());

        // A null or empty call-to-action leaves the campaign URL unset.
        if (!TextUtils.isEmpty(nativeAdResponse.getCta())) {
            nativeAd.setCampaignUrl(nativeAdResponse.getCta());
        }

        // An ad whose response has no fields is discarded as null, even though the other
        // properties were already set. Both callers skip null.
        if (nativeAdResponse.getFields() != null) {
            nativeAd.setFields(EMMANativeAdFieldResponse.parseFields(nativeAdResponse.getFields()));
        }else{
            return null;
        }
        return nativeAd;
    }

    public void addNativeAdInterface(EMMANativeAdInterface nativeAdsInterface, String nativeAdsTemplateId) {
        if (nativeAdInterfaces == null) {
            nativeAdInterfaces = new HashMap<>();
        }
        // Registering again for the same template replaces the previous listener.
        nativeAdInterfaces.put(nativeAdsTemplateId, nativeAdsInterface);
    }

    public void addBatchNativeAdInterface(EMMABatchNativeAdInterface nativeAdsInterface, String nativeAdsTemplateId) {
        if (batchNativeAdsInterfaces == null) {
            batchNativeAdsInterfaces = new HashMap<>();
        }
        batchNativeAdsInterfaces.put(nativeAdsTemplateId, nativeAdsInterface);
    }

    /**
     * A times value of 0 means no limit and leaves no counter. The key holds the next showing
     * number, starting at 1. With times=2, the checks read 1 and 2 and pass (storing 2 and 3), and
     * the third check reads 3 and fails. So an ad is allowed exactly times showings.
     */
    private boolean isValidFrequency(Integer campaignId,String templateId,int times){
        if(times == 0) {
            return true;
        }
        String key = "EMMA_native_ad_" + templateId + "_" + campaignId;
        EMMAController controller = getEMMAController();
        int value = controller.getDataController().getIntValueFromKey(key,1);
        if(value <= times){
            controller.getDataController().applyIntValueToKey(key,value + 1);
            return true;
        }
        return false;
    }

    public void removeNativeAdInterface(EMMANativeAdInterface nativeAdsInterface) {
        // Removing from values() deletes a single mapping holding this listener. If it was
        // registered under several templates, the others stay.
        if (nativeAdInterfaces != null) nativeAdInterfaces.values().remove(nativeAdsInterface);
    }

    public void removeBatchNativeAdInterface(EMMABatchNativeAdInterface nativeAdsInterface) {
        if (batchNativeAdsInterfaces != null) batchNativeAdsInterfaces.values().remove(nativeAdsInterface);
    }

}
