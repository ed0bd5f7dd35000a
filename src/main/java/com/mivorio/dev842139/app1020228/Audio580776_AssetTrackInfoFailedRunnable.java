/*
 * Runnable that shows the info for one AudioItem using only its title and description. It removes
 * dialog 3, clears the activity's pending request, blanks the artist, album, year and shoutcast
 * fields, then applies and displays the fields and shows dialog 2.
 */
package com.mivorio.dev842139.app1020228;

final class Audio580776_AssetTrackInfoFailedRunnable
        implements Runnable {

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.applyTrackInfoFields();
        activity.showingTrackInfo = true;
        activity.updateDisplayedInfo();
        activity.showDialog(2);
    }

    Audio580776_AssetTrackInfoFailedRunnable(Audio580776 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    final Audio580776 activity;
    final AudioItem item;
}
