package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;

import backend.StandInServer;

import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.controllers.EMMACampaignController;
import io.emma.android.controllers.EMMAController;
import io.emma.android.interfaces.EMMABatchNativeAdInterface;
import io.emma.android.interfaces.EMMACouponsInterface;
import io.emma.android.interfaces.EMMANativeAdInterface;
import io.emma.android.interfaces.EMMARequestListener;
import io.emma.android.messaging.EMMAAdBallView;
import io.emma.android.messaging.EMMAStripView;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMACoupon;
import io.emma.android.model.EMMAEventRequest;
import io.emma.android.model.EMMAInAppRequest;
import io.emma.android.model.EMMANativeAd;
import io.emma.android.model.EMMANativeAdRequest;
import io.emma.android.plugins.EMMAInAppPlugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Native ads and in-app plugins, coupons, rules and the cancel of an in-app request,
 * each from the campaign controller a host reaches through {@code EMMA.getInstance().getController()}.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeAdsCouponsRulesTest {

    private final StandInServer server = StandInServer.start(0);
    /** What the listeners heard, in order. */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Every native ad received, single or in a batch, collected in arrival order across the test.
     */
    private final List<EMMANativeAd> ads = new CopyOnWriteArrayList<>();
    private final Listener listener = new Listener();
    private EMMAController controller;
    private EMMACampaignController campaigns;

    @Before
    public void startSession() {
        controller = EMMATestSupport.startSession(server);
        // The same campaign controller, reached as a host reaches it.
        campaigns = EMMA.getInstance().getController().getCampaignController();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void nativeAdAndBatchOfTemplateAreReceivedAndOpeningOneSendsClickAndOpensItsCallToAction() {
        campaigns.getInAppMessage(nativeAdRequest(false), listener);
        assertTrue(EMMATestSupport.waitUntil(() -> heard.contains("received 301")));
        // The single ad of the first request, campaign 301 with tag "first".
        EMMANativeAd ad = ads.get(0);
        assertEquals("first", ad.getTag());
        assertEquals("Spring collection", ad.getNativeAdContent().get("Title").getFieldValue());

        // The second ad may be shown twice: the third batch holds only the first ad.
        for (int batch = 1; batch <= 3; batch++) {
            // Cleared each round, so get(0) is this round's batch. With batch 1 and 2 the list
            // holds 301 and 302, with batch 3 only 301.
            heard.clear();
            campaigns.getInAppMessage(nativeAdRequest(true), listener);
            assertTrue(EMMATestSupport.waitUntil(() -> heard.stream().anyMatch(h -> h.startsWith("batch"))));
            assertEquals(batch < 3 ? "batch [301, 302]" : "batch [301]", heard.get(0));
        }

        campaigns.openNativeAd(ad);
        // Ad 301 opens the web view activity. Its campaign extra carries the URL
        // "images/news-1.png".
        Intent webView = shadowOf(controller.getCurrentActivity()).getNextStartedActivity();
        assertEquals(EMMAWebViewActivity.class.getName(), webView.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "images/news-1.png",
                ((EMMACampaign) webView.getSerializableExtra("campaign")).getCampaignUrl());
        // Opening the ad records a click auto event, communication "8" for campaign "301".
        assertTrue(EMMATestSupport.waitUntil(() -> clicked("8", "301")));

        // An ad not for the web view opens its web call to action outside the app.
        campaigns.openNativeAd(ads.stream().filter(a -> a.getCampaignID() == 302).findFirst().get());
        // Ad 302 is sent out as an ACTION_VIEW intent whose data is its own URL.
        Intent outside = shadowOf(controller.getCurrentActivity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(server.getBaseUrl() + "images/news-2.png", outside.getDataString());
    }

    @Test
    public void inAppPluginOfTemplateShowsItsAdInsteadOfListener() {
        List<String> shown = new CopyOnWriteArrayList<>();
        Activity activity = controller.getCurrentActivity();
        // Removing listeners that were never added leaves nothing to do.
        campaigns.removeNativeAdInterface(listener);
        campaigns.removeBatchNativeAdInterface(listener);
        // The plugin's id "news" matches the template id of nativeAdRequest, so the ad goes to the
        // plugin's show.
        controller.getInAppPluginController().addPlugins(new EMMAInAppPlugin() {
            @Override
            public String getId() {
                return "news";
            }

            @Override
            public void show(Activity on, EMMANativeAd nativeAd) {
                // The plugin is shown on the session's current activity.
                assertSame(activity, on);
                shown.add(nativeAd.getCampaignID() + " " + nativeAd.getTag());
            }
        });

        campaigns.getInAppMessage(nativeAdRequest(false), listener);

        assertTrue(EMMATestSupport.waitUntil(() -> !shown.isEmpty()));
        assertEquals(List.of("301 first"), shown);
        // heard stays empty: onReceived of the listener is not called when a plugin shows the ad.
        assertTrue(heard.isEmpty());
    }

    @Test
    public void couponsAreListedRedeemedUntilNoneIsLeftCancelledAndCounted() {
        // Coupon answers reach the listener through this callback, since coupon() passes no in-app
        // listener.
        EMMA.getInstance().getController().getCouponsController().addCouponsCallback(listener);

        // The sequence leans on server state: coupon 201 can be redeemed once, after which it has
        // 0 valid redeems. Cancelling gives 1 back.
        coupon(EMMACampaign.Type.COUPON, null, "coupons [201 WELCOME10, 202 SPRING5]");
        coupon(EMMACampaign.Type.REDEEM_COUPON, "201", "redeemed true");
        coupon(EMMACampaign.Type.REDEEM_COUPON, "201", "redeemed false");
        coupon(EMMACampaign.Type.COUPON_VALID_REDEEMS, "201", "valid redeems 0");
        coupon(EMMACampaign.Type.CANCEL_COUPON, "201", "cancelled true");
        coupon(EMMACampaign.Type.COUPON_VALID_REDEEMS, "201", "valid redeems 1");
        // Nothing redeemed is left to cancel.
        coupon(EMMACampaign.Type.CANCEL_COUPON, "202", "cancelled false");
    }

    @Test
    public void ruleOfScreenEventShowsItsCampaignAndTheNextRuleCleansThePreviousAdBall() {
        // Registered so the shown and close events of campaigns triggered by rules are heard.
        campaigns.addInAppMessageInterface(listener);
        ViewGroup content = controller.getCurrentActivity().findViewById(android.R.id.content);

        // The event "show_ball" matches a rule that shows ad ball 131.
        EMMA.getInstance().trackEvent(new EMMAEventRequest("show_ball"));
        assertTrue(EMMATestSupport.waitUntil(() -> find(content, EMMAAdBallView.class) != null));
        assertEquals(List.of("shown 131"), heard);

        EMMA.getInstance().trackEvent(new EMMAEventRequest("show_offer"));
        assertTrue(EMMATestSupport.waitUntil(() -> find(content, EMMAStripView.class) != null));
        // The strip's rule removed the earlier ball first, so close 131 comes between the two
        // shown entries.
        assertNull(find(content, EMMAAdBallView.class));
        assertEquals(List.of("shown 131", "close 131", "shown 122"), heard);
    }

    @Test
    public void answerOfCancelledRequestIsNotShownAndLaterRequestIs() {
        Activity activity = controller.getCurrentActivity();

        // The answer is handled on the main looper, which runs only once the cancel is done.
        campaigns.getInAppMessage(startViewRequest("cancelled"), listener);
        // Cancels by type name "webview" right after the request, before its answer can be
        // handled.
        campaigns.cancelInAppMessage("webview");
        assertTrue(EMMATestSupport.waitUntil(() -> heard.contains("success cancelled")));
        // The request still succeeded, but no start view was started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        campaigns.getInAppMessage(startViewRequest("kept"), listener);
        assertTrue(EMMATestSupport.waitUntil(() -> heard.contains("success kept")));
        Intent startView = shadowOf(activity).getNextStartedActivity();
        assertNotNull(startView);
        assertEquals(EMMAWebViewActivity.class.getName(), startView.getComponent().getClassName());
    }

    private static EMMANativeAdRequest nativeAdRequest(boolean batch) {
        EMMANativeAdRequest request = new EMMANativeAdRequest();
        // The template id "news" picks the server's native ad template. The batch flag decides
        // between onReceived and onBatchReceived.
        request.setTemplateId("news");
        request.setBatch(batch);
        return request;
    }

    private EMMAInAppRequest startViewRequest(String customId) {
        EMMAInAppRequest request = new EMMAInAppRequest(EMMACampaign.Type.STARTVIEW);
        request.setCustomId(customId);
        // The shared Listener reports "success" with this custom id, which the cancel test waits
        // for.
        request.setRequestListener(listener);
        return request;
    }

    /** Sends one coupon request and waits for the answer the callback should hear. */
    private void coupon(EMMACampaign.Type type, String couponId, String expected) {
        heard.clear();
        EMMAInAppRequest request = new EMMAInAppRequest(type);
        // The coupon id goes in as the in-app message id. It is null when asking for the list of
        // coupons.
        request.setInAppMessageId(couponId);
        campaigns.getInAppMessage(request, null);
        assertTrue(expected + " not heard", EMMATestSupport.waitUntil(() -> !heard.isEmpty()));
        // Exactly one callback line per request: the one expected.
        assertEquals(List.of(expected), heard);
    }

    /** Whether the server recorded the click event of this communication and campaign. */
    private boolean clicked(String communicationId, String campaignId) {
        JsonObject attributes = new JsonObject();
        attributes.addProperty("e_inapp_type", "e_click");
        attributes.addProperty("e_inapp_communication_id", communicationId);
        attributes.addProperty("e_inapp_campaign_id", campaignId);
        // As in autoEvent of the in-app tests, the attributes must match the recorded ones
        // exactly.
        return EMMATestSupport.events(server, "emma_auto_event").stream()
                .anyMatch(event -> attributes.equals(event.get("attributes")));
    }

    /**
     * Depth-first search for the first view of the given type, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The host's listeners, each writing what it hears. */
    private class Listener extends EMMATestSupport.InAppRecorder implements EMMANativeAdInterface,
            EMMABatchNativeAdInterface, EMMACouponsInterface, EMMARequestListener {

        Listener() {
            // Passes the outer heard, so the recorder's shown, hide and close entries share one
            // ordered list with this class's own entries.
            super(NativeAdsCouponsRulesTest.this.heard);
        }

        @Override
        public void onReceived(EMMANativeAd nativeAd) {
            ads.add(nativeAd);
            heard.add("received " + nativeAd.getCampaignID());
        }

        @Override
        public void onBatchReceived(List<EMMANativeAd> nativeAds) {
            ads.addAll(nativeAds);
            // The ids print as a list, such as "batch [301, 302]".
            heard.add("batch " + nativeAds.stream().map(EMMANativeAd::getCampaignID).toList());
        }

        @Override
        public void onCouponsReceived(List<EMMACoupon> coupons) {
            // Each coupon is written as its id and code, such as "201 WELCOME10".
            heard.add("coupons " + coupons.stream().map(c -> c.id + " " + c.code).toList());
        }

        @Override
        public void onCouponRedemption(boolean success) {
            heard.add("redeemed " + success);
        }

        @Override
        public void onCouponCancelled(boolean success) {
            heard.add("cancelled " + success);
        }

        @Override
        public void onCouponValidRedeemsReceived(int numRedeems) {
            heard.add("valid redeems " + numRedeems);
        }

        @Override
        public void onStarted(String id) {
        }

        @Override
        public void onSuccess(String id, boolean containsData) {
            // onStarted writes nothing, so a request's lines are only its success or failure.
            heard.add("success " + id);
        }

        @Override
        public void onFailed(String id) {
            heard.add("failed " + id);
        }
    }
}
