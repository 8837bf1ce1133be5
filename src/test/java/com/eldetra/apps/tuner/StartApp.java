/*
 * Drives the app by hand rather than asserting. It starts MainActivity as a launch would and
 * replays the -Dtaps steps in order. After the start and after each step it saves PNGs of the
 * activity window and any open dialog, printing one line per step. Native graphics mode makes
 * drawing produce real pixels. Each step goes to the dialog on top when one is showing, otherwise
 * to the activity. It does not extend AppTest, so no consent answer is seeded and players are not
 * tracked.
 */
package com.eldetra.apps.tuner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app the way its host does and takes a user's taps from -Dtaps (comma-separated: a
 * view's id name, "back", "menu:<item id name>", "tab:<n>"), saving the screen after each step
 * under target/. Run: mvn -q test -Dtest=StartApp -Dtaps=bt_cuerda1,back
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's media decoder: every sample is a one-second sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        save(activity, 0, "start");
        int step = 0;
        // An unset taps property gives one empty string, which is skipped, so only the start
        // screen is saved.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) continue;
            // Taken before the step, so back and view ids go to the dialog showing at that moment.
            Dialog dialog = openDialog();
            if (tap.equals("back")) {
                // Back is acted on at the key-up that follows a down, so both are sent.
                for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
                    KeyEvent key = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
                    if (dialog != null) dialog.dispatchKeyEvent(key); else activity.dispatchKeyEvent(key);
                }
            } else if (tap.startsWith("menu:")) {
                Toolbar toolbar = activity.findViewById(R.id.toolbar);
                // The text after "menu:" is looked up as an id resource of the app's package.
                int id = activity.getResources().getIdentifier(tap.substring(5), "id", activity.getPackageName());
                if (toolbar.getMenu().findItem(id).isVisible()) {
                    toolbar.getMenu().performIdentifierAction(id, 0);
                } else {
                    System.out.println(tap + ": not in the menu");
                }
            } else if (tap.startsWith("tab:")) {
                TabLayout tabs = activity.findViewById(R.id.tabs);
                // Tab positions are zero-based.
                tabs.getTabAt(Integer.parseInt(tap.substring(4))).select();
            } else {
                View view = find(dialog, activity, tap);
                if (view == null) System.out.println(tap + ": not on the screen"); else view.performClick();
            }
            // Colons become dashes in file names: "tab:2" as the first step saves
            // target/start-01-tab-2.png.
            save(activity, ++step, tap.replace(':', '-'));
        }
    }

    private static View find(Dialog dialog, Activity activity, String name) {
        // The app's ids are tried first, then the platform's, so names such as button1 reach alert
        // dialog buttons. In each pass the open dialog is searched before the activity.
        for (String pkg : new String[] {activity.getPackageName(), "android"}) {
            int id = activity.getResources().getIdentifier(name, "id", pkg);
            View view = id == 0 ? null : dialog != null ? dialog.findViewById(id) : null;
            if (view == null && id != 0) view = activity.findViewById(id);
            if (view != null) return view;
        }
        return null;
    }

    private static Dialog openDialog() {
        Dialog open = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The last showing dialog in ShadowDialog's list wins.
            if (dialog.isShowing()) open = dialog;
        }
        return open;
    }

    private static void save(Activity activity, int step, String name) throws Exception {
        // Lets the frames that prepare the menu and lay out the windows run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String line = step + " " + name + ": ";
        // %02d pads the step number: step 3, "back", becomes target/start-03-back. The target
        // folder must exist, since FileOutputStream does not create folders.
        String file = String.format("target/start-%02d-%s", step, name);
        if (activity.isFinishing()) {
            System.out.println(line + "the app has finished");
            return;
        }
        line += draw(activity.getWindow(), file + ".png");
        Dialog dialog = openDialog();
        if (dialog != null) line += " " + draw(dialog.getWindow(), file + "-dialog.png");
        System.out.println(line);
    }

    private static String draw(Window window, String file) throws Exception {
        View decor = window.getDecorView();
        // Width and height come from the decor view's layout, and createBitmap rejects zero, which
        // is why save lets layout run first.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
