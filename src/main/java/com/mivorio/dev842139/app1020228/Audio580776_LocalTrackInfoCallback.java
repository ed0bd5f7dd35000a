package com.mivorio.dev842139.app1020228;

/**
 * Track info has arrived; it closes the progress dialog, fills the info fields and shows the info
 * dialog.
 */
final class Audio580776_LocalTrackInfoCallback
        implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo tt)
    {
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.trackInfoTitle = item.title;

        // Null info leaves the artist, album and year empty, but title and description still come
        // from the item.
        if (tt != null) {
            this$0.trackInfoArtist = tt.artist;
            this$0.trackInfoAlbum = tt.album;
            this$0.trackInfoYear = tt.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }

        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Fields are applied and the display is refreshed before dialog 2 opens, so it shows the
        // new values.
        this$0.applyTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.updateDisplayedInfo();
        this$0.showDialog(2);
    }

    Audio580776_LocalTrackInfoCallback( final Audio580776 audio580776, AudioItem audioItem)
    {
        this$0 = audio580776;
        item = audioItem;
    }

    final Audio580776 this$0;
    final AudioItem item;
}
