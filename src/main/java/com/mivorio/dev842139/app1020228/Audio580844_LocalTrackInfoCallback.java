package com.mivorio.dev842139.app1020228;

/**
 * Fills the track info fields for one item and shows dialog 2 after dialog 3 is removed.
 */
final class Audio580844_LocalTrackInfoCallback implements TrackInfoCallback
{

	final AudioItem item;

    final Audio580844 this$0;

    Audio580844_LocalTrackInfoCallback(Audio580844 audio580844, AudioItem audioitem)
    {
        this.this$0 = audio580844;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.removeDialog(3);
        this$0.clearPendingTrackInfo();
        this$0.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year and the item's
        // own title and description.
        if(trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always empty on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.applyTrackInfoFields();
        this$0.showingTrackInfo = true;
        this$0.updateDisplayedInfo();
        this$0.showDialog(2);
    }
}
