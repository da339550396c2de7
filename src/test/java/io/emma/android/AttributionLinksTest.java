/*
 * Tests install attribution, deep links, powlinks and link actions against a StandInServer. Each
 * test starts a session through EMMATestSupport and drives the library in one of three ways: a
 * referrer set on the shadowed InstallReferrerClient, a link opened as a browser intent that
 * reaches EMMADeepLinkActivity, or EMMALinkController directly. Assertions then poll the server's
 * recorded JSON through list, event, operations and userInfo, while the main looper runs inside
 * waitUntil. runFor waits a fixed time for checks that something did not happen. tearDown clears
 * the static referrer and stops the server.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.android.installreferrer.api.InstallReferrerClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.StandInServer;

import io.emma.android.activities.EMMADeepLinkActivity;
import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMALinkController;
import io.emma.android.model.EMMAEventRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Install attribution info, the install referrer read with the session and sent
 * once as the install attribution, deep links and powlinks opened through EMMADeepLinkActivity,
 * and deep-link actions.
 */
@RunWith(RobolectricTestRunner.class)
public class AttributionLinksTest {

    /**
     * utm_campaign is expected back as emma_referrer_id, and utm_term as emma_utm_term, in the
     * attribution data.
     */
    private static final String REFERRER = "utm_source=ads&utm_medium=emma&utm_campaign=spring-install&utm_term=shoes";

    /**
     * JUnit makes a new instance for each test, so every test gets its own server and its own
     * recordings.
     */
    private final StandInServer server = StandInServer.start(0);
    private final Application application = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // The referrer is static on InstallReferrerClient, so clearing it keeps it out of the next
        // test's session.
        InstallReferrerClient.setReferrer(null, 0, 0);
        server.stop();
    }

    @Test
    public void referrerGoesIntoInstallEventAndAttributionIsSentOnlyOnce() {
        // The two timestamps differ so the assertions can tell which one lands where: the click
        // time appears as a number in attribution_data, and the install-begin time appears as the
        // string "1700000100" in the install event.
        InstallReferrerClient.setReferrer(REFERRER, 1700000000L, 1700000100L);
        EMMAController controller = EMMATestSupport.startSession(server);

        // Both conditions are awaited, because the sent flag is set only after the attribution has
        // been answered.
        assertTrue(EMMATestSupport.waitUntil(() -> list("attributions").size() == 1
                && controller.getDataController().isInstallAttributionSent()));
        JsonObject data = list("attributions").get(0).getAsJsonObject().getAsJsonObject("attribution_data");
        assertEquals("spring-install", data.get("emma_referrer_id").getAsString());
        assertEquals("shoes", data.get("emma_utm_term").getAsString());
        assertEquals(1700000000L, data.get("emma_referrer_click_timestamp").getAsLong());

        JsonObject install = event("emma_auto_event", "e_auto_event_type", "e_install_event");
        assertEquals("emma", install.get("utm_medium").getAsString());
        assertEquals("spring-install", install.get("utm_campaign").getAsString());
        assertEquals("1700000100", install.get("emma_install_begin_timestamp").getAsString());

        // The next session finds the attribution answered and neither reads nor sends it again.
        EMMATestSupport.startSession(server);
        // Six seconds of looper give any second attribution time to arrive; waitUntil caps at ten
        // seconds, so runFor cannot wait longer than that.
        runFor(6000);
        assertEquals(1, list("attributions").size());
    }

    @Test
    public void referrerWithParametersWithoutValueStillGoesIntoInstallEvent() {
        // utm_term has an empty value and promo has no '=' at all; parsing must still reach
        // utm_campaign, and promo must not become an attribute.
        InstallReferrerClient.setReferrer("utm_source=ads&utm_term=&promo&utm_campaign=spring-install", 1, 2);
        EMMATestSupport.startSession(server);

        JsonObject install = event("emma_auto_event", "e_auto_event_type", "e_install_event");
        assertEquals("spring-install", install.get("utm_campaign").getAsString());
        assertFalse(install.has("promo"));
    }

    @Test
    public void attributionInfoKeepsOnlyCampaignAnswer() {
        // tearDown left no referrer, so this session has no attribution and the first answer is
        // organic.
        EMMAController controller = EMMATestSupport.startSession(server);
        List<String> heard = new CopyOnWriteArrayList<>();

        // No attribution for this device yet: organic, which is not kept.
        controller.getUserController().getInstallAttributionInfo(info -> heard.add(info.getStatus()));
        assertTrue(EMMATestSupport.waitUntil(() -> heard.size() == 1));
        assertEquals("organic", heard.get(0));

        // The store hands a referrer at the next session, whose attribution names a campaign.
        InstallReferrerClient.setReferrer(REFERRER, 1, 2);
        // startSession resets the statics and starts again, so the controller is taken anew; this
        // session reads the referrer set just above.
        controller = EMMATestSupport.startSession(server);
        assertTrue(EMMATestSupport.waitUntil(() -> list("attributions").size() == 1));
        controller.getUserController().getInstallAttributionInfo(info -> heard.add(info.getStatus()));
        assertTrue(EMMATestSupport.waitUntil(() -> heard.size() == 2));
        assertEquals("campaign", heard.get(1));

        // The campaign is given at once, without asking the server.
        controller.getUserController().getInstallAttributionInfo(info -> heard.add(info.getStatus()));
        // Checked without waiting: the kept campaign reaches the listener during the call itself.
        assertEquals("campaign", heard.get(2));
        runFor(1500);
        // The count of 2 is the first two calls; the third call sent nothing. The extra 1.5 s lets
        // a late request show up if one were sent.
        assertEquals(2, operations("attribution_info"));
    }

    @Test
    public void retargetingLinkSendsClickOpensAppActivityAndRidesOnLaterEventsInItsWindow() {
        EMMATestSupport.startSession(server);
        declareDeepLinkActivity();

        // A window of 0 hours has ended as soon as it starts.
        openLink("https://app.deeplink.example/promo?ecid=old&aw=0&rt=true");
        // ecid names the campaign, aw=24 is the attribution window in hours, and color is an extra
        // query parameter expected back under e_params.
        openLink("https://app.deeplink.example/promo?ecid=spring&aw=24&rt=true&color=red");

        // The host activity is started with the whole link as its data and the from_emma_sdk extra
        // set.
        Intent opened = startedHostActivity();
        assertEquals("https://app.deeplink.example/promo?ecid=spring&aw=24&rt=true&color=red", opened.getDataString());
        assertTrue(opened.getBooleanExtra("from_emma_sdk", false));

        JsonObject click = event("emma_auto_event", "e_ecid", "spring");
        assertEquals("e_click_engagement", click.get("e_attribution_type").getAsString());
        assertEquals(24, click.get("e_attrw").getAsInt());
        assertEquals("red", click.getAsJsonObject("e_params").get("color").getAsString());

        EMMA.getInstance().trackEvent(new EMMAEventRequest("after_click"));
        // The after_click event carries only one campaign, so the zero-hour link has dropped out.
        JsonArray campaigns = event("after_click", null, null).getAsJsonArray("e_attribution_ecid");
        assertEquals(1, campaigns.size());
        assertTrue(campaigns.get(0).toString().contains("spring"));
    }

    @Test
    public void shortPowlinkIsResolvedByServerAndItsDeepLinkOpened() {
        EMMATestSupport.startSession(server);
        declareDeepLinkActivity();

        // A link on the pwlnk.io host is sent to the server as a resolve operation, and the deep
        // link the server answers with is what gets opened.
        openLink("https://pwlnk.io/spring");

        Intent opened = startedHostActivity();
        assertEquals("demoapp://promo/spring", opened.getDataString());
        JsonObject resolve = null;
        // The loop keeps the last resolve operation it finds, not the first.
        for (JsonElement operation : list("operations")) {
            if ("resolve".equals(operation.getAsJsonObject().get("action").getAsString())) {
                resolve = operation.getAsJsonObject().getAsJsonObject("params");
            }
        }
        assertNotNull(resolve);
        // The path segment is sent as stu_id and the host as stu_subdomain.
        assertEquals("spring", resolve.get("stu_id").getAsString());
        assertEquals("pwlnk.io", resolve.get("stu_subdomain").getAsString());
    }

    @Test
    public void linkActionsSendTagsAsExtraUserInfoAndLinkOpens() {
        EMMATestSupport.startSession(server);

        // Actions pair with values by position: the third has no value, an untagged one is ignored.
        String url = "demoapp://promo?pwlact=tag[level],other,tag[tier]&pwlval=5,x";
        // Run directly, without going through the deep-link activity, to test only the action
        // handling.
        new EMMALinkController(application).execute(url);

        assertEquals(url, shadowOf(application).getNextStartedActivity().getDataString());
        assertTrue(EMMATestSupport.waitUntil(() -> userInfo().has("level")));
        assertEquals("5", userInfo().get("level").getAsString());
        assertFalse(userInfo().has("other"));
        // pwlval has two values, so 5 pairs with tag[level], x pairs with the untagged other, and
        // tag[tier] gets no value and is not sent.
        assertFalse(userInfo().has("tier"));
    }

    /** The host app's manifest names its activity for deep links in the application meta-data. */
    private void declareDeepLinkActivity() {
        Bundle metaData = new Bundle();
        metaData.putString("io.emma.DEEPLINK_OPEN_ACTIVITY", EMMATestSupport.HostActivity.class.getName());
        // The meta-data is written into the shadow package manager's package info, so reads of the
        // application meta-data return it.
        shadowOf(application.getPackageManager())
                .getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = metaData;
    }

    /** Opens the link as a browser does: it reaches the activity through the library's manifest filter. */
    private void openLink(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // The assertion below fails if the manifest filter does not send this link to
        // EMMADeepLinkActivity.
        ResolveInfo target = application.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(EMMADeepLinkActivity.class.getName(), target.activityInfo.name);
        Robolectric.buildActivity(EMMADeepLinkActivity.class, view).setup();
    }

    /** The latest activity started, once it is the host's deep-link activity. */
    private Intent startedHostActivity() {
        assertTrue(EMMATestSupport.waitUntil(() -> {
            // The intent is peeked while waiting, so it is still there for getNextStartedActivity
            // to take once the component matches.
            Intent intent = shadowOf(application).peekNextStartedActivity();
            return intent != null && intent.getComponent() != null
                    && EMMATestSupport.HostActivity.class.getName().equals(intent.getComponent().getClassName());
        }));
        return shadowOf(application).getNextStartedActivity();
    }

    /** Runs the main looper for a while, for what must not happen. */
    private static void runFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        EMMATestSupport.waitUntil(() -> System.currentTimeMillis() > end);
    }

    private JsonArray list(String kind) {
        // Each call fetches the recordings again over HTTP, so the lambdas given to waitUntil
        // always see fresh data.
        return EMMATestSupport.recorded(server).getAsJsonArray(kind);
    }

    private int operations(String action) {
        int count = 0;
        for (JsonElement operation : list("operations")) {
            if (action.equals(operation.getAsJsonObject().get("action").getAsString())) count++;
        }
        return count;
    }

    /** The attributes of the first recorded event of that name (with that attribute value, if given). */
    private JsonObject event(String name, String key, String value) {
        // A one-slot array carries the match out, because the lambda cannot assign a local
        // variable.
        JsonObject[] found = new JsonObject[1];
        assertTrue("no event " + name, EMMATestSupport.waitUntil(() -> {
            for (JsonElement element : list("events")) {
                JsonObject event = element.getAsJsonObject();
                JsonObject attributes = event.getAsJsonObject("attributes");
                // && binds tighter than ||, so an event matches on its name alone when key is
                // null, and otherwise also needs the attribute with that value.
                if (name.equals(event.get("name").getAsString()) && (key == null
                        || attributes.has(key) && value.equals(attributes.get(key).getAsString()))) {
                    found[0] = attributes;
                    return true;
                }
            }
            return false;
        }));
        // This is not null here, because the assertion above fails when no event matched.
        return found[0];
    }

    private JsonObject userInfo() {
        JsonArray users = list("users");
        // The last user record holds the most recent info that was sent.
        return users.get(users.size() - 1).getAsJsonObject().getAsJsonObject("info");
    }
}
