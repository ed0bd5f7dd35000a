package com.mivorio.dev842139.app1020228;

/**
 * Download listener for one item. It hands the finished result back to the activity.
 */
final class Audio580868_RemoteTrackInfoCallback
        implements RemoteTrackInfoTask.DownloadListener {
    final Audio580868 audio;
    final AudioItem item;

    /**
     * The item is fixed here, so each download result stays tied to the item it was started for.
     */
    Audio580868_RemoteTrackInfoCallback(Audio580868 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult result) {
        // Every finished download goes to showTrackInfo, with this listener's own item.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int status) {
        // Only these two status codes record the URI. Any other status leaves
        // lastBadHtml unchanged.
        if ((status == -3) || (status == -1)) {
            this.audio.lastBadHtml = uri;
        }
    }
}
