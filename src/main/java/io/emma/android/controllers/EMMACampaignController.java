/*
 * Routes in-app campaigns between client requests, server responses and the six format controllers
 * it builds in its constructor. A client call to getInAppMessage registers the given listener and
 * puts an internal request on the operation queue. Answers come back through treatInAppResponse,
 * which drops any whose request id is not a value in the requested-messages map, maps the response
 * type and action to a campaign type, and hands the parsed campaign to the matching controller.
 * Rules pushed through onRuleReceived replace whatever rule campaign is on screen. Display code
 * calls the invoke methods to notify the listeners in the shared listener set.
 */
package io.emma.android.controllers;

import android.text.TextUtils;

import io.emma.android.enums.CommunicationTypes;
import io.emma.android.interfaces.EMMABatchNativeAdInterface;
import io.emma.android.interfaces.EMMAInAppMessageInterface;
import io.emma.android.interfaces.EMMANativeAdInterface;
import io.emma.android.interfaces.EMMARuleHandler;
import io.emma.android.model.EMMAAdBallCampaign;
import io.emma.android.model.EMMABannerCampaign;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMAInAppRequest;
import io.emma.android.model.EMMANativeAd;
import io.emma.android.model.EMMANativeAdRequest;
import io.emma.android.model.EMMAResponse;
import io.emma.android.model.EMMAStartViewCampaign;
import io.emma.android.model.EMMAStripCampaign;
import io.emma.android.model.internal.EMMAInAppResponse;
import io.emma.android.model.internal.EMMAInternalAdballRequest;
import io.emma.android.model.internal.EMMAInternalBannerRequest;
import io.emma.android.model.internal.EMMAInternalCancelCouponRequest;
import io.emma.android.model.internal.EMMAInternalCouponRequest;
import io.emma.android.model.internal.EMMAInternalCouponValidRedeems;
import io.emma.android.model.internal.EMMAInternalNativeAdRequest;
import io.emma.android.model.internal.EMMAInternalRedeemCouponRequest;
import io.emma.android.model.internal.EMMAInternalStartViewRequest;
import io.emma.android.model.internal.EMMAInternalStripRequest;
import io.emma.android.model.internal.EMMARule;
import io.emma.android.utils.EMMALog;
import io.emma.android.utils.EMMAUrlUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Implementing EMMARuleHandler lets the rule machinery push rules here through onRuleReceived.
 */
public class EMMACampaignController extends EMMABaseController implements EMMARuleHandler {

    /**
     * The six sub-controllers below are created once in the constructor with the same
     * EMMAController and are never reassigned here, so their getters never return null.
     */
    private EMMABannerController bannerController;
    private EMMAAdBallController adBallController;
    private EMMAStripController stripController;
    private EMMACouponsController couponsController;
    private EMMANativeAdController nativeAdController;
    private EMMAWebViewController webViewController;

    /**
     * Set at the end of showRule and cleared by cleanRules, so it points at the rule whose
     * campaign may still be on screen.
     */
    private EMMARule currentRule; //Always keep reference to last EMMARule

    //Save the interfaces in a Set so the same listener is not added twice
    private CopyOnWriteArraySet<EMMAInAppMessageInterface> inAppMessages;

    //Save the in app requested messages to ignore received messages that were not requested
    private HashMap<String, String> requestedInAppMessages;

    /**
     * All six controllers are built eagerly, so routing methods can call any getter without a null
     * check.
     */
    EMMACampaignController(final EMMAController controller) {
        super(controller);
        bannerController = new EMMABannerController(controller);
        stripController = new EMMAStripController(controller);
        adBallController = new EMMAAdBallController(controller);
        couponsController = new EMMACouponsController(controller);
        nativeAdController = new EMMANativeAdController(controller);
        webViewController = new EMMAWebViewController(controller);
    }

    //Show the given rules
    private void showRule(EMMARule rule) {
        // The previous rule's startview or adball is closed first so the new rule's campaign does
        // not sit on top of it.
        cleanRules();

        //Show startview if is the rule campaign, ensures web view is shown and not overwritten
        if (rule.getCampaign().getClass().equals(EMMAStartViewCampaign.class)) {
            getWebViewController().treatWebViewResponse(rule.getCampaign());
        } else {
            show(rule.getCampaign());
        }

        //Set current rule
        this.currentRule = rule;
    }

    /**
     * Only startview and adball campaigns are actively closed; a banner or strip from the current
     * rule stays on screen and only the reference is dropped. With no current rule this does
     * nothing.
     */
    public void cleanRules() {

        if (currentRule != null) {
            EMMACampaign campaign = currentRule.getCampaign();

            if (campaign instanceof EMMAStartViewCampaign) {
                getWebViewController().closeWebView();
            }

            if (campaign instanceof EMMAAdBallCampaign) {
                getAdBallController().closeAdBall();
            }

            //Reset current rule
            currentRule = null;
        }
    }

    /**
     * Independent ifs rather than else-if, but the four types are disjoint in practice. Coupon and
     * native ad campaigns, and a null campaign, match nothing and are silently ignored.
     */
    public void show(final EMMACampaign campaign) {
        if (campaign instanceof EMMAStartViewCampaign) {
            getWebViewController().showStartView((EMMAStartViewCampaign) campaign);
        }
        if (campaign instanceof EMMABannerCampaign) {
            getBannerController().showBanner((EMMABannerCampaign) campaign);
        }
        if (campaign instanceof EMMAStripCampaign) {
            getStripController().showStrip((EMMAStripCampaign) campaign);
        }
        if (campaign instanceof EMMAAdBallCampaign) {
            getAdBallController().show((EMMAAdBallCampaign) campaign);
        }
    }

    @Override
    public void onRuleReceived(EMMARule rule) {
        // Every rule replaces the previous one; there is no queue of pending rules.
        showRule(rule);
    }

    /**
     * Auto events
     */

    public void sendClick(int communicationId, EMMACampaign campaign) {
        // Builds the auto-event payload with every id turned into a string. For example,
        // communicationId 3 and campaign id 42 give e_inapp_type "e_click",
        // e_inapp_communication_id "3" and e_inapp_campaign_id "42". The campaign must not be
        // null, since getCampaignID is called on it.
        Map<String, Object> params = new HashMap<>();
        params.put("e_inapp_type", "e_click");
        params.put("e_inapp_communication_id", String.valueOf(communicationId));
        params.put("e_inapp_campaign_id", String.valueOf(campaign.getCampaignID()));

        getEMMAController().getEventController().trackEvent("emma_auto_event", params, false);
    }

    public void sendImpression(int communicationId, EMMACampaign campaign) {
        // Same payload as sendClick except for the e_impression type, tracked under the same
        // "emma_auto_event" name.
        Map<String, Object> params = new HashMap<>();
        params.put("e_inapp_type", "e_impression");
        params.put("e_inapp_communication_id", String.valueOf(communicationId));
        params.put("e_inapp_campaign_id", String.valueOf(campaign.getCampaignID()));

        getEMMAController().getEventController().trackEvent("emma_auto_event", params, false);
    }

    /**
     * In App messaging client methods
     */

    public void getInAppMessage(EMMAInAppRequest params, EMMAInAppMessageInterface inAppMessageLister) {

        //Check if request received is a native ad request
        if (params instanceof EMMANativeAdRequest) {

            // For native ads the listener is keyed by template id in the native ad controller, and
            // isBatch chooses between the batch and single registries. A listener of the wrong
            // interface is only logged, not registered, and the request is still sent at the end.
            EMMANativeAdRequest nativeAdRequest = (EMMANativeAdRequest) params;

            //Log if template a id is not present
            if (nativeAdRequest.getTemplateId() == null) {
                // Returning here is the only path that skips enqueuing, so a native ad request
                // without a template id never reaches the server.
                EMMALog.d("Request params cannot be null. Template id is mandatory");
                return;
            } else {
                if (inAppMessageLister != null) {
                    //Check if is a batch
                    if (nativeAdRequest.isBatch()) {
                        if (inAppMessageLister instanceof EMMABatchNativeAdInterface) {
                            EMMABatchNativeAdInterface batchNativeAdLister = (EMMABatchNativeAdInterface) inAppMessageLister;
                            addNativeAdBatchInterface(batchNativeAdLister, nativeAdRequest.getTemplateId());
                        } else {
                            // No listener is stored, yet the request still goes out below, so the
                            // answer can arrive with nobody registered for it.
                            EMMALog.d("Batch native ad must be implement EMMABatchNativeAdInterface");
                        }
                    } else {
                        //Check if has implemented EMMANativeAdInterface
                        if (inAppMessageLister instanceof EMMANativeAdInterface) {
                            EMMANativeAdInterface nativeAdLister = (EMMANativeAdInterface) inAppMessageLister;
                            addNativeAdInterface(nativeAdLister, nativeAdRequest.getTemplateId());
                        } else {
                            EMMALog.d("Native ad must be implement EMMANativeAdInterface");
                        }
                    }
                }
            }

        } else if (inAppMessageLister != null) {
            // Any non-native request adds its listener to the shared set, where it receives
            // callbacks for every in-app campaign, not just this request.
            addInAppMessageInterface(inAppMessageLister);
        }
        // Reached even with a null listener, so a request can be sent without registering a
        // callback.
        getInAppMessage(params);
    }

    private void getInAppMessage(EMMAInAppRequest params) {
        // Each case wraps the public request with the user id and device and adds it to the
        // operation queue, which does the actual sending. Types with no case are ignored, and a
        // null type throws NullPointerException because Java switches on enums dereference the
        // value.
        switch (params.getType()) {
            case STARTVIEW:
                EMMAInternalStartViewRequest startViewInternalRequest =
                        new EMMAInternalStartViewRequest(getEMMAController().getUserController().getUserId(),
                                getEMMAController().getDevice(), params);
                getEMMAController().getOperationQueue().addObjectToQueue(startViewInternalRequest);
                break;
            case ADBALL:
                EMMAInternalAdballRequest adBallRequest =
                        new EMMAInternalAdballRequest(getEMMAController().getUserController().getUserId(),
                                getEMMAController().getDevice(), params);
                getEMMAController().getOperationQueue().addObjectToQueue(adBallRequest);
                break;
            case BANNER:
                EMMAInternalBannerRequest bannerRequest =
                        new EMMAInternalBannerRequest(getEMMAController().getUserController().getUserId(),
                                getEMMAController().getDevice(), params);
                getEMMAController().getOperationQueue().addObjectToQueue(bannerRequest);
                break;
            case STRIP:
                EMMAInternalStripRequest stripRequest =
                        new EMMAInternalStripRequest(getEMMAController().getUserController().getUserId(),
                                getEMMAController().getDevice(), params);
                getEMMAController().getOperationQueue().addObjectToQueue(stripRequest);
                break;
            case COUPON:
                EMMAInternalCouponRequest couponsRequest =
                        new EMMAInternalCouponRequest(getEMMAController().getUserController().getUserId(),
                               getEMMAController().getDevice(), getEMMAController().getDataController().getCustomerId(), params);
                getEMMAController().getOperationQueue().addObjectToQueue(couponsRequest);
                break;
            case REDEEM_COUPON:
                //Check if coupon id is not null
                if (params.getInAppMessageId() != null) {
                    EMMAInternalRedeemCouponRequest redeemCouponsRequest = new EMMAInternalRedeemCouponRequest(getEMMAController().getUserController().getUserId(),
                            getEMMAController().getDevice(), getEMMAController().getDataController().getCustomerId(), params);
                    getEMMAController().getOperationQueue().addObjectToQueue(redeemCouponsRequest);
                } else {
                    EMMALog.d("Redeem coupon operation needs coupon id parameter");
                }
                break;
            case CANCEL_COUPON:
                //Check if coupon id is not null
                if (params.getInAppMessageId() != null) {
                    EMMAInternalCancelCouponRequest cancelCouponRequest = new EMMAInternalCancelCouponRequest(getEMMAController().getUserController().getUserId(),
                            getEMMAController().getDevice(), getEMMAController().getDataController().getCustomerId(), params);
                    getEMMAController().getOperationQueue().addObjectToQueue(cancelCouponRequest);
                } else {
                    EMMALog.d("Cancel coupon operation needs coupon id parameter");
                }
                break;
            case COUPON_VALID_REDEEMS:
                //Check if coupon id is not null
                if (params.getInAppMessageId() != null) {
                    EMMAInternalCouponValidRedeems validRedeems = new EMMAInternalCouponValidRedeems(getEMMAController().getUserController().getUserId(),
                            getEMMAController().getDevice(), getEMMAController().getDataController().getCustomerId(), params);
                    getEMMAController().getOperationQueue().addObjectToQueue(validRedeems);
                } else {
                    EMMALog.d("Valid validRedeems coupon operation needs coupon id parameter");
                }
                break;
            case NATIVEAD:
                // A request typed NATIVEAD but not built as EMMANativeAdRequest has no template id
                // to read, so it is dropped before the cast.
                if (!(params instanceof EMMANativeAdRequest)) {
                    EMMALog.d("Native ad request must be instance of EMMANativeAdRequest");
                    return;
                }
                //Check if template id is not null
                EMMANativeAdRequest nativeAdRequest = (EMMANativeAdRequest) params;
                if (nativeAdRequest.getTemplateId() != null) {
                    EMMAInternalNativeAdRequest nativeAdInternalRequest =
                            new EMMAInternalNativeAdRequest(getEMMAController().getUserController().getUserId(),
                                    getEMMAController().getDevice(), nativeAdRequest);
                    getEMMAController().getOperationQueue().addObjectToQueue(nativeAdInternalRequest);
                } else {
                    EMMALog.d("Native ad request must include template id parameter");
                }
                break;
        }

    }

    /**
     * Treat the in app response of each campaign if the app requested the in app message
     */

    public void treatInAppResponse(EMMAResponse emmaResponse, String requestId) {
        // Request ids are matched against the map's values, while cancelInAppMessage removes by
        // key (the request type). An unknown or cancelled id returns silently, and containsValue
        // scans every entry.
        if (!getRequestedInAppMessages().containsValue(requestId)) {
            return;
        }

        //NativeAd
        if (emmaResponse.nativeAdResponse !=null || emmaResponse.nativeAdsResponse != null) {
            getNativeAdController().treatNativeAdResponse(emmaResponse, emmaResponse.status);
        } else {
            //Campaign request
            EMMAInAppResponse inAppResponse = emmaResponse.inAppResponse;
            String requestStatus = emmaResponse.status;
            // Otherwise the inner in-app payload and the request status go to the overload below,
            // which can decline it if the type is missing or unknown.
            treatInAppResponse(inAppResponse, requestStatus);
        }
    }

    private EMMACampaign.Type getCampaignType(final String campaignType, final String action) {
        // Case-sensitive mapping of the server's type string. For "coupon" the action picks the
        // variant: ("coupon", "redeem") gives REDEEM_COUPON, while ("coupon", null) or ("coupon",
        // "other") give COUPON. Unknown types give null, and a null campaignType would throw, so
        // the caller checks it first.
        switch (campaignType) {
            case "startview":
                return EMMACampaign.Type.STARTVIEW;
            case "banner":
                return EMMACampaign.Type.BANNER;
            case "strip":
                return EMMACampaign.Type.STRIP;
            case "adball":
                return EMMACampaign.Type.ADBALL;
            case "coupon":
                if (action != null && action.equals("redeem")) {
                    return EMMACampaign.Type.REDEEM_COUPON;
                } else if (action != null && action.equals("cancel")) {
                    return EMMACampaign.Type.CANCEL_COUPON;
                } else if (action != null && action.equals("validredeems")) {
                    return EMMACampaign.Type.COUPON_VALID_REDEEMS;
                }
                return EMMACampaign.Type.COUPON;
            case "native_ad":
                return EMMACampaign.Type.NATIVEAD;
            default:
                return null;
        }
    }

    public void treatInAppResponse(EMMAInAppResponse response, String requestStatus) {
        // A missing response or type ends here without notifying anyone.
        if (response == null || response.type == null) return;

        // A native_ad type maps to NATIVEAD, which has no case in the switch below, so such a
        // response is dropped here; native ads are only handled in the method above.
        EMMACampaign.Type campaignType = getCampaignType(response.type, response.action);
        if (campaignType == null) return;

        switch (campaignType) {
            case STARTVIEW:
                // Each visual format is parsed into its campaign model, and the format controller
                // decides whether and how to display it.
                EMMAStartViewCampaign startViewCampaign = EMMAStartViewCampaign.fromResponse(response);
                getWebViewController().treatWebViewResponse(startViewCampaign);
                break;
            case BANNER:
                EMMABannerCampaign bannerCampaign = EMMABannerCampaign.fromResponse(response);
                getBannerController().treatBannerResponse(bannerCampaign);
                break;
            case STRIP:
                EMMAStripCampaign stripCampaign = EMMAStripCampaign.fromResponse(response);
                getStripController().treatStripResponse(stripCampaign);
                break;
            case ADBALL:
                EMMAAdBallCampaign adBallCampaign = EMMAAdBallCampaign.fromResponse(response);
                getAdBallController().treatAdBallResponse(adBallCampaign);
                break;
            case COUPON:
                // Only the coupon action responses receive requestStatus; the coupon list and the
                // visual formats are handled without it.
                getCouponsController().treatCouponsResponse(response);
                break;
            case REDEEM_COUPON:
                getCouponsController().treatRedeemResponse(response, requestStatus);
                break;
            case CANCEL_COUPON:
                getCouponsController().treatCancelCouponResponse(response, requestStatus);
                break;
            case COUPON_VALID_REDEEMS:
                getCouponsController().treatValidRedeemsResponse(response, requestStatus);
                break;
        }
    }

    /**
     * Add in app interface
     *
     * @param inAppMessageInterface: In app messages interface
     */
    public void addInAppMessageInterface(EMMAInAppMessageInterface inAppMessageInterface) {
        // A null listener is ignored. The set is created on first use, and equality by equals
        // keeps a listener registered twice from getting each callback twice.
        if (inAppMessageInterface != null) {
            if (inAppMessages == null) {
                // CopyOnWriteArraySet lets the invoke loops iterate while listeners are added or
                // removed, without ConcurrentModificationException.
                inAppMessages = new CopyOnWriteArraySet<>();
            }
            if (!inAppMessages.contains(inAppMessageInterface)) {
                inAppMessages.add(inAppMessageInterface);
            }
        }
    }

    /**
     * Add native add interface
     *
     * @param nativeAdInterface:       Native ad interface
     * @param nativeAdTemplateId String Native ad template id request
     */
    public void addNativeAdInterface(EMMANativeAdInterface nativeAdInterface, String nativeAdTemplateId) {
        // Pure delegation; the native ad controller keeps the association with the template id.
        getNativeAdController().addNativeAdInterface(nativeAdInterface, nativeAdTemplateId);
    }

    public void addNativeAdBatchInterface(EMMABatchNativeAdInterface nativeAdInterface, String nativeAdTemplateId) {
        getNativeAdController().addBatchNativeAdInterface(nativeAdInterface, nativeAdTemplateId);
    }

    /**
     * Remove in app interface
     *
     * @param inAppMessageInterface: In app messages interface
     */
    public void removeInAppMessageInterface(EMMAInAppMessageInterface inAppMessageInterface) {
        if (inAppMessageInterface != null && inAppMessages != null) {
            // Removing a listener that is not present, or calling this before any listener was
            // added, changes nothing.
            if (inAppMessages.contains(inAppMessageInterface)) {
                inAppMessages.remove(inAppMessageInterface);
            }
        }
    }

    /**
     * Remove native add interface
     *
     * @param nativeAdInterface: Native ad interface
     */
    public void removeNativeAdInterface(EMMANativeAdInterface nativeAdInterface) {
        // A null interface is ignored rather than passed on to the native ad controller.
        if (nativeAdInterface != null) {
            getNativeAdController().removeNativeAdInterface(nativeAdInterface);
        }
    }

    public void removeBatchNativeAdInterface(EMMABatchNativeAdInterface nativeAdInterface) {
        if (nativeAdInterface != null) {
            getNativeAdController().removeBatchNativeAdInterface(nativeAdInterface);
        }
    }

    public Set<EMMAInAppMessageInterface> getInAppListeners() {
        // When listeners exist the live set is returned, so changes made by the caller alter the
        // registered listeners. Before the first registration a new empty HashSet is returned and
        // not stored, so adding to it registers nothing.
        return inAppMessages == null ? new HashSet<EMMAInAppMessageInterface>() : inAppMessages;
    }

    public void invokeShownInAppMessage(EMMACampaign campaign) {
        if (inAppMessages != null) {
            // The iterator works on a snapshot of the set, so a listener that removes itself
            // inside onShown does not disturb the loop.
            for (EMMAInAppMessageInterface listener : inAppMessages) {
                if (listener != null) {
                    listener.onShown(campaign);
                }
            }
        }
    }

    public void invokeHideInAppMessage(EMMACampaign campaign) {
        if (inAppMessages != null) {
            // Same snapshot iteration as invokeShownInAppMessage, calling onHide instead.
            for (EMMAInAppMessageInterface listener : inAppMessages) {
                if (listener != null) {
                    listener.onHide(campaign);
                }
            }
        }
    }

    public void invokeCloseInAppMessage(EMMACampaign campaign) {
        if (inAppMessages != null) {
            // Same snapshot iteration, calling onClose instead.
            for (EMMAInAppMessageInterface listener : inAppMessages) {
                if (listener != null) {
                    listener.onClose(campaign);
                }
            }
        }
    }

    public void openNativeAd(EMMANativeAd nativeAd) {
        // A null ad is logged as an error; no click is sent and nothing opens.
        if (nativeAd == null) {
            EMMALog.e("NativeAd can not be null");
            return;
        }

        //Send click event
        sendClick(CommunicationTypes.NATIVE_AD.getCommunicationId(), nativeAd);

        //Open native ad's cta link in a chrome tab or webview
        if (!TextUtils.isEmpty(nativeAd.getCta())) {

            // A fresh closable ad carrying only the campaign id and the CTA as its URL is built
            // for the web view controller.
            EMMANativeAd webViewNativeAd = new EMMANativeAd();
            webViewNativeAd.setCanClose(true);
            webViewNativeAd.setCampaignID(nativeAd.getCampaignID());
            webViewNativeAd.setCampaignUrl(nativeAd.getCta());

            // A custom tab is used only when the ad does not ask for a web view and the CTA is a
            // web address. For example, a non-web CTA goes to the standard web view even when
            // showOnWebView is false.
            if (!nativeAd.showOnWebView() && EMMAUrlUtils.isWebAddress(nativeAd.getCta())) {
                getWebViewController().showUrlOnChrome(getEMMAController().getCurrentActivity(),
                        webViewNativeAd.getCampaignUrl());
            } else {
                getWebViewController().showStandardWebView(webViewNativeAd);
            }
        }
    }

    /**
     * Removes the request recorded under this type, so treatInAppResponse, which matches request
     * ids against the values of this map, no longer shows its answer.
     */
    public void cancelInAppMessage(String inAppRequestType) {
        // When no entry exists under that type, the map is left unchanged.
        getRequestedInAppMessages().remove(inAppRequestType);
    }

    /**
     * Controllers getters
     */

    public EMMABannerController getBannerController() {
        // Each getter returns the instance made in the constructor.
        return bannerController;
    }

    public EMMAAdBallController getAdBallController() {
        return adBallController;
    }

    public EMMAStripController getStripController() {
        return stripController;
    }

    public EMMACouponsController getCouponsController() {
        return couponsController;
    }

    public EMMANativeAdController getNativeAdController() {
        return nativeAdController;
    }

    public EMMAWebViewController getWebViewController() {
        return webViewController;
    }

    /**
     * The map is created lazily under this object's lock so two threads cannot each create one,
     * but reads and writes on the returned HashMap take place outside that lock.
     */
    public synchronized Map<String, String> getRequestedInAppMessages() {
        if (requestedInAppMessages == null) {
            requestedInAppMessages = new HashMap<>();
        }
        return requestedInAppMessages;
    }
}
