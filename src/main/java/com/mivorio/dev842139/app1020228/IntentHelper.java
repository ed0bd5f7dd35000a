package com.mivorio.dev842139.app1020228;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens links outside the web screens: in other apps, or in another screen of this app. */
public final class IntentHelper {

    private IntentHelper() {
    }

    /** Hands the link to another app, letting the user choose which. */
    public static void openUrl(Context context, String url) {
        Intent chooser = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), null);
        // NEW_TASK lets this start from a context that is not an activity.
        context.startActivity(chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /** The intent that writes a message for an sms: or smsto: link. */
    public static Intent createSchemeIntent(Uri uri, String protocol) {
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens mivorio://&lt;ScreenClass&gt;[/page.html] as that screen of the home screen's list, with
     * the page as its NAVIGATION_PAGE; false when no such screen is listed.
     */
    public static boolean openInternalUrl(Activity activity, Uri uri) {
        String className = activity.getPackageName() + "." + uri.getHost();
        // Only classes in this list can be opened, so a link cannot start any other activity of
        // the app.
        for (String listed : activity.getResources().getStringArray(R.array.activity_000_classes)) {
            if (listed.equals(className)) {
                Intent intent = new Intent().setClassName(activity, className);
                if (uri.getPath() != null && uri.getPath().length() > 0) {
                    intent.putExtra("com.mivorio.dev842139.app1020228.NAVIGATION_PAGE", uri.getPath());
                }
                activity.startActivity(intent);
                return true;
            }
        }
        return false;
    }
}
