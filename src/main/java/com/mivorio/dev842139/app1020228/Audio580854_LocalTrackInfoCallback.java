/*
 * Fills the activity's track-info fields from two sources: title and description come from the
 * AudioItem, and artist, album and year come from the TrackInfo. It then applies the fields,
 * removing dialog 3 and showing dialog 2.
 */
package com.mivorio.dev842139.app1020228;

final class Audio580854_LocalTrackInfoCallback implements TrackInfoCallback
{
    final Audio580854 activity;
    final AudioItem track;

    Audio580854_LocalTrackInfoCallback(Audio580854 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = track.title;
        // A null TrackInfo gives empty strings for artist, album and year, the same result as the
        // asset fallback runnable.
        if (trackInfo != null)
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
        // Shoutcast is always empty on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        // Called after showingTrackInfo is set, as in the Runnable fallback.
        activity.updateDisplayedInfo();
        activity.showDialog(2);
    }
}
