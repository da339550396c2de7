package io.emma.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.emma.android.controllers.EMMAConfig;
import io.emma.android.controllers.EMMADataController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Job 1: a session started through the facade stores its configuration, obtains a device id and
 * stores the install date on the first session only.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    @Test
    public void startSessionStoresConfigurationDeviceIdAndInstallDateOnce() throws Exception {
        EMMATestSupport.resetStatics();
        Application application = RuntimeEnvironment.getApplication();
        EMMA.Configuration configuration = new EMMA.Configuration.Builder()
                .setSessionKey("session-key")
                .setApiUser("api-user")
                .setApiKey("api-key")
                .setUrlBase("http://127.0.0.1:9/ws/")
                .setQueueTime(1)
                .setPowlinkDomains("links.example")
                .build();

        EMMA.getInstance().startSession(application, configuration);

        EMMAConfig config = EMMAConfig.getInstance(application);
        assertEquals("session-key", config.getSessionKey());
        assertEquals("api-user", config.getApiUser());
        assertEquals("api-key", config.getApiKey());
        assertEquals("http://127.0.0.1:9/ws/", config.getAPIUrl());
        assertEquals(1, config.getQueueTime());
        assertArrayEquals(new String[]{"links.example"}, config.getPowlinkDomains());

        EMMADataController data = EMMA.getInstance().getController().getDataController();
        String installDate = waitFor(data);
        assertNotNull(data.getUDID());
        assertTrue(EMMA.getInstance().getController().getDevice().haveUUID());

        // A second session finds the stored install date and leaves it as it is.
        Thread.sleep(1100);
        EMMA.getInstance().startSession(application, configuration);
        String again = waitFor(EMMA.getInstance().getController().getDataController());
        assertEquals(installDate, again);
    }

    private static String waitFor(EMMADataController data) throws InterruptedException {
        for (int i = 0; i < 100 && data.installDate() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNotNull("install date stored", data.installDate());
        return data.installDate();
    }
}
