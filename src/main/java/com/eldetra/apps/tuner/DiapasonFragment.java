/*
 * Toggles a tone from a ToneGenerator at mFrequency (440) through a single play/stop image button,
 * keeping the playing flag and the button icon in step with the generator. MainActivity forwards
 * clicks to toggleTone, which picks startTone or stopTone from the flag; onPause and a hidden
 * visibility hint both stop the tone. The button is looked up in onViewCreated, so the start and
 * stop paths need the view to exist first.
 */
package com.eldetra.apps.tuner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

public class DiapasonFragment extends Fragment {

    /**
     * True only between startTone and the next stopTone; it decides what toggleTone does and makes
     * a second stopTone call do nothing.
     */
    private boolean playing = false;
    private ToneGenerator mToneGen = new ToneGenerator();
    private ImageButton ibPlayStop;
    private int mFrequency = 440;

    private void startTone(){
        mToneGen.setFrequency(mFrequency);
        mToneGen.play();

        playing = true;
        ibPlayStop.setImageResource(R.drawable.bt_diap_stop);
    }

    public DiapasonFragment createInstance(int param) {
        // Aquí debes manejar los parámetros si es necesario
        return new DiapasonFragment();
    }
    public void stopTone(){
        if(playing) {
            mToneGen.stop();
            playing = false;
            ibPlayStop.setImageResource(R.drawable.bt_diap_play);
        }
    }
    public void toggleTone() {
        if (playing) {
            stopTone();
        }else{
            startTone();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(playing)
            stopTone();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ibPlayStop = requireView().findViewById(R.id.ibPlayStop);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_diapason, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mToneGen = null;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (isResumed() && !visible){
            if(playing)
                stopTone();
        }
    }
}
