/*
 * Tests MainActivity's frame: the toolbar title, the three tab labels, the page restored from and
 * saved to nTab, and a wake lock held only while the activity is in front. It also checks what the
 * rate, share, more-apps and about items do. Robolectric records each activity start instead of
 * launching it, so the menu items are checked through the intents they started.
 */
package com.eldetra.apps.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.PowerManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

    @Test
    public void startsWithToolbarThreeTabsAndTheStoredPage() {
        // Written before start so the activity reads it while being created; page 2 is the tuning
        // fork.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("nTab", 2).commit();
        start(false);

        assertEquals("Guitar Tuner", ((Toolbar) view(R.id.toolbar)).getTitle().toString());
        TabLayout tabs = view(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Guitar", tabs.getTabAt(0).getText().toString());
        assertEquals("Requinto", tabs.getTabAt(1).getText().toString());
        assertEquals("Tuning fork", tabs.getTabAt(2).getText().toString());
        assertEquals(2, ((ViewPager2) view(R.id.viewpager)).getCurrentItem());
        // The most recent wake lock created, which setup leaves held.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        tab(1);
        // Once the activity is paused and stopped, the chosen page, 1, is stored and the lock is
        // released.
        controller.pause().stop();
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(context()).getInt("nTab", 0));
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void theMenuRatesSharesShowsMoreAppsAndAbout() {
        start(false);
        assertTrue(menu(R.id.action_rate));
        // getNextStartedActivity takes the oldest recorded start, so each check reads the intent
        // of the item picked just before.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.example.apps.tuner", intent.getDataString());

        assertTrue(menu(R.id.action_share));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
        // The chooser wraps the send intent as its EXTRA_INTENT.
        Intent send = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=com.example.apps.tuner"));

        assertTrue(menu(R.id.action_moreapps));
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://search?q=pub:Eldetra", intent.getDataString());

        assertTrue(menu(R.id.action_about));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The about_version string, filled in with the package's version name.
        assertEquals("Version 1.0", ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }
}
