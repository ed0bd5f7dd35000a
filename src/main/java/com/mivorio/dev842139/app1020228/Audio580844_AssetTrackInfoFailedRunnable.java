/*
 * Fills the activity's track-info fields from the AudioItem's own title and description, with
 * artist, album, year and shoutcast left blank. It then swaps the progress dialog for the
 * track-info dialog.
 */
package com.mivorio.dev842139.app1020228;

final class Audio580844_AssetTrackInfoFailedRunnable
    implements Runnable
{

	final AudioItem item;
    private final Audio580844 activity;

    Audio580844_AssetTrackInfoFailedRunnable(Audio580844 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio580844.DIALOG_GETTING_TRACK_INFO);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        // The view is refreshed once the new values are applied, as in the track-info callback.
        activity.updateDisplayedInfo();
        activity.showDialog(Audio580844.DIALOG_TRACK_INFO);
    }
}
