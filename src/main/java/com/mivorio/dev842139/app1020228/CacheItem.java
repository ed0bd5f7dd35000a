package com.mivorio.dev842139.app1020228;

/**
 * One entry of the download cache, keyed by its source URI in an AudioCacheMap. fileName is the
 * name of the cached file under the cache directory; cached is true once the file is complete.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String fileName = "";
    /** The saved playback position (or download progress) of the item. */
    public int progress;
    public String tempPath = "";

    /**
     * Each call returns a new item in state NONE, so callers may change it freely.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies each field; the strings are immutable, so changing the copy never alters the
     * original.
     */
    CacheItem copy() {
        CacheItem item = new CacheItem();
        item.state = state;
        item.cached = cached;
        item.fileName = fileName;
        item.progress = progress;
        item.tempPath = tempPath;
        return item;
    }
}
