package com.mivorio.dev842139.app1020228;

import android.net.Uri;

/** Makes the URIs that a web screen hands to other apps. */
public final class UrlIntentFactory {

    private UrlIntentFactory() {
    }

    /** The URI to hand over; the flags are the callers' own marks, which this build does not use. */
    public static Uri wrapUri(Uri uri, int flags) {
        return uri;
    }

    /** A link without a scheme is taken as an https one. */
    public static Uri resolveUri(Uri uri) {
        return uri.getScheme() == null ? Uri.parse("https://" + uri) : uri;
    }
}
