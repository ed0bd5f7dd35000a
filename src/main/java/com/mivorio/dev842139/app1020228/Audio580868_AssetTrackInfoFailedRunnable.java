/*
 * Runnable that fills Audio580868's track-info fields from an AudioItem alone, blanking artist,
 * album, year and Shoutcast. It then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev842139.app1020228;

final class Audio580868_AssetTrackInfoFailedRunnable
        implements Runnable {
    final Audio580868 audio;
    final AudioItem item;

    Audio580868_AssetTrackInfoFailedRunnable(Audio580868 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        audio.clearPendingTrackInfo();

        this.audio.infoTitle = this.item.title;
        this.audio.infoArtist = "";
        this.audio.infoAlbum = "";
        this.audio.infoYear = "";
        this.audio.infoShoutcast = "";
        this.audio.infoDescription = this.item.description;
        // This runs only after every info field has been assigned, so it applies a full set of
        // values.
        audio.applyTrackInfoFields();

        this.audio.showingTrackInfo = true;
        audio.updateDisplayedInfo();

        this.audio.showDialog(2);
    }
}
