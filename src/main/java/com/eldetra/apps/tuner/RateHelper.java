/*
 * Decides, each time back is pressed in MainActivity, whether to finish the activity at once or
 * first ask the user to rate the app. checkRateApp counts its calls and records the time of the
 * first one in the rate_app preferences. It shows the dialog only when the user has not opted out,
 * a network is available, the count has reached 5 and a day has passed since that first call. The
 * dialog texts are loaded into static fields by checkRateApp before showRateDialog reads them, and
 * every dialog button finishes the activity.
 */
package com.eldetra.apps.tuner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

public class RateHelper {
    /**
     * Shared static state: checkRateApp fills these from resources just before calling
     * showRateDialog, so showRateDialog needs an earlier checkRateApp call to have set them.
     */
    private static String rateTitle = ""; 		//set App Rate title
    private static String rateMessage;	//set App Rate Message
    private static String ratePositiveText;
    private static String rateNeutralText;
    private static String rateNegativeText;

    /**
     * The context must be an Activity, because each outcome casts it in order to finish it.
     */
    public static void checkRateApp(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("rate_app", Context.MODE_PRIVATE);
        if (prefs.getBoolean("dontshowagain", false)) {
            ((Activity) context).finish();
        }else{
            context.getResources().getString(R.string.app_name);

            rateMessage = context.getResources().getString(R.string.msgRateDialogo);
            rateTitle = context.getResources().getString(R.string.AppRTitulo);
            ratePositiveText = context.getResources().getString(R.string.AppRPositiveB);
            rateNeutralText = context.getResources().getString(R.string.AppRNeutralB);
            rateNegativeText = context.getResources().getString(R.string.AppRNegativeB);

            final SharedPreferences.Editor editor = prefs.edit();
            // Track processing
            long launch_count = prefs.getLong("launch_count", 0);
            // The count is of calls to this method, not of app starts, and it is committed before
            // the checks, so the current call is included.
            launch_count +=1;
            editor.putLong("launch_count", launch_count);

            Long date_firstLaunch = prefs.getLong("date_first_launch", 0);
            // Zero means no first-call time is stored yet, so only the first call writes one.
            if(date_firstLaunch==0) {
                //days long 24Hours (86400000) 1000 * 60 * 60 * 24
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_first_launch", date_firstLaunch);
            }
            editor.commit();
            if(isNetworkAvailable(context)){
                System.out.println("== == isNetworkAvailable: true");
                if(launch_count>=5){
                    // 1000 * 60 * 60 * 24 is 86,400,000 ms, one day, which fits in an int before
                    // it is added to the long time. For example, after a first call at time T,
                    // every call finishes the activity until T + 86,400,000.
                    if (System.currentTimeMillis() >= (date_firstLaunch + 1000 * 60 * 60 * 24)){
                        showRateDialog(context, editor);
                    }else{
                        ((Activity) context).finish();
                    }
                }else{
                    ((Activity) context).finish();
                }
            }else{
                System.out.println("== == isNetworkAvailable: false");
                ((Activity) context).finish();
            }

        }
    }
    /**
     * API 23 and above count a network only when its capabilities include Wi-Fi, cellular or
     * Ethernet transport. Older versions require the active NetworkInfo to be both connected and
     * available. With no active network, either path returns false.
     */
    public static boolean isNetworkAvailable(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final Network network = cm.getActiveNetwork();

            if (network != null) {
                final NetworkCapabilities nwc = cm.getNetworkCapabilities(network);
                if (nwc != null) {
                    result = nwc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nwc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            ||  nwc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
                }
            }
        }else{
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            result = activeNetwork != null &&
                    activeNetwork.isConnected() && activeNetwork.isAvailable();
        }
        return result;
    }
    public static void showRateDialog(final Context context, final SharedPreferences.Editor editor) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setMessage(rateMessage)
                .setTitle(rateTitle)
                .setIcon(context.getApplicationInfo().icon)
                .setCancelable(false)
                .setPositiveButton(ratePositiveText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The opt-out is saved before the store page is opened; if no app can
                        // handle the market link, the flag is set back to false so the prompt can
                        // return.
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                        try {
                            context.startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.apps.tuner")));
                        } catch (ActivityNotFoundException e) {
                            editor.putBoolean("dontshowagain", false);
                            editor.commit();

                        }
                        ((Activity) context).finish();
                    }
                }).setNeutralButton(rateNeutralText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Sets the count to 2 rather than 0. With a network and the day already
                        // passed, the dialog returns on the third later back press, at counts 3, 4
                        // and 5.
                        editor.putLong("launch_count", 2);
                        editor.commit();
                        ((Activity) context).finish();
                    }
                }).setNegativeButton(rateNegativeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        ((Activity) context).finish();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
