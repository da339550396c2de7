/*
 * Four Robolectric tests start a session against a fresh StandInServer and check, by polling its
 * recording, what the user controller sent: the legacy posts newregister, firstlogin and
 * updateuser, a user reset, and the user entry the server merged from them. serverUser reads the
 * merged info of this device's single user, and legacy filters the recorded posts by operation and
 * by one field's value. UserInfoActivity plays the host that receives the user info and id when
 * the controller calls its delegate methods. Waits come before every read, because the library
 * sends through a queue.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.StandInServer;

import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMAUserController;
import io.emma.android.interfaces.EMMAUserInfoInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Register and log in a user, extra user info and the customer id, the user's info,
 * id and device id handed back to the host, and the reset of the user.
 */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {

    private final StandInServer server = StandInServer.start(0);

    @After
    public void stopServer() {
        server.stop();
    }

    /** A host activity that takes the user's info and id. */
    public static class UserInfoActivity extends EMMATestSupport.HostActivity implements EMMAUserInfoInterface {
        /**
         * These stay null and 0 until the controller calls back; the test reads them straight
         * after checkDelegateMethods without waiting, so the calls must arrive before it returns.
         */
        JSONObject userInfo;
        int userId;

        @Override
        public void OnGetUserInfo(JSONObject userInfo) {
            this.userInfo = userInfo;
        }

        @Override
        public void OnGetUserID(int id) {
            this.userId = id;
        }
    }

    @Test
    public void registerAndLoginReachServerAndTheirExtrasFollowAsUserUpdates() {
        // startSession comes from EMMATestSupport and returns the controller once the session has
        // been started against this server.
        EMMAUserController users = EMMATestSupport.startSession(server).getUserController();

        users.registerUser("cust-1", "one@example.com", Collections.singletonMap("plan", "gold"));
        // The extras arrive as their own updateuser post, so the wait is on that post and not on
        // the register post.
        assertTrue(EMMATestSupport.waitUntil(() -> legacy("updateuser", "plan", "gold").size() == 1));
        users.loginUser("cust-2", "two@example.com", Collections.singletonMap("plan", "silver"));
        assertTrue(EMMATestSupport.waitUntil(() -> legacy("updateuser", "plan", "silver").size() == 1));

        assertEquals("one@example.com", legacy("newregister", "customerid", "cust-1").get(0).get("email").getAsString());
        assertEquals("two@example.com", legacy("firstlogin", "customerid", "cust-2").get(0).get("email").getAsString());
        // The extras' update also carries the customer id of the register call, cust-1.
        assertEquals("cust-1", legacy("updateuser", "plan", "gold").get(0).get("customerid").getAsString());
        // The server merges each post into one user per udid, with later values winning, so the
        // login's cust-2 replaces cust-1.
        assertEquals("cust-2", serverUser().get("customerid").getAsString());
    }

    @Test
    public void extraInfoAndCustomerIdUpdateServerUserAndAReservedKeyRejectsTheWholeMap() {
        EMMAController controller = EMMATestSupport.startSession(server);
        // Colour is allowed, but email is reserved, so the test expects the whole map to be
        // dropped and colour never to reach the server.
        Map<String, String> withReserved = new HashMap<>();
        withReserved.put("colour", "blue");
        withReserved.put("email", "someone@example.com");
        EMMA.getInstance().trackExtraUserInfo(withReserved);

        EMMA.getInstance().trackExtraUserInfo(Collections.singletonMap("favourite", "tea"));
        controller.getUserController().setCustomerId("cust-9");
        // The extra info and the customer id go as separate posts and may land in either order, so
        // the wait covers both.
        assertTrue(EMMATestSupport.waitUntil(() -> serverUser().has("customerid") && serverUser().has("favourite")));
        assertEquals("cust-9", serverUser().get("customerid").getAsString());
        assertEquals("tea", serverUser().get("favourite").getAsString());
        assertFalse(serverUser().has("colour"));
        // Checked in the posts as well as in the merged info, so a post that the server failed to
        // merge would still be caught.
        assertTrue(legacy("updateuser", "colour", "blue").isEmpty());
    }

    @Test
    public void delegateMethodsHandUserInfoAndIdToActivityAndDeviceIdIsGiven() throws Exception {
        EMMAController controller = EMMATestSupport.startSession(server);
        // Waits until the internal id is loaded, so the id handed to the activity is the one the
        // server gave. The server numbers users from 1.
        assertTrue(EMMATestSupport.waitUntil(controller.getDataController()::loadInternalID));
        EMMA.getInstance().trackExtraUserInfo(Collections.singletonMap("favourite", "tea"));
        // setup() drives the activity through create, start, resume and visible before the
        // controller is asked to call back.
        UserInfoActivity activity = Robolectric.buildActivity(UserInfoActivity.class).setup().get();

        controller.checkDelegateMethods();

        String udid = controller.getDataController().getUDID();
        assertEquals(EMMATestSupport.recorded(server).getAsJsonArray("users").get(0).getAsJsonObject().get("id").getAsInt(), activity.userId);
        assertEquals(udid, activity.userInfo.getString("udid"));
        assertEquals("tea", activity.userInfo.getString("favourite"));
        List<String> deviceIds = new ArrayList<>();
        // singletonList also asserts that the callback ran exactly once, and before this line,
        // since the device id is already known.
        controller.getDeviceController().getDeviceId(deviceIds::add);
        assertEquals(Collections.singletonList(udid), deviceIds);
    }

    @Test
    public void resetUserReachesServerWhichForgetsTheCustomer() {
        EMMAController controller = EMMATestSupport.startSession(server);
        controller.getUserController().setCustomerId("cust-7");
        // The customer id is first made visible on the server, so the reset has something to
        // clear.
        assertTrue(EMMATestSupport.waitUntil(() -> serverUser().has("customerid")));

        controller.getUserController().resetUser();

        // The server's reset keeps only the udid in the user's info, so customerid disappears.
        assertTrue(EMMATestSupport.waitUntil(() -> !serverUser().has("customerid")));
        JsonArray operations = EMMATestSupport.recorded(server).getAsJsonArray("operations");
        // Taking the last recorded operation assumes nothing else was sent after the reset was
        // heard.
        JsonObject reset = operations.get(operations.size() - 1).getAsJsonObject();
        assertEquals("user/reset", reset.get("type").getAsString() + "/" + reset.get("action").getAsString());
        assertEquals(controller.getDataController().getInternalID(), reset.getAsJsonObject("params").get("eid").getAsInt());
    }

    /** The server's info of the one user of this device; empty until the server has the user. */
    private JsonObject serverUser() {
        JsonArray users = EMMATestSupport.recorded(server).getAsJsonArray("users");
        // An empty object before the first user update lets the has() checks inside the waits
        // return false instead of failing.
        return users.size() == 0 ? new JsonObject() : users.get(0).getAsJsonObject().getAsJsonObject("info");
    }

    /** The json of the recorded legacy posts of an operation whose field has that value. */
    private List<JsonObject> legacy(String operation, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : EMMATestSupport.recorded(server).getAsJsonArray("legacy")) {
            JsonObject json = element.getAsJsonObject().getAsJsonObject("json");
            // The field is compared as a string through getAsString, so a numeric field matches
            // its decimal text.
            if (operation.equals(element.getAsJsonObject().get("operation").getAsString())
                    && json.has(field) && value.equals(json.get(field).getAsString())) {
                found.add(json);
            }
        }
        return found;
    }
}
