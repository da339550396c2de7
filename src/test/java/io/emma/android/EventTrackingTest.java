package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import com.sun.net.httpserver.HttpServer;

import backend.StandInServer;

import io.emma.android.interfaces.EMMARequestListener;
import io.emma.android.model.EMMAEventRequest;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An event with attributes reaches the server and its listener hears how the request went.
 */
@RunWith(RobolectricTestRunner.class)
public class EventTrackingTest {

    private StandInServer server = StandInServer.start(0);
    /**
     * Written by listener callbacks and read by the test thread while it polls in waitUntil, so it
     * has to be a thread-safe list.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void eventWithAttributesReachesServerAndListenerHearsSuccess() {
        EMMATestSupport.startSession(server);

        EMMA.getInstance().trackEvent(event("purchase_done"));

        assertTrue(EMMATestSupport.waitUntil(() -> heard.contains("success purchase_done")));
        // onStarted must come before anything else, so the first entry is the start of this same
        // event.
        assertEquals("started purchase_done", heard.get(0));
        // The recorded attributes keep their types: "colour" comes back as the string "green" and
        // "size" as the integer 3.
        JsonObject event = recordedEvent("purchase_done");
        assertEquals("green", event.getAsJsonObject("attributes").get("colour").getAsString());
        assertEquals(3, event.getAsJsonObject("attributes").get("size").getAsInt());
    }

    @Test
    public void eventStaysQueuedWhileServerIsDownAndIsSentWhenItAnswers() {
        EMMATestSupport.startSession(server);
        // The port is read before the server stops, so a new server can take the same address the
        // session was started with.
        int port = URI.create(server.getBaseUrl()).getPort();
        server.stop();

        // Once the screen events have come, an event that is not one of them is no rule event, so
        // it stays queued after a failure.
        EMMA.getInstance().trackEvent(event("offline_event"));
        assertTrue(EMMATestSupport.waitUntil(() -> heard.contains("failed offline_event")));

        // Assigned to the field so stopServer stops this new instance, and the event still waiting
        // in the queue can reach it.
        server = StandInServer.start(port);
        assertTrue(EMMATestSupport.waitUntil(() -> heard.contains("success offline_event")));
        assertEquals("green", recordedEvent("offline_event").getAsJsonObject("attributes").get("colour").getAsString());
    }

    @Test
    public void eventAnsweredWithAnHttpErrorIsHeardAsFailedAndSentLater() throws Exception {
        EMMATestSupport.startSession(server);
        int port = URI.create(server.getBaseUrl()).getPort();
        server.stop();
        // Another server in the stand-in's place, answering every request with 503.
        HttpServer unavailable = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        unavailable.createContext("/", exchange -> {
            // A length of -1 sends the 503 with no response body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        unavailable.start();

        EMMA.getInstance().trackEvent(event("unavailable_event"));
        assertTrue(EMMATestSupport.waitUntil(() -> heard.contains("failed unavailable_event")));

        unavailable.stop(0);
        server = StandInServer.start(port);
        assertTrue(EMMATestSupport.waitUntil(() -> heard.contains("success unavailable_event")));
    }

    private EMMAEventRequest event(String token) {
        // The custom id equals the token, so the ids the listener hears read as "success
        // purchase_done" and so on.
        EMMAEventRequest request = new EMMAEventRequest(token);
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("colour", "green");
        attributes.put("size", 3);
        request.setAttributes(attributes);
        request.setCustomId(token);
        // Each callback appends one entry such as "failed offline_event" to heard. The tests wait
        // for these entries.
        request.setRequestListener(new EMMARequestListener() {
            @Override
            public void onStarted(String id) {
                heard.add("started " + id);
            }

            @Override
            public void onSuccess(String id, boolean containsData) {
                heard.add("success " + id);
            }

            @Override
            public void onFailed(String id) {
                heard.add("failed " + id);
            }
        });
        return request;
    }

    private JsonObject recordedEvent(String name) {
        // Only the first event the server recorded under this name is checked. Each test sends its
        // token once.
        return EMMATestSupport.events(server, name).get(0);
    }
}
