/*
 * Drives order tracking through EMMAOrderController against a local HTTP server and checks what
 * that server recorded. Each test starts a session with EMMATestSupport.startSession, builds an
 * order with startOrder and addProduct, and sends it with trackOrder. Sending happens in the
 * background, so tests poll the recorded purchases through purchases(orderId) inside waitUntil.
 * Failure paths stop the server and start it again on the same port, so the address the library
 * already uses stays valid. Retries are forced by calling restartFailed directly, and log lines
 * under the EMMA tag, read through ShadowLog, show when a request has failed.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import android.content.SharedPreferences;

import backend.StandInServer;

import io.emma.android.controllers.EMMAConfig;
import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMAOrderController;
import io.emma.android.model.EMMAEventRequest;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * An order is tracked and cancelled; a refused currency is not retried while a failed order
 * is. While the user opts out of tracking, neither operations nor legacy posts are sent.
 */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Port 0 lets the system pick a free port. Tests that restart the server reassign this field,
     * which is why it is not final.
     */
    private StandInServer server = StandInServer.start(0);

    @After
    public void stopServer() {
        // Stops whichever instance is current, including one restarted during the test, so the
        // port is released before the next test.
        server.stop();
    }

    @Test
    public void orderWithTwoProductsIsTrackedAndCancelled() {
        EMMAController controller = EMMATestSupport.startSession(server);
        controller.getUserController().setCustomerId("cust-1");
        EMMAOrderController orders = controller.getOrderController();

        // The order price 30.5 is given here and is the value checked as sent; each product
        // carries its own price.
        orders.startOrder("order-1", null, 30.5f, "USD", "SPRING5", null);
        orders.addProduct("p1", "Tea", 2, 10f, null);
        orders.addProduct("p2", "Cup", 1, 10.5f, null);
        orders.trackOrder();
        // trackOrder returns before the post arrives, so the test polls until exactly one purchase
        // with this order id is recorded.
        assertTrue(EMMATestSupport.waitUntil(() -> purchases("order-1").size() == 1));

        JsonObject purchase = purchases("order-1").get(0);
        assertEquals("30.5", purchase.get("price").getAsString());
        assertEquals("USD", purchase.get("emma_currency_code").getAsString());
        // startOrder got null for the customer, yet the post carries cust-1, the id set on the
        // user controller above.
        assertEquals("cust-1", purchase.get("customerid").getAsString());
        assertEquals("SPRING5", purchase.get("cupon").getAsString());
        JsonArray products = purchase.getAsJsonArray("products");
        assertEquals(2, products.size());
        // Products keep the order they were added in, so index 1 is the second addProduct call,
        // Cup at 10.5.
        assertEquals("Cup 10.5", products.get(1).getAsJsonObject().get("product_name").getAsString() + " "
                + products.get(1).getAsJsonObject().get("price").getAsString());

        orders.cancelOrder("order-1");
        // The recorded purchase for the order gains an estado field once the cancel arrives; the
        // test polls the first match for it.
        assertTrue(EMMATestSupport.waitUntil(() -> purchases("order-1").get(0).has("estado")));
        assertEquals("1", purchases("order-1").get(0).get("estado").getAsString());
    }

    @Test
    public void refusedCurrencyIsNotRetriedWhileOrderThatFailedIsSentAgain() {
        EMMAController controller = EMMATestSupport.startSession(server);
        EMMAOrderController orders = controller.getOrderController();
        orders.startOrder("refused", "cust-1", 5f, "XXQ", null, null);
        orders.trackOrder();
        assertTrue(EMMATestSupport.waitUntil(() -> purchases("refused").size() == 1));
        // The server records the currency it rejected under refusedCurrency. The last assertion of
        // this test shows the order is not posted again.
        assertEquals("XXQ", purchases("refused").get(0).get("refusedCurrency").getAsString());

        // The port is saved before stopping so the server can come back at the address the library
        // is already using.
        int port = URI.create(server.getBaseUrl()).getPort();
        server.stop();
        orders.startOrder("offline", "cust-1", 7f, "EUR", null, null);
        orders.trackOrder();
        // With the server down, the only visible sign of failure is this log line, matched in
        // full.
        assertTrue(EMMATestSupport.waitUntil(() -> ShadowLog.getLogsForTag("EMMA").stream()
                .anyMatch(log -> log.msg.equals("Request failed with ID:6"))));

        // What the retry timer runs every minute, once five minutes have passed.
        server = StandInServer.start(port);
        // restartFailed runs on every poll, so each attempt re-sends pending failed requests until
        // the offline order is recorded.
        assertTrue(EMMATestSupport.waitUntil(() -> {
            controller.getWebServiceController().restartFailed(RuntimeEnvironment.getApplication());
            return purchases("offline").size() == 1;
        }));
        // The restarted server has seen no second post of the refused order.
        assertEquals(0, purchases("refused").size());
    }

    @Test
    public void orderTrackedBeforeTheDeviceIdIsKeptThroughARetryPassAndSentOnceTheIdIsThere() {
        EMMAController controller = EMMATestSupport.startSession(server);
        SharedPreferences store = controller.getDataController().getSharedPreferences();
        // The current device id is read first so the same value can be put back after imitating a
        // first launch.
        String udid = controller.getDataController().getUDID();
        // As on a first launch, before the device id lookup has answered.
        store.edit().remove("eMMa_GoogleAID").commit();
        EMMAOrderController orders = controller.getOrderController();
        orders.startOrder("early", "cust-1", 3f, "EUR", null, null);
        orders.trackOrder();
        // This retry pass runs while the id is still absent. The later wait shows the order
        // survives it rather than being dropped.
        controller.getWebServiceController().restartFailed(RuntimeEnvironment.getApplication());

        // Restoring the id is what lets the next retry pass send the order.
        store.edit().putString("eMMa_GoogleAID", udid).commit();
        assertTrue(EMMATestSupport.waitUntil(() -> {
            controller.getWebServiceController().restartFailed(RuntimeEnvironment.getApplication());
            return purchases("early").size() == 1;
        }));
    }

    @Test
    public void ordersThatFailEveryRetryAreReportedAtMostOnceAnHour() {
        // An error report from two hours ago is older than the one-hour limit, so a new report is
        // allowed.
        EMMAController controller = EMMATestSupport.startSession(server);
        // The last error report went out two hours ago.
        controller.getDataController().getSharedPreferences().edit()
                .putLong("eMMa_LastTime_Key", System.currentTimeMillis() - 2 * 60 * 60 * 1000).commit();
        int port = URI.create(server.getBaseUrl()).getPort();
        server.stop();
        EMMAOrderController orders = controller.getOrderController();
        orders.startOrder("lost-1", "cust-1", 1f, "EUR", null, null);
        orders.trackOrder();
        orders.startOrder("lost-2", "cust-1", 2f, "EUR", null, null);
        orders.trackOrder();

        // Both fail, then fail the three retries, while the server is away.
        for (int pass = 1; pass <= 4; pass++) {
            // Each pass adds one failure line per order, so after pass n there are 2n lines: 2, 4,
            // 6 and 8 for the first send and three retries.
            int failures = 2 * pass;
            assertTrue(EMMATestSupport.waitUntil(() -> logs("Request failed with ID:6") == failures));
            // No retry follows the fourth pass, so every retry has failed while the server is
            // still down.
            if (pass < 4) controller.getWebServiceController().restartFailed(RuntimeEnvironment.getApplication());
        }
        server = StandInServer.start(port);
        // One more pass runs with the server back. The assertions below show that this pass
        // produces a single error report.
        controller.getWebServiceController().restartFailed(RuntimeEnvironment.getApplication());

        // The two lost orders give one report, not one per order, both in the log and in the
        // server's errors array.
        assertEquals(1, logs("Sending error (ID=8)"));
        assertTrue(EMMATestSupport.waitUntil(() -> EMMATestSupport.recorded(server).getAsJsonArray("errors").size() == 1));
        String report = EMMATestSupport.recorded(server).getAsJsonArray("errors").get(0).getAsJsonObject().get("error").getAsString();
        // The report text is passed as the assertion message, so a mismatch shows what was sent.
        assertTrue(report, report.startsWith("6|2|"));
    }

    @Test
    public void optedOutUserSendsNeitherOperationsNorLegacyPosts() {
        EMMAController controller = EMMATestSupport.startSession(server);
        EMMAConfig config = EMMAConfig.getInstance(RuntimeEnvironment.getApplication());
        EMMAOrderController orders = controller.getOrderController();

        // saveUserTracking(true) is the opted-out state here. The event and order sent while it
        // holds must never reach the server.
        config.saveUserTracking(true);
        EMMA.getInstance().trackEvent(new EMMAEventRequest("opted_out"));
        orders.startOrder("opted-out", "cust-1", 1f, "EUR", null, null);
        orders.trackOrder();

        config.saveUserTracking(false);
        EMMA.getInstance().trackEvent(new EMMAEventRequest("opted_in"));
        orders.startOrder("opted-in", "cust-1", 1f, "EUR", null, null);
        orders.trackOrder();
        // Waiting for the opted-in order and event first gives the earlier ones time to arrive had
        // they been sent. This is what makes the absence checks below meaningful.
        assertTrue(EMMATestSupport.waitUntil(() -> purchases("opted-in").size() == 1 && hasEvent("opted_in")));
        assertEquals(0, purchases("opted-out").size());
        assertFalse(hasEvent("opted_out"));
    }

    /**
     * Counts EMMA-tagged log lines that begin with the given text. Used inside waitUntil to count
     * failures and reports.
     */
    private static long logs(String start) {
        return ShadowLog.getLogsForTag("EMMA").stream().filter(log -> log.msg.startsWith(start)).count();
    }

    private boolean hasEvent(String name) {
        return !EMMATestSupport.events(server, name).isEmpty();
    }

    /**
     * Keeps only the recorded purchases whose orderid matches. Builds a fresh list on each call,
     * so polling sees new posts.
     */
    private List<JsonObject> purchases(String orderId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement purchase : EMMATestSupport.recorded(server).getAsJsonArray("purchases")) {
            if (orderId.equals(purchase.getAsJsonObject().get("orderid").getAsString())) {
                found.add(purchase.getAsJsonObject());
            }
        }
        return found;
    }
}
