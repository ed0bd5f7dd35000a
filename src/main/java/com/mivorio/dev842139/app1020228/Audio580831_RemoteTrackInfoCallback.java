package com.mivorio.dev842139.app1020228;

/**
 * Download callback for one track's info request; it keeps the URI of a bad status page for codes
 * -3 and -1.
 */
final class Audio580831_RemoteTrackInfoCallback
        implements RemoteTrackInfoTask.DownloadListener2 {

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        this$0.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int i)
    {
        // Only error codes -3 and -1 store the URI; any other code leaves the previous value.
        if (i == -3 || i == -1)
            this$0.lastBadHtml = html;
    }

    Audio580831_RemoteTrackInfoCallback(Audio580831 audio580831, AudioItem audioItem)
    {
        this$0 = audio580831;
        item = audioItem;
    }

    final Audio580831 this$0;
    final AudioItem item;
}
