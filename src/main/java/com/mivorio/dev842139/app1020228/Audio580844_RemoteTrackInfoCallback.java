/*
 * Listener for a remote track-info download: a result is handed to the activity's showTrackInfo
 * together with the item, and an error only records the URI, and only for the listed codes.
 */
package com.mivorio.dev842139.app1020228;

final class Audio580844_RemoteTrackInfoCallback implements RemoteTrackInfoTask.DownloadListener
{

	final AudioItem item;
    private final Audio580844 activity;

    Audio580844_RemoteTrackInfoCallback(Audio580844 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // keep the failing stream's URI for error codes -3 and -1
        if(code == -3 || code == -1)
            activity.lastBadHtml = uri;
    }
}
