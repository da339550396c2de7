/*
 * Two Robolectric tests run the library against a local StandInServer and then poll what it
 * recorded, through EMMATestSupport.waitUntil, until the expected events arrive. The first test
 * shows a screen and then pauses it, which yields a screen event and then a session-time event.
 * The second test tracks three events and checks which of them come back marked as rule events.
 * Each test gets its own server, stopped after the test, and the two helpers at the end read its
 * recording.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;

import backend.StandInServer;

import io.emma.android.controllers.EMMAController;
import io.emma.android.model.EMMAEventRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A screen event when an activity starts, the session time when the app goes to the
 * background, and the screen-event filter that the start-session answer brings.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenEventsTest {

    /**
     * Port 0 picks a free port, and JUnit builds a new instance for each test method, so no two
     * tests share a server or a recording.
     */
    private final StandInServer server = StandInServer.start(0);

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void activityStartSendsScreenEventAndBackgroundSendsSessionTime() throws Exception {
        // Taken before the session starts so that the sleep below counts from that moment: if the
        // setup took 400 ms, the sleep adds 1100 ms and the session lasts at least 1.5 s.
        long started = System.currentTimeMillis();
        EMMAController controller = EMMATestSupport.startSession(server);
        ActivityController<EMMATestSupport.HostActivity> screen = Robolectric.buildActivity(EMMATestSupport.HostActivity.class).create();
        // Set before start, because the test expects the screen event sent on start to carry this
        // title as e_screen_name.
        screen.get().setTitle("Checkout");
        screen.start().resume().visible();
        assertTrue(EMMATestSupport.waitUntil(() -> screenNames().contains("Checkout")));

        // Sessions of a second or less are not counted.
        Thread.sleep(Math.max(0, 1500 - (System.currentTimeMillis() - started)));
        screen.pause();
        // In Robolectric's paused looper mode, main-thread work posted on pause only runs when the
        // looper is advanced; this runs anything due within 150 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(EMMATestSupport.waitUntil(() -> !events("emma_app_session").isEmpty()));
        float seconds = events("emma_app_session").get(0).getAsJsonObject("attributes").get("e_session_time").getAsFloat();
        // The bounds also catch a wrong unit: a 1.5 s session reported in milliseconds would be
        // about 1500 and fail the upper bound.
        assertTrue("session time " + seconds, seconds > 1 && seconds < 60);
        assertEquals(1, controller.getDataController().getNumSessions());
    }

    @Test
    public void onlyActiveScreenEventsOfTheStartAnswerAreSentAsRuleEvents() {
        EMMATestSupport.startSession(server);
        for (String token : new String[]{"show_offer", "retired_screen", "add_to_cart"}) {
            EMMA.getInstance().trackEvent(new EMMAEventRequest(token));
        }
        // Waits for all three events before any assertion, so the checks below do not race the
        // library's send queue.
        assertTrue(EMMATestSupport.waitUntil(() -> events("add_to_cart").size() == 1
                && events("retired_screen").size() == 1 && events("show_offer").size() == 1));
        assertEquals("1", events("show_offer").get(0).get("emma_rules").getAsString());
        assertFalse(events("retired_screen").get(0).has("emma_rules"));
        assertFalse(events("add_to_cart").get(0).has("emma_rules"));
    }

    /**
     * Only auto events with an e_screen_name attribute count; other auto events lack it and are
     * skipped.
     */
    private List<String> screenNames() {
        List<String> names = new ArrayList<>();
        for (JsonObject event : events("emma_auto_event")) {
            JsonObject attributes = event.getAsJsonObject("attributes");
            if (attributes.has("e_screen_name")) {
                names.add(attributes.get("e_screen_name").getAsString());
            }
        }
        return names;
    }

    private List<JsonObject> events(String name) {
        return EMMATestSupport.events(server, name);
    }
}
