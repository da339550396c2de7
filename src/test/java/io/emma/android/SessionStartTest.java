package io.emma.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.StandInServer;

import io.emma.android.controllers.EMMAConfig;
import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMADataController;
import io.emma.android.model.EMMAEventRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A session started through the facade stores its configuration, obtains a device id and
 * stores the install date on the first session only; against the stand-in server, the first user
 * update gives the eid, the start-session event asks for the configuration, the install event goes
 * on the first session only and the listeners are heard; a background session does the same
 * without the lifecycle callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    private final StandInServer server = StandInServer.start(0);
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void startSessionStoresConfigurationDeviceIdAndInstallDateOnce() throws Exception {
        EMMATestSupport.resetStatics();
        Application application = RuntimeEnvironment.getApplication();
        EMMA.Configuration configuration = new EMMA.Configuration.Builder()
                .setSessionKey("session-key")
                .setApiUser("api-user")
                .setApiKey("api-key")
                .setUrlBase(server.getBaseUrl())
                .setQueueTime(1)
                .setPowlinkDomains("links.example")
                .build();

        EMMA.getInstance().startSession(application, configuration);

        EMMAConfig config = EMMAConfig.getInstance(application);
        assertEquals("session-key", config.getSessionKey());
        assertEquals("api-user", config.getApiUser());
        assertEquals("api-key", config.getApiKey());
        assertEquals(server.getBaseUrl(), config.getAPIUrl());
        assertEquals(1, config.getQueueTime());
        assertArrayEquals(new String[]{"links.example"}, config.getPowlinkDomains());

        EMMADataController data = EMMA.getInstance().getController().getDataController();
        assertTrue(EMMATestSupport.waitUntil(() -> data.installDate() != null));
        String installDate = data.installDate();
        assertFalse(data.getUDID().isEmpty());
        assertTrue(EMMA.getInstance().getController().getDevice().haveUUID());

        // A second session, a second later, finds the stored device id and install date: it starts
        // at once and leaves the date as it is.
        Thread.sleep(1100);
        EMMA.getInstance().startSession(application, configuration);
        assertEquals(installDate, EMMA.getInstance().getController().getDataController().installDate());
    }

    @Test
    public void firstUserUpdateGivesEidStartEventAsksConfigAndInstallEventGoesOnce() {
        EMMAController controller = start(false);
        Robolectric.buildActivity(EMMATestSupport.HostActivity.class).setup();
        EMMADataController data = controller.getDataController();
        assertTrue(EMMATestSupport.waitUntil(() -> data.loadInternalID() && heard.size() == 2
                && events("emma_start_session").size() == 1 && installEvents() == 1));
        assertEquals(new HashSet<>(Arrays.asList("id " + data.getUDID(), "started")), new HashSet<>(heard));

        JsonObject recorded = EMMATestSupport.recorded(server);
        assertEquals(recorded.getAsJsonArray("users").get(0).getAsJsonObject().get("id").getAsInt(), data.getInternalID());
        JsonObject update = recorded.getAsJsonArray("legacy").get(0).getAsJsonObject();
        assertEquals("updateuser", update.get("operation").getAsString());
        assertEquals("yes", update.getAsJsonObject("json").get("emma_retrieve").getAsString());
        assertEquals(data.getUDID(), update.getAsJsonObject("json").get("udid").getAsString());
        assertEquals("1", events("emma_start_session").get(0).get("retrieve_config").getAsString());

        // A second launch finds the device id and the install date: the session starts at once, its
        // requests carry the eid, and no install event goes.
        heard.clear();
        start(false);
        assertTrue(heard.contains("started"));
        EMMA.getInstance().trackEvent(new EMMAEventRequest("second_launch"));
        assertTrue(EMMATestSupport.waitUntil(() -> events("second_launch").size() == 1));
        assertEquals(data.getInternalID(), events("second_launch").get(0).get("eid").getAsInt());
        assertEquals(1, installEvents());
    }

    @Test
    public void backgroundSessionObtainsDeviceIdAndEidWithoutLifecycleCallbacks() {
        EMMAController controller = start(true);
        Robolectric.buildActivity(EMMATestSupport.HostActivity.class).setup();
        EMMADataController data = controller.getDataController();
        assertTrue(EMMATestSupport.waitUntil(data::loadInternalID));

        EMMA.getInstance().trackEvent(new EMMAEventRequest("background_marker"));
        assertTrue(EMMATestSupport.waitUntil(() -> events("background_marker").size() == 1));
        // No start-session, screen or install event, and no session-start listener.
        assertEquals(1, EMMATestSupport.recorded(server).getAsJsonArray("operations").size());
        assertEquals(Collections.singletonList("id " + data.getUDID()), heard);
        assertNull(data.installDate());
    }

    /** Starts the session as a host does, with a session-start listener, and asks for the device id. */
    private EMMAController start(boolean background) {
        EMMATestSupport.resetStatics();
        Application application = RuntimeEnvironment.getApplication();
        if (background) {
            EMMA.getInstance().startSessionBackground(application, EMMATestSupport.configuration(server));
        } else {
            EMMA.getInstance().startSession(application, EMMATestSupport.configuration(server), () -> heard.add("started"));
        }
        EMMAController controller = EMMA.getInstance().getController();
        controller.getDeviceController().getDeviceId(id -> heard.add("id " + id));
        return controller;
    }

    private List<JsonObject> events(String name) {
        return EMMATestSupport.events(server, name);
    }

    private int installEvents() {
        int count = 0;
        for (JsonObject event : events("emma_auto_event")) {
            JsonElement type = event.getAsJsonObject("attributes").get("e_auto_event_type");
            if (type != null && "e_install_event".equals(type.getAsString())) count++;
        }
        return count;
    }
}
