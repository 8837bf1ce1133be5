package com.eldetra.apps.tuner;

/**
 * Its public static fields are looked up by name in TuningFragment.highlightString. It is never
 * instantiated.
 */
public final class TuneButtonIds {
    private TuneButtonIds() {}
}
