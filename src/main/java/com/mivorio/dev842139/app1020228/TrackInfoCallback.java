package com.mivorio.dev842139.app1020228;

/**
 * Receives the tags read by AssetTrackInfoTask or LocalTrackInfoTask; null when none could be read.
 */
public interface TrackInfoCallback {
    /**
     * Implementations must accept null, meaning no tag was read.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
