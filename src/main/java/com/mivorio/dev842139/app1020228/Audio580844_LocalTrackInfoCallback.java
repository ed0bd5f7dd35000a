/*
 * Handles fetched track info. It closes the progress dialog, takes the title and description from
 * the AudioItem and the artist, album and year from the TrackInfo, then refreshes the display and
 * shows the track-info dialog.
 */
package com.mivorio.dev842139.app1020228;

final class Audio580844_LocalTrackInfoCallback implements TrackInfoCallback
{

	final AudioItem item;

    final Audio580844 activity;

    Audio580844_LocalTrackInfoCallback(Audio580844 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(Audio580844.DIALOG_GETTING_TRACK_INFO);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo leaves artist, album and year blank, as in the failed-asset path.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.updateDisplayedInfo();
        activity.showDialog(Audio580844.DIALOG_TRACK_INFO);
    }
}
