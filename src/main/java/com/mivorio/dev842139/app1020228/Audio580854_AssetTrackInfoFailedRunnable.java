/*
 * Builds the activity's track-info display from only the AudioItem's title and description;
 * artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev842139.app1020228;

final class Audio580854_AssetTrackInfoFailedRunnable
    implements Runnable
{

    final Audio580854 activity;
    final AudioItem track;

    @Override
    public final void run()
    {
        // Dialog 3 is removed and pending info is cleared before any field is written.
        // showingTrackInfo is set before updateDisplayedInfo, and dialog 2 is shown last.
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.updateDisplayedInfo();
        activity.showDialog(2);
    }

    Audio580854_AssetTrackInfoFailedRunnable(Audio580854 activity, AudioItem track)
    {
        this.activity = activity;
        this.track = track;
    }
}
