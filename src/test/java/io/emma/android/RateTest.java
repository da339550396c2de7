/*
 * Checks EMMARate's dialog on a host activity, using ShadowAlertDialog to tell whether a new
 * dialog appeared and clicking its buttons on the main looper. Each button click and each
 * not-shown callback is appended to heard, so tests read the order of outcomes by index.
 */
package io.emma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import io.emma.android.model.EMMARate;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The rate dialog shows on an activity by its frequency rules and its rate button opens the
 * store page of the application id.
 */
@RunWith(RobolectricTestRunner.class)
public class RateTest {

    /**
     * JUnit creates a new test instance per method, so each test gets a fresh activity and an
     * empty heard list.
     */
    private final Activity activity = Robolectric.buildActivity(EMMATestSupport.HostActivity.class).setup().get();
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void firstShowingRateButtonOpensStorePageOfApplicationId() {
        AlertDialog dialog = show();
        assertNotNull(dialog);

        click(dialog, DialogInterface.BUTTON_POSITIVE);

        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link uses the id passed to setApplicationId, not the package of the running
        // app.
        assertEquals("market://details?id=com.example.shop", store.getDataString());
        assertEquals("click " + DialogInterface.BUTTON_POSITIVE, heard.get(0));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void shownAgainOnlyAfterLaterWithinTheFrequency() {
        // Neutral first, then negative: heard[0] records the neutral click and heard[1] the
        // negative one.
        click(show(), DialogInterface.BUTTON_NEUTRAL);

        // Within the frequency, "Later" gives one more showing.
        AlertDialog again = show();
        assertNotNull(again);
        click(again, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("click " + DialogInterface.BUTTON_NEGATIVE, heard.get(1));

        // After the negative click, within 24 hours, no dialog appears. Only the not-shown
        // callback runs, and no store page is started.
        assertNull(show());
        assertEquals("not shown", heard.get(2));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
    }

    /** Starts a rate dialog with a frequency of a day; the new dialog, or null when none shows. */
    private AlertDialog show() {
        // The latest dialog is taken before init and compared after it, so a dialog left from an
        // earlier call is not mistaken for a new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        new EMMARate(activity)
                .setApplicationId("com.example.shop")
                .setRateFrequency(24)
                .setOnClickListener((dialog, which) -> heard.add("click " + which))
                .setNotShowCallback(() -> heard.add("not shown"))
                .init();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        return latest != before && latest != null && latest.isShowing() ? latest : null;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs the queued click handling and dismissal before the test
        // asserts.
        ShadowLooper.idleMainLooper();
    }
}
