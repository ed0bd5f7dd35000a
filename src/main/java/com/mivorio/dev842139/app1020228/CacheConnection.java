package com.mivorio.dev842139.app1020228;

/**
 * What a bound cache offers its clients: AudioCacheService implements it, and its map reports
 * every item state change through a StatusListener.
 */
public interface CacheConnection {
    interface StatusListener {
        /**
         * state is the item's new state; fromURI is its key in the map.
         */
        void onStatusChanged(String fromURI, CacheItem.CacheState state);
    }
}
