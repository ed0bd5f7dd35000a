package com.mivorio.dev842139.app1020228;

import android.app.Activity;
import android.widget.LinearLayout;

/** A stand-in for the ad service's banner, which is not rebuilt here: it shows no ad. */
public final class AdBanner {

    private AdBanner() {
    }

    public static void load(Activity activity, LinearLayout layout) {
    }

    public static void load(Activity activity, LinearLayout layout, AdSettings.Placement placement) {
    }

    public static void refresh() {
    }
}
