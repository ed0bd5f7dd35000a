/*
 * Passes a remote track-info download to the activity: a successful result goes with the AudioItem
 * to showTrackInfo. Some error codes record the failing URI in the activity's lastBadHtml field.
 */
package com.mivorio.dev842139.app1020228;

final class Audio580854_RemoteTrackInfoCallback
    implements RemoteTrackInfoTask.DownloadListener
{

    final Audio580854 activity;
    final AudioItem track;

    @Override
    public final void onDownloaded(DownloadResult result)
    {
        activity.showTrackInfo(track, result);
    }

    @Override
    public final void onError(String uri, int code)
    {
        // Only status codes -3 and -1 store the URI; all other codes are ignored.
        if (code == -3 || code == -1)
        {
            activity.lastBadHtml = uri;
        }
    }

    Audio580854_RemoteTrackInfoCallback(Audio580854 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }
}
