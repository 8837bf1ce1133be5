/*
 * Builds a sine tone at the set frequency as 16-bit mono PCM at 44100 Hz and loops it through a
 * static AudioTrack until stop() releases it. The buffer holds 441000 bytes, which is 220500
 * samples or 5 seconds.
 */
package com.eldetra.apps.tuner;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class ToneGenerator {

    AudioTrack track;
    private double frequency = 440;
    private final byte buffer[] = new byte[44100 * 10];

    public void stop() {
        track.stop();
        track.release();
    }

    public void play() {

        for (int i = 0; i < buffer.length / 2; i++) {
            // One cycle spans 44100 / frequency samples; at 440 Hz that is about 100.2 samples.
            double sample = Math.sin(i * 2 * Math.PI / (44100.0 / frequency));

            short k = (short) (sample * Short.MAX_VALUE);
            // The sample is stored low byte first, as 16-bit PCM expects.
            buffer[i * 2] = (byte) (k & 0xff);
            buffer[i * 2 + 1] = (byte) ((k & 0xff00) >>> 8);
        }


        // A tone still looping from an earlier play() is stopped and released first.
        if (track != null) {
            track.release();
        }
        track = new AudioTrack(AudioManager.STREAM_MUSIC,
                44100, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, buffer.length,
                AudioTrack.MODE_STATIC);

        track.write(buffer, 0, buffer.length);
        // Loop points count frames (one 2-byte sample each), so the end is 220500; a loop count of
        // -1 repeats without end.
        track.setLoopPoints(0, buffer.length / 2, -1);
        track.play();
    }

    /**
     * The new frequency only takes effect on the next play(), because the buffer is rebuilt there.
     */
    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }
}
