/*
 * Callback that fills the activity's track-info fields from a TrackInfo and the held AudioItem. It
 * then removes dialog 3, applies and displays the fields, and shows dialog 2.
 */
package com.mivorio.dev842139.app1020228;

final class Audio580831_LocalTrackInfoCallback
        implements TrackInfoCallback {

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null info blanks artist, album and year, giving the same display as
        // Audio580831_AssetTrackInfoFailedRunnable; shoutcast is blank either way.
        if (info != null)
        {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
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
        activity.showDialog(2);
    }

    Audio580831_LocalTrackInfoCallback(Audio580831 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio580831 activity;
    final AudioItem item;
}
