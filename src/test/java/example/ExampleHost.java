/*
 * Runs the library end to end under Robolectric. Robolectric creates HostApplication before the
 * test, and its onCreate starts a StandInServer and then a session aimed at that server's base
 * URL. The test opens one activity, tracks one event with two attributes, and runs the main looper
 * for about three seconds. It then prints the body that the server serves at its recorded path.
 * The server sits in a static field because the Application sets it and the test method reads it.
 */
package example;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.FrameLayout;

import backend.StandInServer;

import io.emma.android.EMMA;
import io.emma.android.model.EMMAEventRequest;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The example host: an app that starts the library from its Application, opens one activity and
 * tracks one event, then prints what the stand-in server received. Robolectric plays the device.
 * Run: mvn -q test -Dtest=ExampleHost
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleHost.HostApplication.class)
public class ExampleHost {

    static StandInServer server;

    public static class HostApplication extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // The server starts before the configuration is built, because setUrlBase needs its
            // base URL.
            server = StandInServer.start(0);
            EMMA.Configuration configuration = new EMMA.Configuration.Builder()
                    .setSessionKey("example-session-key")
                    .setApiUser("example-user")
                    .setApiKey("example-key")
                    .setUrlBase(server.getBaseUrl())
                    .setQueueTime(1)
                    .build();
            // The session starts from the Application, so it is running before the test method
            // opens any activity.
            EMMA.getInstance().startSession(this, configuration);
        }
    }

    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so the library sees a
        // resumed host screen when the event is tracked.
        Robolectric.buildActivity(HostActivity.class).setup();

        EMMAEventRequest eventRequest = new EMMAEventRequest("example_event");
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("colour", "green");
        attributes.put("size", 3);
        eventRequest.setAttributes(attributes);
        EMMA.getInstance().trackEvent(eventRequest);

        // The queue sends every second; the main looper runs the answers.
        for (int i = 0; i < 150; i++) {
            // 150 rounds of 20 ms sleep come to about three seconds, which leaves room for a few
            // sends at a queue time of 1.
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }

        // The recorded body is read over plain HTTP from the same base URL the library posts to.
        try (InputStream in = new URL(server.getBaseUrl() + "recorded").openStream()) {
            System.out.println("The server received:");
            System.out.println(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // stop is reached only if the read above succeeded.
        server.stop();
    }
}
