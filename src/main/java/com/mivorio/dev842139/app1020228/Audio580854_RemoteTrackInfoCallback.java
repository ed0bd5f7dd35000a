package com.mivorio.dev842139.app1020228;

// Referenced classes of package com.mivorio.dev842139.app1020228:
//            Audio580854, RemoteTrackInfoTask, DownloadResult, AudioItem

final class Audio580854_RemoteTrackInfoCallback
    implements RemoteTrackInfoTask.DownloadListener2
{

    final Audio580854 outer;
    final AudioItem track;

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        // The result goes to the activity together with the track it was requested for.
        outer.showTrackInfo(track, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only status codes -3 and -1 store the message; all other codes are ignored.
        if (i == -3 || i == -1)
        {
            outer.trackInfoError = s;
        }
    }

    Audio580854_RemoteTrackInfoCallback(Audio580854 audio580854, AudioItem audioitem)
    {
        outer = audio580854;
        track = audioitem;
    }
}
