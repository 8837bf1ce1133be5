/*
 * Tests the tuning-fork page's tone: the play button writes a 16-bit tone at 44100 Hz into an
 * AudioTrack. A second tap, leaving the page or playing again releases that track. An audio data
 * listener keeps every track written to and its buffer in the same order, so index 0 is the first
 * tone and index 1 the second.
 */
package com.eldetra.apps.tuner;

import static org.junit.Assert.assertEquals;

import android.media.AudioTrack;
import android.widget.ImageButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DiapasonFragmentTest extends AppTest {

    @Test
    public void thePlayButtonSoundsA440HzToneUntilTappedAgainOrLeft() {
        List<AudioTrack> tracks = new ArrayList<>();
        List<byte[]> written = new ArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.add(track);
            written.add(data);
        });
        start(false);
        // Tab 2 is the tuning fork page.
        tab(2);
        tap(R.id.ibPlayStop);

        AudioTrack track = tracks.get(0);
        assertEquals(44100, track.getSampleRate());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // Upward zero crossings of the 16-bit little-endian samples in the first second.
        byte[] data = written.get(0);
        int crossings = 0;
        for (int i = 1; i < 44100; i++) {
            // The high byte keeps its sign and the low byte is masked to 0-255: low byte 0x00 with
            // high byte 0x80 gives -32768.
            short previous = (short) ((data[2 * i - 1] << 8) | (data[2 * i - 2] & 0xff));
            short sample = (short) ((data[2 * i + 1] << 8) | (data[2 * i] & 0xff));
            if (previous < 0 && sample >= 0) crossings++;
        }
        // A 440 Hz tone crosses zero upward 440 times a second; the delta of 1 allows for where
        // the cycle starts.
        assertEquals(440, crossings, 1);
        assertEquals(R.drawable.bt_diap_stop, resId(((ImageButton) view(R.id.ibPlayStop)).getDrawable()));

        tap(R.id.ibPlayStop);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        assertEquals(R.drawable.bt_diap_play, resId(((ImageButton) view(R.id.ibPlayStop)).getDrawable()));

        tap(R.id.ibPlayStop);
        tab(0);
        // tracks.get(1) is the track of the replay just before; leaving for tab 0 released it.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, tracks.get(1).getState());
        tab(2);
        assertEquals(R.drawable.bt_diap_play, resId(((ImageButton) view(R.id.ibPlayStop)).getDrawable()));
    }

    @Test
    public void playingAgainReleasesTheToneBefore() {
        ToneGenerator generator = new ToneGenerator();
        generator.play();
        // The package-visible track field lets the first tone be checked after the second play.
        AudioTrack first = generator.track;
        generator.play();
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, generator.track.getPlayState());
    }
}
