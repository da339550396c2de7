/*
 * Checks start views, banners, strips and ad balls that the host asks for, plus the URL whitelist.
 * @Before starts a session and keeps its current activity as the host. ask() sends a request for a
 * campaign type and blocks until the request listener's onSuccess raises the answers counter. The
 * test then looks at the views added to the host, the activities started, what the recorder wrote
 * into heard, and what the server recorded. Timed hiding is driven by moving Robolectric's main
 * looper clock forward. autoEvent waits until the server has stored an impression or click auto
 * event with exactly the given attributes.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import backend.StandInServer;

import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMASecurityController;
import io.emma.android.interfaces.EMMAInAppMessageInterface;
import io.emma.android.interfaces.EMMARequestListener;
import io.emma.android.messaging.EMMAAdBallView;
import io.emma.android.messaging.EMMABannerView;
import io.emma.android.messaging.EMMAStripView;
import io.emma.android.model.EMMABannerParams;
import io.emma.android.model.EMMACampaign;
import io.emma.android.model.EMMAInAppRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A start view, a banner, a strip and an ad ball asked for by the host, answered by
 * the stand-in server and shown on the host's activity; and the URL whitelist.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppMessagesTest {

    /**
     * Started with port 0. Assertions build the expected campaign URLs from getBaseUrl.
     */
    private final StandInServer server = StandInServer.start(0);
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Counts successful answers across the whole test. ask compares it with the value read before
     * each request, so repeated requests wait for their own answers.
     */
    private final AtomicInteger answers = new AtomicInteger();
    private EMMAController controller;
    private Activity host;


    /**
     * The default in-app listener, writing "shown", "hide" and "close" entries with the campaign
     * id into heard.
     */
    private final EMMATestSupport.InAppRecorder listener = new EMMATestSupport.InAppRecorder(heard);

    @Before
    public void startSession() {
        controller = EMMATestSupport.startSession(server);
        // Views are looked up in the activity the session reports as current.
        host = controller.getCurrentActivity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void startViewOpensWebViewActivityWithCampaignUrlAndClosesByButtonAndBack() {
        ask(EMMACampaign.Type.STARTVIEW, null);

        Intent intent = nextStartedActivity();
        assertEquals(EMMAWebViewActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records the started intent, so the same intent is used here to build
        // and set up a real activity for the checks.
        Activity webActivity = Robolectric.buildActivity(EMMAWebViewActivity.class, intent).setup().get();
        WebView webView = webActivity.findViewById(R.id.emma_webview);
        // The start view's campaign URL is the server's base URL plus "images/startview.png".
        assertEquals(server.getBaseUrl() + "images/startview.png", shadowOf(webView).getLastLoadedUrl());
        assertTrue(heard.contains("shown 101"));
        // Impression of communication "2" for campaign "101".
        autoEvent("e_impression", "2", "101");

        webActivity.findViewById(R.id.close_button).performClick();
        assertTrue(webActivity.isFinishing());
        // An exact list: the close button adds exactly one close after the single shown entry.
        assertEquals(List.of("shown 101", "close 101"), heard);

        // A second activity built from the same intent shows that the back button also finishes it
        // and reports a close.
        Activity again = Robolectric.buildActivity(EMMAWebViewActivity.class, intent).setup().get();
        again.onBackPressed();
        assertTrue(again.isFinishing());
        assertEquals("close 101", heard.get(heard.size() - 1));
    }

    @Test
    public void bannerShowsItsImageHidesAfterItsTimeAndAClickOpensItsUrl() {
        ask(EMMACampaign.Type.BANNER, "top");

        assertTrue(heard.contains("shown 112"));
        EMMABannerView banner = host.findViewById(R.id.emma_banner_id);
        // The image is the banner's first child. It is filled in asynchronously, hence the wait
        // for a bitmap.
        ImageView image = (ImageView) banner.getChildAt(0);
        assertTrue(EMMATestSupport.waitUntil(() -> image.getDrawable() instanceof BitmapDrawable));
        // Exactly one image was fetched from the server, the banner's own.
        assertEquals(List.of("images/banner-top.png"), imagesFetched());
        autoEvent("e_impression", "5", "112");

        // Shown for emma_banner_time, 5 s.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        // After 4 of the 5 seconds the banner is still attached. One more second reaches its time
        // and removes it.
        assertNotNull(host.findViewById(R.id.emma_banner_id));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(host.findViewById(R.id.emma_banner_id));
        assertEquals(List.of("shown 112", "hide 112"), heard);

        // A fresh banner is shown so its image can be clicked.
        ask(EMMACampaign.Type.BANNER, "top");
        ((ViewGroup) host.findViewById(R.id.emma_banner_id)).getChildAt(0).performClick();
        autoEvent("e_click", "5", "112");
        // The click opens the web view activity. The landing URL travels in the intent's
        // "campaign" extra, and the banner is gone afterwards.
        Intent opened = nextStartedActivity();
        assertEquals(EMMAWebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(server.getBaseUrl() + "images/banner-top-landing.png",
                ((EMMACampaign) opened.getExtras().get("campaign")).getCampaignUrl());
        assertNull(host.findViewById(R.id.emma_banner_id));
    }

    @Test
    public void bannerInTheHostsOwnViewIsTakenOutOfItAfterItsTime() {
        // A host-owned container with a generated id is placed in the content view, and the banner
        // params name it as the banner's parent.
        FrameLayout slot = new FrameLayout(host);
        slot.setId(View.generateViewId());
        ((ViewGroup) host.findViewById(android.R.id.content)).addView(slot);
        controller.getCampaignController().getBannerController()
                .setBannerParams(new EMMABannerParams.Builder().setParentViewId(slot.getId()).build());

        ask(EMMACampaign.Type.BANNER, "top");
        assertTrue(slot.getChildAt(0) instanceof EMMABannerView);
        // Each poll moves the main looper clock on by one second, until the banner's time has
        // passed and the slot is empty.
        assertTrue(EMMATestSupport.waitUntil(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return slot.getChildCount() == 0;
        }));
        assertEquals(List.of("shown 112", "hide 112"), heard);
    }

    @Test
    public void stripShowsMessageInCampaignColoursAndGoesAfterItsTime() {
        ask(EMMACampaign.Type.STRIP, null);

        assertTrue(heard.contains("shown 121"));
        EMMAStripView strip = host.findViewById(R.id.emma_strip_id);
        // The strip's background and text colours come from the campaign: "#1e88e5" and white.
        assertEquals(Color.parseColor("#1e88e5"), ((ColorDrawable) strip.getBackground()).getColor());
        TextView text = (TextView) strip.getChildAt(0);
        assertEquals("Free shipping on every order today", text.getText().toString());
        assertEquals(Color.WHITE, text.getCurrentTextColor());
        autoEvent("e_impression", "6", "121");

        // Shown for emma_shown_time, 5 s.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNotNull(host.findViewById(R.id.emma_strip_id));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(host.findViewById(R.id.emma_strip_id));
        assertEquals(List.of("shown 121", "hide 121"), heard);
    }

    @Test
    public void adBallAppearsOnceItsImageHasLoadedOpensOnATapAndClosesOnTheCloseArea() {
        ViewGroup content = host.findViewById(android.R.id.content);
        // Records the ad ball's visibility at the moment onShown fires.
        List<Integer> visibilityWhenShown = new ArrayList<>();
        // The recorder is subclassed so it still writes into heard, but also samples the last
        // child of content when onShown fires.
        ask(EMMACampaign.Type.ADBALL, null, new EMMATestSupport.InAppRecorder(heard) {
            @Override
            public void onShown(EMMACampaign campaign) {
                super.onShown(campaign);
                visibilityWhenShown.add(content.getChildAt(content.getChildCount() - 1).getVisibility());
            }
        });

        EMMAAdBallView ball = (EMMAAdBallView) content.getChildAt(content.getChildCount() - 1);
        // At onShown the ball is still GONE, and it turns VISIBLE only after its image has loaded.
        assertEquals(List.of(View.GONE), visibilityWhenShown);
        assertTrue(EMMATestSupport.waitUntil(() -> ball.getVisibility() == View.VISIBLE));
        ImageView image = findImage(ball);
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
        assertEquals(List.of("images/adball.png"), imagesFetched());
        autoEvent("e_impression", "4", "131");

        // A short drag moves the ball by as much as the finger.
        float top = image.getY();
        // Down at y 10 and a move to y 40 give a 30 pixel move, so the image's y must be top + 30.
        touch(image, MotionEvent.ACTION_DOWN, 10);
        touch(image, MotionEvent.ACTION_MOVE, 40);
        assertEquals(top + 30, image.getY(), 0);
        touch(image, MotionEvent.ACTION_UP, 40);

        // A tap opens the campaign's page under the ball.
        touch(image, MotionEvent.ACTION_DOWN, 10);
        // Down and up at the same y, with no move in between, count as a tap.
        touch(image, MotionEvent.ACTION_UP, 10);
        autoEvent("e_click", "4", "131");
        // The landing page is loaded into a web view inside the ball itself, found by a recursive
        // search.
        assertEquals(server.getBaseUrl() + "images/adball-landing.png", shadowOf(findWebView(ball)).getLastLoadedUrl());

        // Dragged down onto the close area and let go, it closes.
        int bottom = host.getResources().getDisplayMetrics().heightPixels;
        // Moving the finger to the display height puts the ball on the close area at the bottom.
        touch(image, MotionEvent.ACTION_DOWN, 10);
        touch(image, MotionEvent.ACTION_MOVE, bottom);
        touch(image, MotionEvent.ACTION_UP, bottom);
        // One second of main looper time lets work posted after the release run before the checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(List.of("shown 131", "close 131"), heard);
        // The ball has been taken out of the content view.
        assertEquals(-1, content.indexOfChild(ball));
    }

    @Test
    public void urlOutsideTheWhitelistIsNotShown() {
        EMMASecurityController security = EMMASecurityController.getInstance();
        // A whitelist with only an unrelated host refuses the start view.
        security.setWhitelist(List.of("https://trusted.example/"));
        ask(EMMACampaign.Type.STARTVIEW, null);
        // The banner's page is whitelisted, its image is not.
        security.setWhitelist(List.of(server.getBaseUrl() + "images/banner-top-landing"));
        // The server still answers, since ask waited for success. But no activity is started, no
        // banner is added and no listener callback fires.
        ask(EMMACampaign.Type.BANNER, "top");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(host.findViewById(R.id.emma_banner_id));
        assertEquals(List.of(), heard);

        // A host that lists the server's address sees its campaigns.
        security.setWhitelist(List.of(server.getBaseUrl()));
        // With the base URL whitelisted the start view opens again.
        ask(EMMACampaign.Type.STARTVIEW, null);
        assertEquals(EMMAWebViewActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void campaignsStopShowingOnceShownTheirTimes() {
        // The labelled start view may be shown once, the labelled ad ball twice.
        ask(EMMACampaign.Type.STARTVIEW, "welcome");
        // getNextStartedActivity consumes each recorded intent, so the second call only sees one
        // started by the second request.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        ask(EMMACampaign.Type.STARTVIEW, "welcome");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Three asks for the ad ball give shown, close, shown: the second show closes the first,
        // and the third request shows nothing.
        for (int i = 0; i < 3; i++) {
            ask(EMMACampaign.Type.ADBALL, "corner");
        }
        assertEquals(List.of("shown 132", "close 132", "shown 132"), heard);
    }

    /** Asks for an in-app message as a host does and waits until its answer has been handled. */
    private void ask(EMMACampaign.Type type, String label) {
        // Uses the shared recorder as the in-app listener.
        ask(type, label, listener);
    }

    private void ask(EMMACampaign.Type type, String label, EMMAInAppMessageInterface listener) {
        EMMAInAppRequest request = new EMMAInAppRequest(type);
        request.setLabel(label);
        // Read before the request is sent, so an answer that arrives quickly still counts as
        // newer.
        int before = answers.get();
        request.setRequestListener(new EMMARequestListener() {
            @Override
            public void onStarted(String id) {
            }

            @Override
            public void onSuccess(String id, boolean containsData) {
                answers.incrementAndGet();
            }

            @Override
            public void onFailed(String id) {
            }
        });
        // The in-app listener gets show, hide and close events. The request listener only moves
        // the counter that the next line waits on.
        controller.getCampaignController().getInAppMessage(request, listener);
        assertTrue(EMMATestSupport.waitUntil(() -> answers.get() > before));
    }

    private Intent nextStartedActivity() {
        // A one-slot array lets the lambda keep the intent it consumed while polling.
        Intent[] started = new Intent[1];
        assertTrue(EMMATestSupport.waitUntil(() ->
                (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
        return started[0];
    }

    private List<String> imagesFetched() {
        List<String> paths = new ArrayList<>();
        // The server's record holds an "images" array of objects, each with the requested "path".
        EMMATestSupport.recorded(server).getAsJsonArray("images").forEach(image ->
                paths.add(image.getAsJsonObject().get("path").getAsString()));
        return paths;
    }

    private static void touch(View view, int action, float y) {
        // Builds an event with down time 0, the current uptime, a fixed x of 10 and the given y,
        // and sends it straight to the view.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    /**
     * Searches direct children only, not nested groups.
     */
    private static ImageView findImage(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof ImageView) return (ImageView) group.getChildAt(i);
        }
        throw new AssertionError("no image in " + group);
    }

    /**
     * Depth-first search that returns the first WebView found, or null.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Waits until the server has recorded the in-app auto event. */
    private void autoEvent(String kind, String communicationId, String campaignId) {
        // JsonObject equality compares every member, so an auto event with any extra or different
        // attribute does not match.
        JsonObject attributes = new JsonObject();
        attributes.addProperty("e_inapp_type", kind);
        attributes.addProperty("e_inapp_communication_id", communicationId);
        attributes.addProperty("e_inapp_campaign_id", campaignId);
        assertTrue(kind + " " + campaignId, EMMATestSupport.waitUntil(() -> EMMATestSupport.events(server, "emma_auto_event")
                .stream().anyMatch(event -> attributes.equals(event.get("attributes")))));
    }
}
