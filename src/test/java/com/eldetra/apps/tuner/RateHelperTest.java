/*
 * Tests the rate prompt that back can raise instead of finishing the activity, with its state in
 * the rate_app preferences: launch_count, date_first_launch and dontshowagain. back sets the
 * network and that state, starts the app and presses back. In every case the prompt shows exactly
 * when the activity is not finishing. The first test walks the rules that hold the prompt back,
 * one at a time; the second checks what each of the dialog's buttons stores or starts.
 */
package com.eldetra.apps.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class RateHelperTest extends AppTest {
    /**
     * One day in milliseconds, 86,400,000.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private SharedPreferences rate() {
        return context().getSharedPreferences("rate_app", Context.MODE_PRIVATE);
    }

    /** Starts the app with the given rate state and a Wi-Fi network or none, then presses back. */
    private AlertDialog back(boolean network, long launchCount, long firstLaunchAgo) {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Without the Wi-Fi transport the capabilities name no transport, which counts as no
        // network here.
        if (network) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
        // A first launch 0 ms ago stands for none recorded yet.
        rate().edit().putLong("launch_count", launchCount).putLong("date_first_launch",
                firstLaunchAgo > 0 ? System.currentTimeMillis() - firstLaunchAgo : 0).commit();
        // Drops the dialogs of earlier starts, so the latest alert dialog can only come from this
        // back press.
        ShadowAlertDialog.reset();
        start(false);
        activity.onBackPressed();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(dialog == null, activity.isFinishing());
        return dialog;
    }

    @Test
    public void backFinishesUnlessEveryRuleOfTheRatePromptHolds() {
        rate().edit().putBoolean("dontshowagain", true).commit();
        assertNull(back(true, 9, 2 * DAY));
        // The count stays at 9: no launch is counted once the prompt is turned off.
        assertEquals(9, rate().getLong("launch_count", 0));
        rate().edit().clear().commit();

        assertNull(back(false, 4, 2 * DAY));
        // The launch is still counted, 4 to 5, though having no network keeps the prompt away.
        assertEquals(5, rate().getLong("launch_count", 0));
        assertNull(back(true, 3, 0));
        // A missing first launch is recorded as this launch.
        assertTrue(System.currentTimeMillis() - rate().getLong("date_first_launch", 0) < DAY);
        assertNull(back(true, 4, DAY / 2));
        // Four earlier launches plus this one, with the first a day and a minute ago, are enough
        // to show the prompt.
        assertTrue(back(true, 4, DAY + 60000).isShowing());
    }

    private void choose(int button, boolean storeApp) {
        // checkActivities(true) makes a start with no matching activity throw
        // ActivityNotFoundException, standing for a device without a store app.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(!storeApp);
        back(true, 4, 2 * DAY).getButton(button).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theRateDialogsButtons() {
        choose(DialogInterface.BUTTON_POSITIVE, true);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.apps.tuner", store.getDataString());
        assertTrue(rate().getBoolean("dontshowagain", false));

        rate().edit().clear().commit();
        choose(DialogInterface.BUTTON_POSITIVE, false);
        // Reading with a default of true shows the flag was written as false when the store could
        // not open.
        assertFalse(rate().getBoolean("dontshowagain", true));

        choose(DialogInterface.BUTTON_NEUTRAL, true);
        // Later leaves launch_count at 2 instead of the 5 counted at this start.
        assertEquals(2, rate().getLong("launch_count", 0));
        assertFalse(rate().getBoolean("dontshowagain", false));

        choose(DialogInterface.BUTTON_NEGATIVE, true);
        assertTrue(rate().getBoolean("dontshowagain", false));
    }
}
