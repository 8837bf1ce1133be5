package com.eldetra.apps.tuner;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity as its host does and acts as its user: taps, tabs, menu items.
 */
abstract class AppTest {
    /**
     * Every MediaPlayer created, oldest first; start adds to it without clearing, so a second
     * start in one test keeps the earlier players.
     */
    final List<MediaPlayer> players = new ArrayList<>();
    ActivityController<MainActivity> controller;
    MainActivity activity;

    /** consentRequired is the consent service's answer, a setting of its stand-in. */
    void start(boolean consentRequired) {
        // commit writes synchronously, so the value is in place before setup creates the activity.
        context().getSharedPreferences("com.google.ads.consent", Context.MODE_PRIVATE).edit()
                .putBoolean("consent_required", consentRequired).commit();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    void idle() {
        // Advances the paused main looper by one second and runs what falls due, including work
        // posted with delays up to that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    void tap(int id) {
        view(id).performClick();
        idle();
    }

    void tab(int position) {
        ((TabLayout) view(R.id.tabs)).getTabAt(position).select();
        idle();
    }

    /** Picks an item of the toolbar's options menu; false when the menu does not show it. */
    boolean menu(int id) {
        Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
        // The id must belong to an item of this menu, since findItem gives null otherwise.
        if (!menu.findItem(id).isVisible()) return false;
        menu.performIdentifierAction(id, 0);
        idle();
        return true;
    }

    static int resId(Drawable drawable) {
        // Drawables are compared by the resource id they were loaded from.
        return shadowOf(drawable).getCreatedFromResId();
    }

    MediaPlayer lastPlayer() {
        // Needs at least one player created since the test began.
        return players.get(players.size() - 1);
    }
}
