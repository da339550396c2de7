/*
 * Exercises the push path end to end under Robolectric: the token reaches the server, and messages
 * given to the FCM or HMS messaging service become notifications. Opening a notification runs
 * EMMAInternalPushActivity, which starts the app's activity, and that activity passes the campaign
 * back to the app. PushActivity acts as the host app's activity: on create it forwards its intent
 * to the push controller and collects tokens and opened campaigns in static lists, which
 * stopServer clears between tests. Helpers hide the shadow calls: posted waits for a notification
 * by tag, open replays its content intent, and liveTokens keeps only server token records not
 * marked deleted.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.StandInServer;

import io.emma.android.activities.EMMAInternalPushActivity;
import io.emma.android.activities.EMMAWebViewActivity;
import io.emma.android.controllers.EMMAController;
import io.emma.android.interfaces.EMMANotificationInterface;
import io.emma.android.interfaces.EMMAPushTokenInterface;
import io.emma.android.model.EMMAPushCampaign;
import io.emma.android.model.EMMAPushOptions;
import io.emma.android.push.EMMAFcmMessagingService;
import io.emma.android.push.EMMAHmsMessagingService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Push token to the server, a received push posted as a notification, opened, handed to
 * the app; token refresh and unregister.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Final because no test here restarts the server.
     */
    private final StandInServer server = StandInServer.start(0);

    /** The app's activity: takes the token and the opened push, as a host's does. */
    public static class PushActivity extends Activity implements EMMAPushTokenInterface, EMMANotificationInterface {
        /**
         * Static so a test can read what any built instance received. Copy-on-write lists accept
         * callbacks from other threads.
         */
        static final List<String> tokens = new CopyOnWriteArrayList<>();
        static final List<EMMAPushCampaign> opened = new CopyOnWriteArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
            // Asking for the token and forwarding the launch intent on create is how a tapped push
            // reaches onPushOpen. A plain launch adds no campaign.
            EMMA.getInstance().getController().getPushController().getPushToken();
            EMMA.getInstance().getController().getPushController().onNewNotification(getIntent(), true);
        }

        @Override
        public void onReceived(String token) {
            tokens.add(token);
        }

        @Override
        public void onPushOpen(EMMAPushCampaign pushCampaign) {
            opened.add(pushCampaign);
        }
    }

    @After
    public void stopServer() {
        server.stop();
        // The lists are static, so they must be emptied here; otherwise the next test would see
        // this test's tokens and campaigns.
        PushActivity.tokens.clear();
        PushActivity.opened.clear();
    }

    @Test
    public void pushSystemSendsTokenAndOpenedPushIsSeenAndHandedToTheApp() {
        EMMAController controller = EMMATestSupport.startSession(server);
        Robolectric.buildActivity(PushActivity.class).setup();
        // startPushSystem is given the activity to open on tap. The token it gets is posted to the
        // server and handed to onReceived of the activity built just before.
        controller.getPushController().startPushSystem(options(PushActivity.class));

        assertTrue(EMMATestSupport.waitUntil(() -> liveTokens().size() == 1));
        String token = liveTokens().get(0).getAsJsonObject().get("token").getAsString();
        // The app heard exactly one token, the same one the server stored.
        assertEquals(List.of(token), PushActivity.tokens);

        Map<String, String> data = push("42", "Spring sale");
        // The picture is fetched from the local server. The EXTRA_PICTURE check below shows it was
        // loaded into the notification.
        data.put("richPicture", server.getBaseUrl() + "images/push.png");
        data.put("productId", "shoes");
        data.put("params", "{\"screen\":\"offers\"}");
        Robolectric.setupService(EMMAFcmMessagingService.class).onMessageReceived(new RemoteMessage(data));

        // Notifications are posted under the tag emma- plus the push id, with id 0.
        Notification notification = posted("emma-42");
        assertEquals("Spring sale", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("offers_channel", notification.getChannelId());
        assertEquals("Offers", manager().getNotificationChannel("offers_channel").getName().toString());
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));

        // Opening sends a viewed report carrying the push id and returns the intent for the app's
        // activity.
        Intent started = open(notification);
        assertTrue(EMMATestSupport.waitUntil(() -> EMMATestSupport.recorded(server).getAsJsonArray("viewed").size() == 1));
        assertEquals("42", EMMATestSupport.recorded(server).getAsJsonArray("viewed").get(0).getAsJsonObject().get("pushId").getAsString());
        assertEquals(PushActivity.class.getName(), started.getComponent().getClassName());

        // Building the app activity from that intent delivers the campaign to onPushOpen. getTag
        // returns the productId value and getParams holds the parsed params JSON.
        Robolectric.buildActivity(PushActivity.class, started).setup();
        assertEquals(1, PushActivity.opened.size());
        EMMAPushCampaign campaign = PushActivity.opened.get(0);
        assertEquals(42, (int) campaign.getCampaignID());
        assertEquals("Spring sale", campaign.getMessage());
        assertEquals("shoes", campaign.getTag());
        assertEquals("offers", campaign.getParams().get("screen"));

        // A second push, while the first is still shown, opens with its own data.
        Robolectric.setupService(EMMAFcmMessagingService.class).onMessageReceived(new RemoteMessage(push("44", "Second sale")));
        // Each push id gets its own tag, so both notifications stay posted. Each content intent
        // carries its own campaign, so the second opening yields 44, not 42.
        Robolectric.buildActivity(PushActivity.class, open(posted("emma-44"))).setup();
        assertEquals(44, (int) PushActivity.opened.get(1).getCampaignID());
    }

    @Test
    public void richPushUrlOpensInWebViewActivity() {
        EMMAController controller = EMMATestSupport.startSession(server);
        // HostActivity has no notification interface, so below the test forwards its intent to the
        // library by hand.
        controller.getPushController().startPushSystem(options(EMMATestSupport.HostActivity.class));
        assertTrue(EMMATestSupport.waitUntil(() -> liveTokens().size() == 1));

        String url = server.getBaseUrl() + "images/offer.png";
        Map<String, String> data = push("43", "Open the offer");
        data.put("url", url);
        Robolectric.setupService(EMMAFcmMessagingService.class).onMessageReceived(new RemoteMessage(data));
        Intent started = open(posted("emma-43"));

        // The app's activity (no notification interface here) hands its intent to the library.
        Activity app = Robolectric.buildActivity(EMMATestSupport.HostActivity.class, started).setup().get();
        controller.getPushController().onNewNotification(app.getIntent(), true);
        // For a push with a url, the library starts EMMAWebViewActivity from the app's activity.
        Intent richPush = shadowOf(app).getNextStartedActivity();
        assertEquals(EMMAWebViewActivity.class.getName(), richPush.getComponent().getClassName());
        Activity webActivity = Robolectric.buildActivity(EMMAWebViewActivity.class, richPush).setup().get();
        WebView webView = webActivity.findViewById(R.id.emma_webview);
        // The web view loads the push url unchanged.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());

        // Opened while no activity is in front, a rich push shows nothing.
        Robolectric.setupService(EMMAFcmMessagingService.class).onMessageReceived(new RemoteMessage(data));
        Intent again = open(posted("emma-43"));
        // With no current activity there is nothing to start the web view from, and the
        // application records no started activity.
        controller.setCurrentActivity(null);
        controller.getPushController().onNewNotification(again, true);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void refreshedTokenIsSentAndUnregisterDeletesIt() {
        EMMAController controller = EMMATestSupport.startSession(server);
        // An activity that took the token listener and was then destroyed hears no later token.
        Robolectric.buildActivity(PushActivity.class).setup().destroy();

        // A token that comes straight from the service is still sent, even though startPushSystem
        // was never called. FCM tokens are typed 0, while the HMS test shows type 1.
        Robolectric.setupService(EMMAFcmMessagingService.class).onNewToken("refreshed-token");
        assertTrue(EMMATestSupport.waitUntil(() -> liveTokens().size() == 1));
        JsonObject token = liveTokens().get(0).getAsJsonObject();
        assertEquals("refreshed-token", token.get("token").getAsString());
        assertEquals("0", token.get("token_type").getAsString());
        // The destroyed activity got nothing, so its listener was released on destroy.
        assertEquals(List.of(), PushActivity.tokens);

        controller.getPushController().unregisterPush(RuntimeEnvironment.getApplication());
        // Unregistering flags the server record as deleted instead of removing it, so the raw
        // tokens array still holds one entry.
        assertTrue(EMMATestSupport.waitUntil(() -> liveTokens().size() == 0));
        assertEquals(1, EMMATestSupport.recorded(server).getAsJsonArray("tokens").size());
    }

    @Test
    public void onlyPushesOfTheLibraryArePostedAndAFailedPictureLeavesThePushPlain() {
        EMMAController controller = EMMATestSupport.startSession(server);
        controller.getPushController().startPushSystem(options(PushActivity.class));
        assertTrue(EMMATestSupport.waitUntil(() -> liveTokens().size() == 1));
        EMMAFcmMessagingService service = Robolectric.setupService(EMMAFcmMessagingService.class);

        Map<String, String> foreign = push("50", "Not ours");
        // Without the eMMa key the message is not the library's and posts nothing.
        foreign.remove("eMMa");
        service.onMessageReceived(new RemoteMessage(foreign));
        Map<String, String> keepAlive = push("51", "Alive");
        // A keep-alive push posts no notification; the server records an emma_im_alive event
        // instead.
        keepAlive.put("keep-alive", "1");
        service.onMessageReceived(new RemoteMessage(keepAlive));
        Map<String, String> brokenPicture = push("52", "Picture lost");
        // A picture url the server cannot serve.
        brokenPicture.put("richPicture", server.getBaseUrl() + "images/missing.gif");
        service.onMessageReceived(new RemoteMessage(brokenPicture));

        Notification plain = posted("emma-52");
        assertEquals("Picture lost", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The failed picture only drops EXTRA_PICTURE; the text and the notification remain.
        assertNull(plain.extras.getParcelable(Notification.EXTRA_PICTURE));
        // A single notification in total shows that the foreign and keep-alive pushes posted none.
        assertEquals(1, shadowOf(manager()).getAllNotifications().size());
        assertTrue(EMMATestSupport.waitUntil(() -> EMMATestSupport.recorded(server).getAsJsonArray("events").toString().contains("\"emma_im_alive\"")));
    }

    @Test
    public void hmsServicePostsPushAndSendsItsToken() {
        EMMAController controller = EMMATestSupport.startSession(server);
        controller.getPushController().startPushSystem(options(PushActivity.class));
        assertTrue(EMMATestSupport.waitUntil(() -> liveTokens().size() == 1));
        EMMAHmsMessagingService service = Robolectric.setupService(EMMAHmsMessagingService.class);

        service.onNewToken("hms-token");
        // The HMS token is added next to the FCM one, giving two live tokens, the second typed 1.
        assertTrue(EMMATestSupport.waitUntil(() -> liveTokens().size() == 2));
        assertEquals("1", liveTokens().get(1).getAsJsonObject().get("token_type").getAsString());
        // The same data map, wrapped in the HMS RemoteMessage, posts under the same emma- tag
        // scheme.
        service.onMessageReceived(new com.huawei.hms.push.RemoteMessage(push("60", "From HMS")));
        assertEquals("From HMS", posted("emma-60").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static Notification posted(String tag) {
        // Polls until the tag with id 0 is posted and fails the test on timeout. The lookup is
        // then repeated because the lambda cannot return the value.
        assertTrue(EMMATestSupport.waitUntil(() -> shadowOf(manager()).getNotification(tag, 0) != null));
        return shadowOf(manager()).getNotification(tag, 0);
    }

    /** Taps the notification: its intent runs the library's push activity, which starts the app's. */
    private static Intent open(Notification notification) {
        // The saved intent of the content PendingIntent is what a tap would fire.
        Intent opening = shadowOf(notification.contentIntent).getSavedIntent();
        Activity internal = Robolectric.buildActivity(EMMAInternalPushActivity.class, opening).setup().get();
        // The next activity started by the internal push activity is the app's. Callers build it
        // to finish the open.
        return shadowOf(internal).getNextStartedActivity();
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * The channel id and name set here are checked in the first test against the channel that was
     * created.
     */
    private static EMMAPushOptions options(Class<?> activity) {
        return new EMMAPushOptions.Builder(activity, android.R.drawable.stat_notify_chat)
                .setNotificationChannelId("offers_channel")
                .setNotificationChannelName("Offers")
                .build();
    }

    /**
     * The eMMa key marks the message as the library's. The id becomes the campaign id and the
     * notification tag suffix.
     */
    private static Map<String, String> push(String id, String message) {
        Map<String, String> data = new HashMap<>();
        data.put("eMMa", "1");
        data.put("id", id);
        data.put("message", message);
        return data;
    }

    /**
     * Tokens stay in the server record once deleted, only flagged, so the live ones are filtered
     * again on each call.
     */
    private JsonArray liveTokens() {
        JsonArray live = new JsonArray();
        for (JsonElement token : EMMATestSupport.recorded(server).getAsJsonArray("tokens")) {
            if (!token.getAsJsonObject().get("deleted").getAsBoolean()) live.add(token);
        }
        return live;
    }
}
