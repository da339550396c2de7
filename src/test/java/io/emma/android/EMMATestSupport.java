package io.emma.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.StandInServer;

import io.emma.android.controllers.EMMAConfig;
import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMASecurityController;
import io.emma.android.controllers.EMMAWebServiceController;
import io.emma.android.interfaces.EMMAInAppMessageInterface;
import io.emma.android.model.EMMACampaign;
import io.emma.android.net.EMMAOperationQueue;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Shared steps of the tests: a fresh library state, a session against the stand-in server, waiting
 * while the main looper runs, and reading back what the server recorded.
 */
public final class EMMATestSupport {

    private EMMATestSupport() {
    }

    public static EMMA.Configuration configuration(StandInServer server) {
        return new EMMA.Configuration.Builder()
                .setSessionKey("test-session-key")
                .setApiUser("test-user")
                .setApiKey("test-key")
                .setUrlBase(server.getBaseUrl())
                .setQueueTime(1)
                .build();
    }

    /** The host's activity, with a content view as an app's has. */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }
    }

    /** The host's in-app listener: writes what it hears into the list. */
    public static class InAppRecorder implements EMMAInAppMessageInterface {
        protected final List<String> heard;

        public InAppRecorder(List<String> heard) {
            this.heard = heard;
        }

        @Override
        public void onShown(EMMACampaign campaign) {
            heard.add("shown " + campaign.getCampaignID());
        }

        @Override
        public void onHide(EMMACampaign campaign) {
            heard.add("hide " + campaign.getCampaignID());
        }

        @Override
        public void onClose(EMMACampaign campaign) {
            heard.add("close " + campaign.getCampaignID());
        }
    }

    /**
     * Starts a session on the test application, as a host does from its Application, after
     * clearing the static state that an earlier test left in this sandbox; then opens the host's
     * activity and waits for the device id and the screen events of the start-session answer.
     */
    public static EMMAController startSession(StandInServer server) {
        resetStatics();
        Application application = RuntimeEnvironment.getApplication();
        EMMA.getInstance().startSession(application, configuration(server));
        EMMAController controller = EMMA.getInstance().getController();
        Robolectric.buildActivity(HostActivity.class).setup();
        waitUntil(() -> !controller.getDataController().getUDID().isEmpty()
                && readField(controller.getEventController(), "screenEvents") != null);
        return controller;
    }

    /** The library keeps its queue, configuration, legacy retries and whitelist in statics. */
    public static void resetStatics() {
        ScheduledExecutorService executor = (ScheduledExecutorService) readStatic(EMMAOperationQueue.class, "scheduledExecutor");
        if (executor != null) {
            executor.shutdownNow();
        }
        Timer timer = (Timer) readStatic(EMMAWebServiceController.class, "timer");
        if (timer != null) {
            timer.cancel();
        }
        for (String name : new String[]{"operationsCache", "operationsTable", "scheduledExecutor", "currentOperationTask"}) {
            writeStatic(EMMAOperationQueue.class, name, null);
        }
        for (String name : new String[]{"failedRequests", "temporalFailedRequests", "timer", "pendingRequests"}) {
            writeStatic(EMMAWebServiceController.class, name, null);
        }
        writeStatic(EMMAWebServiceController.class, "lastTimeError", 0L);
        writeStatic(EMMAConfig.class, "INSTANCE", null);
        EMMASecurityController.getInstance().setWhitelist(null);
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static boolean waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** What the stand-in server has recorded, read back over HTTP. */
    public static JsonObject recorded(StandInServer server) {
        try (InputStream in = new URL(server.getBaseUrl() + "recorded").openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The params of the event operations of that name that the server recorded. */
    public static List<JsonObject> events(StandInServer server, String name) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement operation : recorded(server).getAsJsonArray("operations")) {
            JsonObject params = operation.getAsJsonObject().getAsJsonObject("params");
            if (params.has("eventName") && name.equals(params.get("eventName").getAsString())) {
                found.add(params);
            }
        }
        return found;
    }

    private static Object readStatic(Class<?> type, String name) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object readField(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
