/*
 * Turns the options menu's rate, share, more-apps and about choices into actions on the given
 * activity. The two store items build a market URI and share one launch path. Share hands a
 * plain-text message to the system chooser, and about reads the installed version name into a
 * dialog.
 */
package com.eldetra.apps.tuner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

/**
 * What the options menu's rate, share, more apps and about items do.
 */
public class MenuActions {

    public static void rateApp(Activity activity) {
        // MainActivityTest expects exactly this URI from the rate item.
        openStore(activity, "market://details?id=com.example.apps.tuner");
    }

    public static void shareApp(Activity activity) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text));
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.action_share)));
    }

    public static void showMoreApps(Activity activity) {
        openStore(activity, "market://search?q=pub:" + activity.getString(R.string.publisher_name));
    }

    public static void showAbout(Activity activity) {
        // Stays empty when the package lookup fails, and the dialog then still shows, with no
        // version in its message.
        String version = "";
        try {
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        new AlertDialog.Builder(activity, R.style.AlertDialogCustom)
                .setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static void openStore(Activity activity, String uri) {
        try {
            // With no app to handle the market scheme this throws ActivityNotFoundException, which
            // is caught so the tap does nothing.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            // No store app: nothing is opened, as in RateHelper.
        }
    }
}
