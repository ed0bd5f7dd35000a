package com.mivorio.dev842139.app1020228;

/**
 * Download callback for one track's info request; it keeps the URI of a bad status page for codes
 * -3 and -1.
 */
final class Audio580776_RemoteTrackInfoCallback
        implements RemoteTrackInfoTask.DownloadListener {

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        // The activity posts the dialog work to its handler, so this call changes no views itself.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only error codes -3 and -1 store the URI; any other code leaves the previous value.
        if (code == -3 || code == -1)
            activity.lastBadHtml = uri;
    }

    Audio580776_RemoteTrackInfoCallback(Audio580776 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio580776 activity;
    final AudioItem item;
}
