/*
 * Exposes five drawable IDs as public static fields named with a numeric suffix 0–4, so a caller
 * can pick one by building the field name and reading it through reflection.
 */
package com.eldetra.apps.tuner;

public final class TuneButtonIds {
    public static int custom_shape_button_tun0 = R.drawable.custom_shape_button_tun0;
    public static int custom_shape_button_tun1 = R.drawable.custom_shape_button_tun1;
    public static int custom_shape_button_tun2 = R.drawable.custom_shape_button_tun2;
    public static int custom_shape_button_tun3 = R.drawable.custom_shape_button_tun3;
    public static int custom_shape_button_tun4 = R.drawable.custom_shape_button_tun4;

    private TuneButtonIds() {}
}
