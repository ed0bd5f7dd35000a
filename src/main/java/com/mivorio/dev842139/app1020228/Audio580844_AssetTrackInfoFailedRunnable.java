package com.mivorio.dev842139.app1020228;

final class Audio580844_AssetTrackInfoFailedRunnable
    implements Runnable
{

	final AudioItem item;
    private final Audio580844 this$0;

    Audio580844_AssetTrackInfoFailedRunnable(Audio580844 audio580844, AudioItem audioitem)
    {
        this.this$0 = audio580844;
        this.item = audioitem;
    }

    /**
     * Shows the dialog with only the item's title and description and blanks the other fields.
     */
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
        // The view is refreshed once the new values are applied, as in the track-info callback.
        this$0.updateDisplayedInfo();
        this$0.showDialog(2);
    }
}
