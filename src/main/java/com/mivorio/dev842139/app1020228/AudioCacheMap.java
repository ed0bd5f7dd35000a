package com.mivorio.dev842139.app1020228;

import android.content.Context;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items keyed by source URI. Maps are shared between the cache services through
 * AudioCacheService's static table, so every access holds the map's lock. Past its capacity the
 * least recently used item is dropped and its cached file deleted.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onDelete(String fromURI, String path, boolean result);
    }

    /**
     * With capacity 0, any item put here is evicted right after its insertion, since a size of 1
     * is over the capacity.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile CacheConnection.StatusListener statusListener;
    public volatile FileDeleteListener deleteListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // Access order: get and put move an entry to the end, so the eldest entry is the least
        // recently used one.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion and removes at most one entry. For example, with
                // capacity 2 holding a then b, putting c drops a, unless a was read after b.
                if (size() <= capacity)
                    return false;
                CacheItem item = eldest.getValue();
                // The volatile field is read once, so the null check and the call use the same
                // listener.
                FileDeleteListener listener = AudioCacheMap.this.deleteListener;
                // Only an item marked cached has its file deleted. The listener gets the delete's
                // result, which is false when the file was already gone.
                if (item.cached) {
                    String path = pathOf(item);
                    boolean result = new File(path).delete();
                    if (listener != null)
                        listener.onDelete(eldest.getKey(), path, result);
                }
                return true;
            }
        };
    }

    /** The cache files live in the app's own directory on the shared storage. */
    public String getCacheDir() {
        // For example <external
        // storage>/Android/data/com.mivorio.dev842139.app1020228/cache/audio.
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
    }

    /** e.g. "http://host/a/song.mp3?x=1" gives "5f3c2a1b_song.mp3": the URI's hash, then its name. */
    private static String fileNameFor(String fromURI) {
        // Drops the query and fragment, then takes the last path segment. Characters other than
        // letters, digits, '.', '_' and '-' become '_'.
        String name = fromURI.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(fromURI.hashCode()) + "_" + name;
    }

    private String pathOf(CacheItem item) {
        return getCacheDir() + "/" + item.fileName;
    }

    /** The item for the URI, created (state NONE) when missing. Callers hold the lock. */
    private CacheItem obtain(String fromURI) {
        // In access order, this get also counts as a use of the entry.
        CacheItem item = items.get(fromURI);
        if (item == null) {
            item = new CacheItem();
            item.fileName = fileNameFor(fromURI);
            // This put may evict the least recently used item and delete its file.
            items.put(fromURI, item);
        }
        return item;
    }

    private void notifyState(String fromURI, CacheItem.CacheState state) {
        CacheConnection.StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(fromURI, state);
    }

    public synchronized boolean contains(String fromURI) {
        return items.containsKey(fromURI);
    }

    public synchronized boolean isCached(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null && item.cached;
    }

    public synchronized String getPath(String fromURI) {
        CacheItem item = items.get(fromURI);
        // An unknown URI still gets the path obtain would give it, without being added to the map.
        return getCacheDir() + "/" + (item != null ? item.fileName : fileNameFor(fromURI));
    }

    /** The name part of a path, e.g. "/x/cache/song.mp3" gives "song.mp3". */
    public String getFileName(String path) {
        return new File(path).getName();
    }

    public String getTempPath(String fromURI) {
        return getPath(fromURI) + ".tmp";
    }

    public synchronized void setTempPath(String fromURI, String path) {
        obtain(fromURI).tempPath = path;
    }

    public void setState(String fromURI, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(fromURI).state = state;
        }
        // The listener is told after the lock is released, so its code never runs while holding
        // the map's lock.
        notifyState(fromURI, state);
    }

    public synchronized CacheItem.CacheState getState(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setProgress(String fromURI, int progress) {
        obtain(fromURI).progress = progress;
    }

    public void setProgress(String fromURI, int progress, CacheItem.CacheState state) {
        synchronized (this) {
            CacheItem item = obtain(fromURI);
            item.progress = progress;
            item.state = state;
        }
        notifyState(fromURI, state);
    }

    public synchronized void setCompleted(String fromURI, boolean completed) {
        obtain(fromURI).cached = completed;
    }

    /** A copy of the item, or CacheItem.empty() when the URI is not in the map. */
    public synchronized CacheItem getItem(String fromURI) {
        CacheItem item = items.get(fromURI);
        return item != null ? item.copy() : CacheItem.empty();
    }

    /** Folds the other map's items into this one; where both hold a URI, the other's item wins. */
    public void merge(AudioCacheMap other) {
        // Merging a map into itself changes nothing.
        if (other == this)
            return;
        // Copies are taken under the other map's lock and put under this one's, never holding
        // both. Two maps merging into each other cannot deadlock.
        Map<String, CacheItem> copies = new LinkedHashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
                copies.put(entry.getKey(), entry.getValue().copy());
        }
        synchronized (this) {
            // Each put may evict, so merging past capacity drops the least recently used items and
            // deletes their cached files.
            items.putAll(copies);
        }
    }

    /** Reads a map saved by write(); throws FileNotFoundException when the file is missing. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int n;
            // read blocks until it has at least one byte, so it returns -1 only at the end and
            // never 0 here.
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
        }
        // The file holds one object, {"items": [...]}, whose entries have uri, state, cached,
        // fileName and progress, as write saves them. tempPath is neither written nor read.
        JSONArray array = new JSONObject(bytes.toString("UTF-8")).getJSONArray("items");
        // Entries past the default capacity are evicted in file order as they load, and a cached
        // one's file is deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCapacity(), null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            CacheItem item = new CacheItem();
            // valueOf throws IllegalArgumentException on an unknown state name.
            item.state = CacheItem.CacheState.valueOf(json.getString("state"));
            item.cached = json.getBoolean("cached");
            item.fileName = json.getString("fileName");
            item.progress = json.getInt("progress");
            // Putting in file order makes the last entry the most recently used one.
            map.items.put(json.getString("uri"), item);
        }
        return map;
    }

    /** Saves the map as JSON in the app's private file of that name. */
    void write(Context context, String filename) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        // The entries are collected under the lock, and the file is written after it is released,
        // so the lock is not held during file I/O.
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
                        .put("cached", item.cached).put("fileName", item.fileName).put("progress", item.progress));
            }
        }
        // MODE_PRIVATE truncates and rewrites the whole file.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(new JSONObject().put("items", array).toString().getBytes("UTF-8"));
        }
    }
}
