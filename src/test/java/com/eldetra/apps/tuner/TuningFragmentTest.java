/*
 * Tests the string-tuning pages, guitar on tab 0 and requinto on tab 1. A string button loops its
 * sample through a MediaPlayer and highlights its button and the strings image; tapping it again
 * or leaving the page releases the player. The step buttons move each instrument's tuning by a
 * semitone between limits. The step is stored per instrument as nAfinacionG and nAfinacionR: 2 by
 * default, 0 to 4 in range, and the button colour follows it, step 0 with tun0, 1 with tun1, 2
 * with tun2.
 */
package com.eldetra.apps.tuner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class TuningFragmentTest extends AppTest {

    private void assertPlaying(int rawId, int buttonId, int background, int strings) {
        // The newest player must be the one for this string.
        MediaPlayer player = lastPlayer();
        assertEquals(rawId, shadowOf(player).getSourceResId());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(background, resId(view(buttonId).getBackground()));
        assertEquals(strings, resId(((ImageView) view(R.id.ivCuerdas)).getDrawable()));
    }

    private static void assertReleased(MediaPlayer player) {
        // END is the state a MediaPlayer reaches once released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    private void assertLabels(String base, String... strings) {
        assertEquals(base, ((TextView) view(R.id.tvTonoBase)).getText().toString());
        // String 1 comes first, and strings needs at least six labels.
        int[] ids = {R.id.bt_cuerda1, R.id.bt_cuerda2, R.id.bt_cuerda3, R.id.bt_cuerda4, R.id.bt_cuerda5, R.id.bt_cuerda6};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(strings[i], ((Button) view(ids[i])).getText().toString());
        }
    }

    @Test
    public void aStringButtonPlaysItsSampleAndTheSameButtonStopsIt() {
        start(false);
        tap(R.id.bt_cuerda1);
        // At the default step 2, string 1 plays e4 with the tun2 colour.
        assertPlaying(R.raw.e4, R.id.bt_cuerda1, R.drawable.custom_shape_button_tun2, R.drawable.cuerdas_1);
        MediaPlayer first = lastPlayer();

        tap(R.id.bt_cuerda2);
        // Another string releases the first player and returns its button to the plain shape.
        assertReleased(first);
        assertEquals(R.drawable.custom_shape_button, resId(view(R.id.bt_cuerda1).getBackground()));
        assertPlaying(R.raw.b3, R.id.bt_cuerda2, R.drawable.custom_shape_button_tun2, R.drawable.cuerdas_2);

        tap(R.id.bt_cuerda2);
        assertReleased(lastPlayer());
        assertEquals(R.drawable.custom_shape_button, resId(view(R.id.bt_cuerda2).getBackground()));
        assertEquals(R.drawable.cuerdas, resId(((ImageView) view(R.id.ivCuerdas)).getDrawable()));
        // Stopping creates no player, so only the two started ones exist.
        assertEquals(2, players.size());
    }

    @Test
    public void aSelectedStringTakesTheColourOfTheTuning() {
        start(false);
        tap(R.id.ibAfinacionMenos);
        tap(R.id.bt_cuerda1);
        // One step down, to step 1: string 1 plays d4s and takes tun1.
        assertPlaying(R.raw.d4s, R.id.bt_cuerda1, R.drawable.custom_shape_button_tun1, R.drawable.cuerdas_1);
    }

    @Test
    public void theStepButtonsChangeTheTuningAndResetRestoresIt() {
        start(false);
        tap(R.id.bt_cuerda6);
        tap(R.id.ibAfinacionMenos);
        tap(R.id.ibAfinacionMenos);
        // Two steps down, E to D♯ to D, lower every string by a whole tone.
        assertLabels("D", "D", "A", "F", "C", "G", "D");
        assertEquals(ContextCompat.getColor(activity, R.color.colorTun0),
                ((TextView) view(R.id.tvTonoBase)).getCurrentTextColor());
        // Step 0 is the lower limit, so minus is disabled and shows its disabled image; reset is
        // enabled whenever the step is not the default.
        assertFalse(view(R.id.ibAfinacionMenos).isEnabled());
        assertEquals(R.drawable.afinacion_dis_disabled, resId(((ImageButton) view(R.id.ibAfinacionMenos)).getDrawable()));
        assertTrue(view(R.id.ibResetAfinacion).isEnabled());
        // The playing string replays at the new pitch.
        assertPlaying(R.raw.d2, R.id.bt_cuerda6, R.drawable.custom_shape_button_tun0, R.drawable.cuerdas_6);

        tap(R.id.ibResetAfinacion);
        // Reset goes back to step 2: both step buttons enable, reset disables and the playing
        // string replays at e2.
        assertLabels("E", "E", "B", "G", "D", "A", "E");
        assertTrue(view(R.id.ibAfinacionMenos).isEnabled());
        assertEquals(R.drawable.afinacion_dis, resId(((ImageButton) view(R.id.ibAfinacionMenos)).getDrawable()));
        assertTrue(view(R.id.ibAfinacionMas).isEnabled());
        assertFalse(view(R.id.ibResetAfinacion).isEnabled());
        assertPlaying(R.raw.e2, R.id.bt_cuerda6, R.drawable.custom_shape_button_tun2, R.drawable.cuerdas_6);
    }

    @Test
    public void eachInstrumentTabKeepsItsOwnTuningAcrossPauseAndResume() {
        start(false);
        // Guitar to step 3; tab 1 then shows the requinto at its own default, A.
        tap(R.id.ibAfinacionMas);
        tab(1);
        assertEquals(R.drawable.img_requinto, resId(((ImageView) view(R.id.ivInstrumento)).getDrawable()));
        assertLabels("A", "A", "E", "C", "G", "D", "A");
        tap(R.id.ibAfinacionMenos);
        tap(R.id.bt_cuerda1);
        // Requinto step 1 turns the top A into G♯, played as g4s.
        assertPlaying(R.raw.g4s, R.id.bt_cuerda1, R.drawable.custom_shape_button_tun1, R.drawable.cuerdas_1);

        // Pausing releases the playing string.
        controller.pause();
        assertReleased(lastPlayer());
        controller.resume();
        idle();
        // The requinto keeps step 1 after resume.
        assertLabels("G♯", "G♯", "D♯", "B", "F♯", "C♯", "G♯");
        tab(0);
        assertEquals(R.drawable.img_guitarra, resId(((ImageView) view(R.id.ivInstrumento)).getDrawable()));
        assertLabels("F", "F", "C", "G♯", "D♯", "A♯", "F");
        // Steps are stored per instrument: guitar 3, requinto 1.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(activity).getInt("nAfinacionG", -1));
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(activity).getInt("nAfinacionR", -1));
    }

    @Test
    public void theLimitsDisableTheirButtonAndAStoredLimitIsAppliedOnResume() {
        // Stored before start: the guitar at its upper limit 4, the requinto at its lower limit 0.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putInt("nAfinacionG", 4).putInt("nAfinacionR", 0).commit();
        start(false);
        // Step 4 is two semitones above E, which is F♯.
        assertLabels("F♯", "F♯", "C♯", "A", "E", "B", "F♯");
        assertFalse(view(R.id.ibAfinacionMas).isEnabled());
        assertEquals(R.drawable.afinacion_aum_disabled, resId(((ImageButton) view(R.id.ibAfinacionMas)).getDrawable()));
        assertTrue(view(R.id.ibResetAfinacion).isEnabled());
        // performClick calls the listener even on a disabled view, so the unchanged labels show
        // that the step itself stops at 4.
        tap(R.id.ibAfinacionMas);
        assertLabels("F♯", "F♯", "C♯", "A", "E", "B", "F♯");

        tap(R.id.ibAfinacionMenos);
        // One step down from the limit re-enables plus with its normal image.
        assertTrue(view(R.id.ibAfinacionMas).isEnabled());
        assertEquals(R.drawable.afinacion_aum, resId(((ImageButton) view(R.id.ibAfinacionMas)).getDrawable()));

        tab(1);
        // The requinto at step 0 is A lowered two semitones, which is G.
        assertLabels("G", "G", "D", "A♯", "F", "C", "G");
        assertFalse(view(R.id.ibAfinacionMenos).isEnabled());
        assertTrue(view(R.id.ibResetAfinacion).isEnabled());
    }

    @Test
    public void leavingThePageStopsTheStringAndClearsTheSelection() {
        start(false);
        tap(R.id.bt_cuerda3);
        MediaPlayer player = lastPlayer();
        // Moving to tab 2 releases the playing string's player.
        tab(2);
        assertReleased(player);
        tab(0);
        // Back on tab 0, the button and the strings image show no selection.
        assertEquals(R.drawable.custom_shape_button, resId(view(R.id.bt_cuerda3).getBackground()));
        assertEquals(R.drawable.cuerdas, resId(((ImageView) view(R.id.ivCuerdas)).getDrawable()));
        // The selection is cleared: the same button plays again rather than stopping.
        tap(R.id.bt_cuerda3);
        assertPlaying(R.raw.g3, R.id.bt_cuerda3, R.drawable.custom_shape_button_tun2, R.drawable.cuerdas_3);
    }
}
