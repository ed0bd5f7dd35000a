/*
 * TrackInfoCallback that closes dialog 3 and copies the item's title and description, plus artist,
 * album and year from the TrackInfo, into Audio580868. It then refreshes the display and opens
 * dialog 2.
 */
package com.mivorio.dev842139.app1020228;

final class Audio580868_LocalTrackInfoCallback
        implements TrackInfoCallback {
    final Audio580868 audio;
    final AudioItem item;

    Audio580868_LocalTrackInfoCallback(Audio580868 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        audio.clearPendingTrackInfo();
        this.audio.infoTitle = this.item.title;

        // A null TrackInfo still opens dialog 2, with artist, album and year set to empty strings
        // instead of null.
        if (trackInfo != null) {
            this.audio.infoArtist = trackInfo.artist;
            this.audio.infoAlbum = trackInfo.album;
            this.audio.infoYear = trackInfo.year;
        } else {
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoYear = "";
        }
        // The Shoutcast status is always cleared because the track info does not provide one.
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        audio.applyTrackInfoFields();

        this.audio.showingTrackInfo = true;

        audio.updateDisplayedInfo();

        this.audio.showDialog(2);
    }
}
