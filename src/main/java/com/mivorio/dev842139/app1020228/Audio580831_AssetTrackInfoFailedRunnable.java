package com.mivorio.dev842139.app1020228;

/**
 * Shows the info dialog with only the item's own title and description, with all looked-up fields
 * blank.
 */
final class Audio580831_AssetTrackInfoFailedRunnable
        implements Runnable {

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.applyTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.updateDisplayedInfo();
        this$0.showDialog(2);
    }

    Audio580831_AssetTrackInfoFailedRunnable(Audio580831 audio580831, AudioItem audioItem)
    {
        this$0 = audio580831;
        item = audioItem;
    }

    final Audio580831 this$0;
    final AudioItem item;
}
