/*
 * Checks location tracking and the permissions controller. CityGeocoder shadows every Geocoder and
 * returns a street address followed by its area, and the tests expect the city and country of the
 * area. Location fixes go in through Robolectric's shadow LocationManager. The tests then check
 * the device's location info, or the fields the server recorded in later user updates under keys
 * from EMMAKeysController. The permission tests read the requests made on the activity from
 * ShadowActivity and pass results back through onRequestPermissionsResult.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import backend.StandInServer;

import io.emma.android.controllers.EMMAController;
import io.emma.android.controllers.EMMAKeysController;
import io.emma.android.controllers.EMMAKeysController.ServerKey;
import io.emma.android.controllers.EMMAPermissionsController;
import io.emma.android.model.internal.EMMAUserLocationInfo;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * Location tracked with the permission, sent with later requests, stopped;
 * permission requests and their results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationPermissionsTest.CityGeocoder.class)
public class LocationPermissionsTest {

    /**
     * Started with port 0 and stopped after each test.
     */
    private final StandInServer server = StandInServer.start(0);

    /**
     * Geocoder of the test device, as Robolectric's own shadow but for every instance (the library
     * makes its own): a street address first, then the area it lies in.
     */
    @Implements(Geocoder.class)
    public static class CityGeocoder {
        /**
         * Ignores the coordinates and maxResults and returns the same two addresses on every call.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address street = new Address(Locale.ENGLISH);
            street.setThoroughfare("Gran Via");
            street.setLocality("Street level");
            Address area = new Address(Locale.ENGLISH);
            area.setLocality("Madrid");
            area.setAdminArea("Community of Madrid");
            area.setCountryName("Spain");
            return List.of(street, area);
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void grantedLocationIsTrackedSentWithLaterRequestsAndStopped() {
        // Granted before the session starts, so tracking can begin without asking the user.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EMMAController controller = EMMATestSupport.startSession(server);

        controller.getDeviceController().startTrackingLocationWithPermissions();
        // The shadow delivers this fix to the location listeners that are registered at that
        // moment.
        locationManager().simulateLocation(fix(40.4168, -3.7038, 0));
        // Waits for the city as well as the info, since the city comes from the geocoder and may
        // be filled in after the fix.
        assertTrue(EMMATestSupport.waitUntil(() -> controller.getDevice().getLocationInfo() != null
                && controller.getDevice().getLocationInfo().getCity() != null));
        EMMAUserLocationInfo info = controller.getDevice().getLocationInfo();
        // "Madrid" is the second address's locality, not "Street level" from the street address
        // listed first.
        assertEquals("Madrid", info.getCity());
        assertEquals("Spain", info.getCountry());

        // A user update with extra info. The wait checks that the recorded update carries the
        // location fields too.
        EMMA.getInstance().trackExtraUserInfo(Map.of("plan", "gold"));
        assertTrue(EMMATestSupport.waitUntil(() -> userUpdate("plan") != null));
        JsonObject update = userUpdate("plan");
        // Compared as strings, so 40.4168 must be sent with exactly these digits.
        assertEquals("40.4168", update.get(key(ServerKey.LATITUDE)).getAsString());
        assertEquals("-3.7038", update.get(key(ServerKey.LONGITUDE)).getAsString());
        assertEquals("Madrid", update.get(key(ServerKey.CITY)).getAsString());

        // A fix two hours newer would replace the first one while tracking runs.
        controller.getDeviceController().stopTrackLocation();
        // Two hours in ms, 7,200,000, pushed forward in both wall time and elapsed realtime.
        locationManager().simulateLocation(fix(48.8566, 2.3522, 2 * 60 * 60 * 1000));
        // Runs any posted work so a listener that was still registered would have had its chance
        // to take the fix.
        ShadowLooper.idleMainLooper();
        assertEquals(40.4168, controller.getDevice().getLocationInfo().getLocation().getLatitude(), 0);
    }

    @Test
    public void cachedFixesOfBothProvidersGiveTheLocationWithoutLeavingUpdatesRequested() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Both providers have cached fixes with the same time. The expected result, 40.4168, is
        // the network one.
        locationManager().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(40.4168, -3.7038, 0));
        locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(40.4170, -3.7040, 0));
        EMMAController controller = EMMATestSupport.startSession(server);

        controller.getDeviceController().startTrackingLocationWithPermissions();
        assertTrue(EMMATestSupport.waitUntil(() -> controller.getDevice().getLocationInfo() != null));
        assertEquals(40.4168, controller.getDevice().getLocationInfo().getLocation().getLatitude(), 0);
        // The cached fix gives the location, and no update listener is left registered.
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void locationPermissionAskedWhenMissingStartsTrackingOnceGranted() {
        // No location permission is granted in this test.
        EMMAController controller = EMMATestSupport.startSession(server);
        Activity activity = controller.getCurrentActivity();

        controller.getDeviceController().startTrackingLocationWithPermissions();
        // The library asks for fine location only, and registers no updates before the answer
        // arrives.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION), List.of(request.requestedPermissions));
        assertTrue(locationManager().getLocationUpdateListeners().isEmpty());

        // The grant goes into the shadow before the result is passed on, so a later check for the
        // permission succeeds.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller.getPermissionsController().onRequestPermissionsResult(request.requestCode,
                request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // A fix sent after the granted result reaches the now-registered listener.
        locationManager().simulateLocation(fix(41.3874, 2.1686, 0));
        assertTrue(EMMATestSupport.waitUntil(() -> controller.getDevice().getLocationInfo() != null));
        assertEquals(41.3874, controller.getDevice().getLocationInfo().getLocation().getLatitude(), 0);
    }

    @Test
    public void missingPermissionIsAskedAndItsResultReachesTheCallback() {
        EMMAController controller = EMMATestSupport.startSession(server);
        Activity activity = controller.getCurrentActivity();
        EMMAPermissionsController permissions = controller.getPermissionsController();
        List<String> heard = new CopyOnWriteArrayList<>();
        // Each callback writes "granted", "denied" or "waiting" with the permission name, so their
        // order can be checked.
        permissions.setPermissionsListener(new EMMAPermissionsController.EMMAPermissionsCallback() {
            @Override
            public void onPermissionGranted(String permission) {
                heard.add("granted " + permission);
            }

            @Override
            public void onPermissionDenied(String permission) {
                heard.add("denied " + permission);
            }

            @Override
            public void onPermissionWaitingForAction(String permission) {
                heard.add("waiting " + permission);
            }
        });
        // Coarse location is granted up front, so later checks treat it as present.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        // Without the alert a missing permission is only reported as missing.
        assertFalse(permissions.checkPermission(false, Manifest.permission.POST_NOTIFICATIONS));
        // No request was made on the activity.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Coarse location is already granted, so only notifications are requested. The call still
        // returns false because one permission is missing.
        assertFalse(permissions.checkPermission(true, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS));
        ShadowActivity.PermissionsRequest notifications = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.POST_NOTIFICATIONS), List.of(notifications.requestedPermissions));
        assertFalse(permissions.checkPermission(true, Manifest.permission.CAMERA));
        ShadowActivity.PermissionsRequest camera = shadowOf(activity).getLastRequestedPermission();
        // A later request of another single permission, before any result, keeps its own code.
        assertFalse(permissions.checkPermission(true, Manifest.permission.RECORD_AUDIO));

        // Only notifications and camera get results. RECORD_AUDIO stays waiting.
        permissions.onRequestPermissionsResult(notifications.requestCode, notifications.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        permissions.onRequestPermissionsResult(camera.requestCode, camera.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // Each request reports waiting at once, in the order asked, and the results come
        // afterwards in the order they were delivered.
        assertEquals(List.of("waiting " + Manifest.permission.POST_NOTIFICATIONS, "waiting " + Manifest.permission.CAMERA,
                "waiting " + Manifest.permission.RECORD_AUDIO,
                "granted " + Manifest.permission.POST_NOTIFICATIONS, "denied " + Manifest.permission.CAMERA), heard);
        // Returns true when every named permission is already granted, with no request made.
        assertTrue(permissions.checkPermission(true, Manifest.permission.ACCESS_COARSE_LOCATION));
    }

    private static ShadowLocationManager locationManager() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Moves a fix forward in time by later ms in both clocks. Elapsed realtime is in ns, so 2 h is
     * 7,200,000 ms times 1,000,000, which is 7.2e12 ns.
     */
    private static Location fix(double latitude, double longitude, long later) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis() + later);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + later * 1000000);
        return location;
    }

    private static String key(ServerKey serverKey) {
        // The JSON field name the library uses for this server key.
        return EMMAKeysController.getInstance().getKey(serverKey);
    }

    /** The json of the last user update that carried the given field. */
    private JsonObject userUpdate(String field) {
        // The loop does not stop at a match, so the last matching "updateuser" entry wins. It
        // returns null when none carries the field.
        JsonObject found = null;
        for (JsonElement entry : EMMATestSupport.recorded(server).getAsJsonArray("legacy")) {
            JsonObject legacy = entry.getAsJsonObject();
            if ("updateuser".equals(legacy.get("operation").getAsString()) && legacy.getAsJsonObject("json").has(field)) {
                found = legacy.getAsJsonObject("json");
            }
        }
        return found;
    }
}
