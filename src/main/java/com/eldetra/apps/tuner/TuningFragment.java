/*
 * Shows a tuner for one of two instruments, chosen by the tab index argument. It builds a 5×6
 * table of note names with matching raw sounds, shows one row on six string buttons and loops the
 * chosen string's sound with MediaPlayer. tuningOffset picks the row (0–4, reset value 2). The +/-
 * and reset controls change it, and it is saved per tab in the default SharedPreferences on pause
 * and read back on resume. playing and selectedString track whether a tone loops and which button
 * is lit; mMediaPlayer holds one player, so the current one is stopped before another is created.
 */
package com.eldetra.apps.tuner;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import java.lang.reflect.Field;

public class TuningFragment extends Fragment {

    /**
     * 0 selects the first instrument's tables and image; any other value selects the second set of
     * tables.
     */
    private int tabIndex = 0;
    /**
     * True from playString until stopPlaying; stopPlaying is only called while this is true,
     * because mMediaPlayer is live only then.
     */
    private boolean playing = false;
    /**
     * Filled from a string resource in onCreateView, before loadTuningTables joins it into the
     * note names; it is empty until then.
     */
    private String sharpSymbol = "";
    private MediaPlayer mMediaPlayer;
    private ImageView instrumentImage, stringsImage;
    private Button stringButton1, stringButton2, stringButton3, stringButton4, stringButton5, stringButton6;
    private ImageButton resetButton, decreaseButton, increaseButton;
    private TextView baseToneView;



    /**
     * One base-tone label per row, indexed by tuningOffset.
     */
    private String[] noteNames;
    /**
     * 1–6 for the selected string button, 0 when none is selected.
     */
    private int selectedString = 0;

    /**
     * Row index into noteNames, noteGrid and rawResourceIds. At 0 and 4 the - and + buttons are
     * disabled.
     */
    private int tuningOffset = 2;

    /**
     * Indexed [row][column]; columns 0–5 map to string buttons 1–6.
     */
    private String[][] noteGrid;
    /**
     * Same shape as noteGrid, one raw sound per cell; row 2, column 0 of the second set pairs "A"
     * with R.raw.a4.
     */
    private int[][] rawResourceIds;


    /**
     * Places the tab index under "ARG_TAB" in the new fragment's arguments, which Android keeps
     * across recreation and onCreate reads back.
     */
    public TuningFragment newInstance(int tabIndex) {
        Bundle args = new Bundle();
        args.putInt("ARG_TAB", tabIndex);
        TuningFragment fragment = new TuningFragment(); // fragment instance
        fragment.setArguments(args);
        System.out.println("== == Fragment newInstance, tab: " + tabIndex);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Falls back to 0, the first instrument, when the key is absent.
            tabIndex = getArguments().getInt("ARG_TAB", 0);
        } else {
            System.out.println("== == Arguments is null");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        sharpSymbol = getString(R.string.sost);

        return inflater.inflate(R.layout.fragment_guitarra, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        stringButton1 = requireView().findViewById(R.id.bt_cuerda1);
        stringButton2 = requireView().findViewById(R.id.bt_cuerda2);
        stringButton3 = requireView().findViewById(R.id.bt_cuerda3);
        stringButton4 = requireView().findViewById(R.id.bt_cuerda4);
        stringButton5 = requireView().findViewById(R.id.bt_cuerda5);
        stringButton6 = requireView().findViewById(R.id.bt_cuerda6);
        resetButton = requireView().findViewById(R.id.ibResetAfinacion);
        baseToneView = requireView().findViewById(R.id.tvTonoBase);
        decreaseButton = requireView().findViewById(R.id.ibAfinacionMenos);
        increaseButton = requireView().findViewById(R.id.ibAfinacionMas);
        instrumentImage = requireView().findViewById(R.id.ivInstrumento);
        stringsImage = requireView().findViewById(R.id.ivCuerdas);

        // The tables must exist before refreshTuningLabels indexes them.
        loadTuningTables(tabIndex);

        refreshTuningLabels();

    }


    /**
     * idx 0 builds the first set of tables and any other value builds the second; within a set
     * each row sits one semitone above the row before, as column 0 of the first set shows: D, D#,
     * E, F, F#.
     */
    private void loadTuningTables(int idx) {

        if (idx == 0) {

        noteNames = new String[]{"D", "D" + sharpSymbol, "E", "F", "F" + sharpSymbol};

        noteGrid = new String[][]{
                {"D",              "A",              "F",              "C",              "G",              "D"},
                {"D" + sharpSymbol, "A" + sharpSymbol, "F" + sharpSymbol, "C" + sharpSymbol, "G" + sharpSymbol, "D" + sharpSymbol},
                {"E",              "B",              "G",              "D",              "A",              "E"},
                {"F",              "C",              "G" + sharpSymbol, "D" + sharpSymbol, "A" + sharpSymbol, "F"},
                {"F" + sharpSymbol, "C" + sharpSymbol, "A",              "E",              "B",              "F" + sharpSymbol}
        };

        rawResourceIds = new int[][]{
                {R.raw.d4,  R.raw.a3,  R.raw.f3,  R.raw.c3,  R.raw.g2,  R.raw.d2},
                {R.raw.d4s, R.raw.a3s, R.raw.f3s, R.raw.c3s, R.raw.g2s, R.raw.d2s},
                {R.raw.e4,  R.raw.b3,  R.raw.g3,  R.raw.d3,  R.raw.a2,  R.raw.e2},
                {R.raw.f4,  R.raw.c4,  R.raw.g3s, R.raw.d3s, R.raw.a2s, R.raw.f2},
                {R.raw.f4s, R.raw.c4s, R.raw.a3,  R.raw.e3,  R.raw.b2,  R.raw.f2s}
        };

        } else {


            noteNames = new String[]{"G", "G" + sharpSymbol, "A", "A" + sharpSymbol, "B"};

            noteGrid = new String[][]{
                    {"G",              "D",            "A" + sharpSymbol, "F",           "C",              "G"},
                    {"G" + sharpSymbol, "D" + sharpSymbol, "B",             "F" + sharpSymbol, "C" + sharpSymbol, "G" + sharpSymbol},
                    {"A",              "E",            "C",              "G",           "D",              "A"},
                    {"A" + sharpSymbol, "F",           "C" + sharpSymbol, "G" + sharpSymbol, "D" + sharpSymbol, "A" + sharpSymbol},
                    {"B",              "F" + sharpSymbol, "D",           "A",           "E",              "B"}
            };

            rawResourceIds = new int[][]{
                    {R.raw.g4,  R.raw.d4,  R.raw.a3s, R.raw.f3,  R.raw.c3,  R.raw.g2},
                    {R.raw.g4s, R.raw.d4s, R.raw.b3,  R.raw.f3s, R.raw.c3s, R.raw.g2s},
                    {R.raw.a4,  R.raw.e4,  R.raw.c4,  R.raw.g3,  R.raw.d3,  R.raw.a2},
                    {R.raw.a4s, R.raw.f4,  R.raw.c4s, R.raw.g3s, R.raw.d3s, R.raw.a2s},
                    {R.raw.b4,  R.raw.f4s, R.raw.d4,  R.raw.a3,  R.raw.e3,  R.raw.b2}
            };
        }

    }


    /**
     * Writes row tuningOffset to the base-tone view and the six buttons, then recolours; tab 0 at
     * offset 2 shows "E" and buttons E B G D A E.
     */
    private void refreshTuningLabels() {
        baseToneView.setText(noteNames[tuningOffset]);

        stringButton1.setText(noteGrid[tuningOffset][0]);
        stringButton2.setText(noteGrid[tuningOffset][1]);
        stringButton3.setText(noteGrid[tuningOffset][2]);
        stringButton4.setText(noteGrid[tuningOffset][3]);
        stringButton5.setText(noteGrid[tuningOffset][4]);
        stringButton6.setText(noteGrid[tuningOffset][5]);

        updateToneColor();
    }



    /**
     * One colour per row; an offset outside 0–4 leaves the colour unchanged.
     */
    private void updateToneColor() {
        switch (tuningOffset) {
            case 0:
                baseToneView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTun0));
                break;
            case 1:
                baseToneView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTun1));
                break;
            case 2:
                baseToneView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTun2));
                break;
            case 3:
                baseToneView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTun3));
                break;
            case 4:
                baseToneView.setTextColor(ContextCompat.getColor(getContext(), R.color.colorTun4));
                break;

        }
    }



    /**
     * stringNum 1–6 selects column stringNum − 1 of the current row, and MediaPlayer.create
     * prepares a new player for that sound.
     */
    private void playString(int stringNum, boolean highlight) {

        switch (stringNum) {
            case 1:
                mMediaPlayer = MediaPlayer.create(getActivity(), rawResourceIds[tuningOffset][0] );
                break;
            case 2:
                mMediaPlayer = MediaPlayer.create(getActivity(), rawResourceIds[tuningOffset][1] );
                break;
            case 3:
                mMediaPlayer = MediaPlayer.create(getActivity(), rawResourceIds[tuningOffset][2] );
                break;
            case 4:
                mMediaPlayer = MediaPlayer.create(getActivity(), rawResourceIds[tuningOffset][3] );
                break;
            case 5:
                mMediaPlayer = MediaPlayer.create(getActivity(), rawResourceIds[tuningOffset][4] );
                break;
            case 6:
                mMediaPlayer = MediaPlayer.create(getActivity(), rawResourceIds[tuningOffset][5] );
                break;
            default:
                break;
        }

        // Looping repeats the sound until stopPlaying stops and releases it.
        mMediaPlayer.setLooping(true);
        mMediaPlayer.start();

        // Runs while playing is still false, so highlightString also swaps in that string's image.
        highlightString(selectedString);

        playing = true;
    }

    /**
     * Builds a field name from tuningOffset (offset 3 gives "custom_shape_button_tun3") and reads
     * its static int, keeping the tun2 drawable if the lookup throws. stringIndex 0 matches no
     * case, so nothing is lit.
     */
    private void highlightString(int stringIndex) {

        int tuningId = R.drawable.custom_shape_button_tun2;

        // Look up the button background for the current tuning by field name
        try {
            Field field = TuneButtonIds.class.getField("custom_shape_button_tun" + tuningOffset);
            // The argument is null because the field is static.
            tuningId = field.getInt(null);
        } catch (Exception e) {
            Log.e("Error", "Error al obtener id.", e);
        }


        switch (stringIndex) {
            case 1:
                stringButton1.setBackgroundResource(tuningId);

                if (!playing)
                    stringsImage.setImageResource(R.drawable.cuerdas_1);

                break;

            case 2:
                stringButton2.setBackgroundResource(tuningId);

                if (!playing)
                    stringsImage.setImageResource(R.drawable.cuerdas_2);

                break;
            case 3:
                stringButton3.setBackgroundResource(tuningId);

                if (!playing)
                    stringsImage.setImageResource(R.drawable.cuerdas_3);

                break;

            case 4:
                stringButton4.setBackgroundResource(tuningId);

                if (!playing)
                    stringsImage.setImageResource(R.drawable.cuerdas_4);

                break;

            case 5:
                stringButton5.setBackgroundResource(tuningId);

                if (!playing)
                    stringsImage.setImageResource(R.drawable.cuerdas_5);

                break;

            case 6:
                stringButton6.setBackgroundResource(tuningId);

                if (!playing)
                    stringsImage.setImageResource(R.drawable.cuerdas_6);

                break;

        }
    }


    /**
     * Restores the default background of the given button, then always restores the plain strings
     * image, even for index 0.
     */
    private void resetStringHighlight(int stringIndex) {
        switch (stringIndex) {
            case 1:
                stringButton1.setBackgroundResource(R.drawable.custom_shape_button);
                break;

            case 2:
                stringButton2.setBackgroundResource(R.drawable.custom_shape_button);
                break;

            case 3:
                stringButton3.setBackgroundResource(R.drawable.custom_shape_button);
                break;

            case 4:
                stringButton4.setBackgroundResource(R.drawable.custom_shape_button);
                break;

            case 5:
                stringButton5.setBackgroundResource(R.drawable.custom_shape_button);
                break;

            case 6:
                stringButton6.setBackgroundResource(R.drawable.custom_shape_button);
                break;
        }

        stringsImage.setImageResource(R.drawable.cuerdas);
    }


    /**
     * A released player can't be reused, so the next playString creates a new one. With highlight
     * false, the button background and image stay as they are while the same string is replayed at
     * a new row.
     */
    public void stopPlaying(boolean highlight) {

        mMediaPlayer.stop();
        mMediaPlayer.release();
        if (highlight)
            resetStringHighlight(selectedString);

        playing = false;
    }




    /**
     * Reads the tab's saved row, falling back to the current value (2 on the first run), then
     * brings labels and buttons in line with it.
     */
    @Override
    public void onResume() {

        super.onResume();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        tuningOffset = (tabIndex == 0) ? prefs.getInt("nAfinacionG", tuningOffset)
                : prefs.getInt("nAfinacionR", tuningOffset);

        refreshTuningLabels();

        // Only disables at the bounds; otherwise the +/- buttons keep the state the layout or
        // earlier clicks left.
        if (tuningOffset == 0) {
            setTuningButtonEnabled(false, '-');
        }
        if(tuningOffset == 4) {
            setTuningButtonEnabled(false, '+');
        }

        // Reset is enabled exactly when the row differs from 2.
        if (tuningOffset != 2) {
            setResetEnabled(true);
        } else {
            setResetEnabled(false);
        }

    }


    @Override
    public void onStart() {
        super.onStart();


        // A tabIndex other than 0 or 1 leaves the instrument image unchanged.
        switch (tabIndex) {
            case 0:
                instrumentImage.setImageResource(R.drawable.img_guitarra);
                break;
            case 1:
                instrumentImage.setImageResource(R.drawable.img_requinto);
                break;
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        // The key must match the one read in onResume for the same tab. commit writes synchronously.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        if (tabIndex == 0) {
            editor.putInt("nAfinacionG", tuningOffset);
        } else {
            editor.putInt("nAfinacionR", tuningOffset);
        }

        editor.commit();

        // Stops a looping tone on leaving. The player is dropped and the selection cleared, so the
        // next click starts a new one.
        if (playing) {
            stopPlaying(true);
            mMediaPlayer = null;
            selectedString = 0;
        }

    }


    @Override
    public void setMenuVisibility(boolean isVisibleToUser) {
        super.setMenuVisibility(isVisibleToUser);

        System.out.println("== == setMenuVisibility() isVisibleToUser = " + isVisibleToUser);

        // Only when isResumed() is true; hiding the page then stops any tone and clears the selection.
        if (isResumed()) {
            if (!isVisibleToUser) {
                System.out.println("== == setMenuVisibility() isVisibleToUser = false");
                if (playing) {
                    stopPlaying(true);
                    // stopPlaying(true) has already reset this button; this call runs again with
                    // the same index before the selection is cleared.
                    resetStringHighlight(selectedString);
                    selectedString = 0;
                }
            }
        }
    }



    /**
     * Acts as a toggle. Any tone is stopped first, which also clears its highlight. Tapping the
     * selected string again sets the selection to 0 and stays silent; tapping another string
     * selects it and plays it. With string 3 playing, tapping 3 stops it; tapping 5 instead stops
     * 3 and plays 5.
     */
    public void onStringClick(View view) {

        if (playing) {
            stopPlaying(true);
        }


        switch (view.getId()) {
            case R.id.bt_cuerda1:
                if (selectedString != 1) {
                    selectedString = 1;
                    playString(1, true);
                } else {
                    selectedString = 0;
                }
                break;

            case R.id.bt_cuerda2:
                if (selectedString != 2) {
                    selectedString = 2;
                    playString(2, true);
                } else {
                    selectedString = 0;
                }
                break;

            case R.id.bt_cuerda3:
                if (selectedString != 3) {
                    selectedString = 3;
                    playString(3, true);
                } else {
                    selectedString = 0;
                }
                break;

            case R.id.bt_cuerda4:
                if (selectedString != 4) {
                    selectedString = 4;
                    playString(4, true);
                } else {
                    selectedString = 0;
                }
                break;

            case R.id.bt_cuerda5:
                if (selectedString != 5) {
                    selectedString = 5;
                    playString(5, true);
                } else {
                    selectedString = 0;
                }
                break;

            case R.id.bt_cuerda6:
                if (selectedString != 6) {
                    selectedString = 6;
                    playString(6, true);
                } else {
                    selectedString = 0;
                }
                break;

            default:
                break;

        }
    }




    /**
     * '+' targets the increase button and any other char the decrease button. The icon is swapped
     * to match the enabled state.
     */
    private void setTuningButtonEnabled(boolean enabled, char type) {

        if (enabled) {

            if (type == '+') {
                increaseButton.setEnabled(enabled);
                increaseButton.setImageResource(R.drawable.afinacion_aum);
            } else {
                decreaseButton.setEnabled(enabled);
                decreaseButton.setImageResource(R.drawable.afinacion_dis);
            }

        } else {


            if (type == '+') {
                increaseButton.setEnabled(enabled);
                increaseButton.setImageResource(R.drawable.afinacion_aum_disabled);
            } else {
                decreaseButton.setEnabled(enabled);
                decreaseButton.setImageResource(R.drawable.afinacion_dis_disabled);
            }

        }
    }


    /**
     * Both branches end as resetButton.setEnabled(enabled).
     */
    private void setResetEnabled(boolean enabled) {
        if (enabled) {
            resetButton.setEnabled(enabled);
        } else {
            resetButton.setEnabled(false);
        }
    }




    /**
     * The decrease button lowers the row and any other view raises it, kept within 0–4. A +/-
     * button changes state only when a bound is crossed: from 4, tapping - gives 3 and re-enables
     * +; from 1, tapping - gives 0 and disables -.
     */
    public void onTuningButtonClick(View view) {

        if (view.getId() == R.id.ibAfinacionMenos) {
            if (tuningOffset > 0) {
                tuningOffset--;

                if (tuningOffset == 0) {
                    setTuningButtonEnabled(false, '-');
                }
                if (tuningOffset == 3) {
                    setTuningButtonEnabled(true, '+');
                }
            }
        } else {
            if (tuningOffset < 4) {
                tuningOffset++;
                if (tuningOffset == 1) {
                    setTuningButtonEnabled(true, '-');
                }
                if (tuningOffset == 4) {
                    setTuningButtonEnabled(false, '+');
                }
            }
        }

        // Runs even when the row stayed at a bound.
        refreshTuningLabels();

        // Replays the same string at the new row. stopPlaying(false) keeps the highlight, and
        // playString builds a player from the new row's sound and repaints the button with that
        // row's drawable.
        if (playing) {
            stopPlaying(false);
            playString(selectedString, false);
        }


        if (tuningOffset != 2) {
            if (!resetButton.isEnabled()) {
                setResetEnabled(true);
            }
        } else {
            setResetEnabled(false);
        }
    }


    /**
     * Returns to row 2, re-enables both +/- buttons, disables reset and refreshes the labels. Any
     * tone is replayed at row 2, and nothing happens when the row is already 2.
     */
    public void resetTuning() {

        if (tuningOffset != 2) {
            tuningOffset = 2;

            if (!decreaseButton.isEnabled()) {
                setTuningButtonEnabled(true, '-');
            }
            if (!increaseButton.isEnabled()) {
                setTuningButtonEnabled(true, '+');
            }

            setResetEnabled(false);

            refreshTuningLabels();

            if (playing) {
                stopPlaying(false);
                playString(selectedString, false);
            }

        }
    }


}
