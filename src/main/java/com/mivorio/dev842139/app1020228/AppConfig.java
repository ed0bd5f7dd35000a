package com.mivorio.dev842139.app1020228;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's name, version and style, as the manifest gives them. */
public final class AppConfig {

    /**
     * Not meant to be created; every member is static.
     */
    private AppConfig() {
    }

    /** The app's name: the text of its label resource. */
    public static String getLabel(Context context, int labelResId) {
        return context.getString(labelResId);
    }

    /** The resource id of the app's label. */
    public static int getLabelResId(Context context) {
        // This is 0 when the manifest gives the label as literal text instead of a string
        // resource.
        return context.getApplicationInfo().labelRes;
    }

    /** The app's version code, or -1 when the package cannot be read. */
    public static int getConfigId(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Only a missing package ends up here. Callers must read -1 as "unknown", never as a
            // real version.
            return -1;
        }
    }

    /** The resource id of the app's theme. */
    public static int getStyleId(Context context) {
        return context.getApplicationInfo().theme;
    }
}
