package com.mivorio.dev842139.app1020228;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY = its URI, PATH = the file) as cached in the cache file
 * AUDIO_CACHE_FILENAME that was current when it started: in that file's map in
 * AudioCacheService's table, else in the map read from the file (a new one when there is none),
 * and writes the file. Started as a foreground service. Replies SAVED or ERROR with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.mivorio.dev842139.app1020228.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The file name comes with the request, so the download is recorded in the file that was
        // current when it started, even if another one is current now.
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String fromURI = intent.getStringExtra(EXTRA + "KEY");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // The map in the table is preferred, so the table and the file stay alike. Otherwise
            // the file is read, and a missing file starts a new map.
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
                }
            }
            // cached is set before setState notifies the listener, so the listener sees the item
            // as cached. Both calls create the item when the URI is missing.
            map.setCompleted(fromURI, true);
            map.setState(fromURI, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent("com.mivorio.dev842139.app1020228.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All of the request's extras go back, so the receiver can act on AUTOPLAY and
        // AUTOPLAY_INTENT.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
