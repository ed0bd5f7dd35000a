package com.mivorio.dev842139.app1020228;

/**
 * Download callback for one item's track info; a success is passed on to showTrackInfo.
 */
final class Audio580844_RemoteTrackInfoCallback implements RemoteTrackInfoTask.DownloadListener2
{

	final AudioItem item;
    private final Audio580844 this$0;

    Audio580844_RemoteTrackInfoCallback(Audio580844 audio580844, AudioItem audioitem)
    {
        this.this$0 = audio580844;
        this.item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        this$0.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // keep the failing stream's URI for error codes -3 and -1
        if(i == -3 || i == -1)
            this$0.lastBadHtml = s;
    }
}
