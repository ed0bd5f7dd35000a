package com.mivorio.dev842139.app1020228;

import android.net.Uri;

/** Sorts the links a web screen is asked to open. */
public final class UrlChecker {

    private UrlChecker() {
    }

    /** A link to a screen of this app: mivorio://&lt;ScreenClass&gt;[/page.html]. */
    public static boolean isInternalUrl(Uri uri) {
        // The scheme is compared as written, so "MIVORIO" does not count.
        return "mivorio".equals(uri.getScheme());
    }

    public static boolean isWebUrl(Uri uri) {
        // Also case-sensitive: "HTTP" is not a web link here.
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /** The tel: link with its number as the dialer takes it. */
    public static Uri normalizeUri(Uri uri) {
        // Rebuilds the link from its scheme-specific part with the scheme set to tel, so any
        // fragment is dropped.
        return Uri.fromParts("tel", uri.getSchemeSpecificPart(), null);
    }

    /** The link as a message shows it: its host, or the whole link when it has none. */
    public static String getDisplayUrl(Uri uri) {
        return uri.getHost() != null ? uri.getHost() : uri.toString();
    }

    /** The text cut to 40 characters for a message. */
    public static String toDisplayText(String text) {
        // 39 characters plus the ellipsis, 40 in all. Text of 40 characters or fewer is kept
        // whole.
        return text.length() > 40 ? text.substring(0, 39) + "\u2026" : text;
    }
}
