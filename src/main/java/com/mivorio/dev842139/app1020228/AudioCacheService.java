/*
 * Keeps a cache of downloaded audio files keyed by source URI, handing the work to the
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services and turning
 * their local broadcasts into its own AudioCache broadcasts. The map in use is cacheMap, tied to
 * the cache file name in currentFile, and the static cacheMaps registry holds maps by file name; a
 * save registers the map there and passes only the name to the saver. loadingFile and savingFile
 * name the one load and one save whose results are acted on, while lastChangeTime, lastSaveTime
 * and saveStartTime decide whether a save is due. activeDownloads and pendingDownloads keep the
 * foreground download notification up until the last tracked download ends. onCreate has to run
 * first, since it sets broadcastManager and registers the receivers that handle every helper's
 * results.
 */
package com.mivorio.dev842139.app1020228;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service driven by onStartCommand actions and as a bound service whose
 * binder exposes this instance through the CacheConnection methods below.
 */
public class AudioCacheService extends Service implements CacheConnection {
    /**
     * Prefix for the SharedPreferences keys that mark a cache file as missing; for the name
     * "a.cache" the key is "notfound_a.cache".
     */
    private static final String NOT_FOUND_PREFIX = "notfound_";
    /**
     * Capacity given to every AudioCacheMap this class creates: the field initializer, onCreate
     * and setCurrentFile all pass 1024.
     */
    static int defaultCapacity() {
        return 1024;
    }
    public AudioCacheService() {
        super();
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when clients bind
        // again after all have unbound.
        return true;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager has to be set before the receivers below are registered and before any
        // broadcast is sent; all traffic goes through LocalBroadcastManager, so it stays inside
        // this process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the id "audio_cache" must match the one
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has already built a map, so a new one is made only when there is
        // none or it is the EMPTY sentinel.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
        }
        // The initializer's map has no status listener until this point, so status changes made
        // before onCreate are not broadcast.
        cacheMap.statusListener = cacheStatusListener;
        // Each receiver is created and registered only while its field is null, and onDestroy sets
        // the fields back to null, so a receiver is never registered twice.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1020228.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app1020228.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app1020228.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app1020228.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1020228.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1020228.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app1020228.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1020228.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // An empty savingFile means no save is in flight; startSaver and the saver
                // receiver compare names against it with equals, so it must not stay null.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1020228.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app1020228.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app1020228.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1020228.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!= null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Same role for loads: an empty loadingFile means no load is awaited, and
                // startLoader refuses a second start for the same name.
                loadingFile = "";
            }
        }
        // The updater reports downloads that finished while tagged with a cache file other than
        // the current one.
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1020228.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app1020228.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app1020228.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are unregistered and their tracking names cleared before the final save.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was just reset to "", so the duplicate check in startSaver cannot block this
        // last save; the saver's reply will not reach this instance, since its receiver is already
        // gone.
        saveFileIfChanged();
        // The map may still be held by the static cacheMaps registry, so its listeners are cleared
        // to stop it calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every branch ends in START_NOT_STICKY, so Android does not recreate the service after
        // killing it unless new start intents are pending.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev842139.app1020228.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev842139.app1020228.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev842139.app1020228.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, a save happens only when a change has been stamped after
            // the last confirmed save; without it the save always starts.
            if (!onlyIfChanged || needsSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.mivorio.dev842139.app1020228.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            // startLoader ignores an empty name and a name already being loaded.
            startLoader(filename);
        } else if (action.equals("com.mivorio.dev842139.app1020228.AudioCache.action.SET_ITEM")) {
            // not used
        } else if (action.equals("com.mivorio.dev842139.app1020228.AudioCache.action.DOWNLOAD")) {
            String from = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev842139.app1020228.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1020228.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1020228.extra.AUTOPLAY_INTENT");
            // overwrite decides whether an existing cached copy is reused; the PendingIntent is
            // passed along so it can be fired when the download completes.
            startDownload(from, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev842139.app1020228.AudioCache.action.DELETE")) {
            String from = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI");
            // Deletion only proceeds under the conditions checked in deleteCachedFile; otherwise
            // the request is dropped without a broadcast.
            deleteCachedFile(from);
        }
        return START_NOT_STICKY;
    }
    /**
     * These accessors read the current map only, and return false or "" while no map exists, as
     * after onDestroy.
     */
    public final boolean contains(String fromURI) {
        if (cacheMap != null)
            return cacheMap.contains(fromURI);
        return false;
    }
    public final boolean isCached(String fromURI) {
        if (cacheMap != null)
            return cacheMap.isCached(fromURI);
        return false;
    }
    public final String getCacheDirectory() {
        if (cacheMap != null)
            return cacheMap.getCacheDir();
        return "";
    }
    public final String getPath(String fromURI) {
        if (cacheMap != null)
            return cacheMap.getPath(fromURI);
        return "";
    }
    public final String getFileName(String path) {
        if (cacheMap != null)
            return cacheMap.getFileName(path);
        return "";
    }
    /**
     * Records that a cache file is known to be missing so mergeAndDelete skips it later; apply
     * writes the flag asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0)
            return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null)
            return;
        ed.putBoolean(NOT_FOUND_PREFIX + filename, true);
        ed.apply();
    }
    /**
     * Returns false for a null or empty name, so such names are never treated as missing.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename == null || filename.length() == 0)
            return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (prefs == null)
            return false;
        return prefs.getBoolean(NOT_FOUND_PREFIX + filename, false);
    }
    /**
     * Three cases: the same name as currentFile does nothing; when a file is already current, its
     * map is saved and the switch happens without merging; when none is current yet, entries
     * gathered in the startup map are merged into the map for the new name.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                // not selecting same map
                if (filename.equals(currentFile))
                    return;
                if (currentFile != null && currentFile.length() > 0) {
                    // not first map, so save current map
                    saveCurrent();
                } else {
                    // first map, load current filename into first map
                    setCurrentFile(filename, true);
                    return;
                }
            }
            // Reached on a switch from an existing file, or when there is no map at all; in both
            // cases nothing is merged.
            setCurrentFile(filename, false);
        }
    }
    /**
     * Loads another cache file only to fold it into the current map; the loader's LOADED reply
     * with MERGE_AND_DELETE set does the merge, deletes the file and marks it missing, so the same
     * file is not merged twice.
     */
    public final void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            if (!isNotFound(this, filename)) {
                // only load cache if the file is not marked as missing and is not the current cache
                if (!filename.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.mivorio.dev842139.app1020228.extra.FILENAME", filename);
                    intent.putExtra("com.mivorio.dev842139.app1020228.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }
    /**
     * A name missing from the registry gets a fresh empty map, registered at once and filled when
     * the loader reports back; the merge flag applies only when a registered map is found.
     */
    private void setCurrentFile(String filename, boolean merge) {
        AudioCacheMap cache = getCacheMap(filename);
        if (cache == null) {
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // Listeners are attached again because a registered map may have had them cleared by
            // an earlier onDestroy or may never have had them.
            cache.deleteListener = deleteListener;
            cache.statusListener = cacheStatusListener;
            if (merge && cacheMap != null && cache != cacheMap) {
                // The map leaving use is merged into the map being selected, and the two are never
                // the same object here.
                cache.merge(cacheMap);
            }
            cacheMap = cache;
        }
        // currentFile changes last, after the map switch, so the equality checks in the loader and
        // downloader receivers see the new name only once the map is in place.
        currentFile = filename;
    }
    /**
     * Registering the map before saving keeps it in memory, so selecting this file again reuses it
     * instead of loading it from disk.
     */
    private void saveCurrent() {
        putCacheMap(currentFile, cacheMap);
        saveFile(currentFile);
    }
    /**
     * Both times start at zero, so nothing needs saving until a status change stamps
     * lastChangeTime; for a save started at 1000 and a change at 1500, the confirmed save sets
     * lastSaveTime to 1000, and 1500 > 1000 still asks for another save.
     */
    private boolean needsSave() {
        return lastChangeTime > lastSaveTime;
    }
    private void saveFileIfChanged() {
        if (needsSave()) {
            startSaver(currentFile, cacheMap);
        }
    }
    /**
     * The map reports each file removal here: success sends DELETED with the URI and path, failure
     * sends ERROR with a formatted message naming the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onDelete(String fromURI, String path, boolean result) {
            if (result) {
                broadcastDeleted(fromURI, path);
            } else {
                broadcastError(fromURI, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Every status change stamps lastChangeTime, which is what makes needsSave true, then
     * broadcasts the state name and URI and forwards to externalStatusListener if one is set.
     */
    private CacheConnection.StatusListener cacheStatusListener = new CacheConnection.StatusListener() {
        @Override
        public void onStatusChanged(String fromURI, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev842139.app1020228.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.STATUS", state.name());
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.FILE", fromURI);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null)
                externalStatusListener.onStatusChanged(fromURI, state);
        }
    };
    public final void setState(String fromURI, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(fromURI, state);
    }
    /**
     * The broadcast helpers below all add CATEGORY_DEFAULT and send through LocalBroadcastManager,
     * so only receivers in this process get them.
     */
    final void broadcastDownloaded(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1020228.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI", fromURI);
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent by startDownload when the cached file still exists on disk, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1020228.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI", fromURI);
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromURI, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1020228.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI", fromURI);
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastError(String fromURI, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1020228.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.FILE", fromURI);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Generic error with an empty FILE and no message, used when the helper gave no details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1020228.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries the cache file name, not a URI, since it reports cancelled saves and loads.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1020228.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev842139.app1020228.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * savingFile holds a single name, and the saver receiver acts only on results whose filename
     * equals it; a repeat request for that same name is skipped while it is set.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The saver is given only the file name, so the map has to be in the registry under
            // that name before the saver starts.
            putCacheMap(filename, map);
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.FILENAME", filename);
            savingFile = filename;
            // Stamped when the save starts; the SAVED reply copies it into lastSaveTime, so
            // changes made during the save still count as unsaved.
            saveStartTime = System.currentTimeMillis();
            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.FILENAME", filename);
            loadingFile = filename;
            startService(intent);
            // A load started directly for the deferred name makes the deferred request redundant,
            // so it is cleared.
            if (filename.equals(pendingLoadFile)) {
                pendingLoadFile = "";
            }
        }
    }
    /**
     * Always saves the map in use, whatever the name; a SAVE_CACHE with another FILENAME stores
     * the current map under that name.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }
    public final void setProgress(String fromURI, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromURI, progress);
    }
    public final void setProgress(String fromURI, int progress, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setProgress(fromURI, progress, state);
    }
    public final void setCompleted(String fromURI, boolean completed) {
        if (cacheMap != null)
            cacheMap.setCompleted(fromURI, completed);
    }
    public final CacheItem getItem(String fromURI) {
        if (cacheMap != null)
            return cacheMap.getItem(fromURI);
        // Returns CacheItem.empty() rather than null when there is no map, so callers need no null
        // check.
        return CacheItem.empty();
    }
    /**
     * The set is created lazily and set back to null once it empties; adding a URI already present
     * has no effect.
     */
    private void addPendingDownload(String fromURI) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromURI);
    }
    final boolean isPendingDownload(String fromURI) {
        // A null set simply means no download is tracked.
        if (pendingDownloads == null || fromURI == null)
            return false;
        return pendingDownloads.contains(fromURI);
    }
    /**
     * Ends a tracked download: its URI leaves the pending set and activeDownloads drops. When the
     * last one ends, the cache is saved if changed and the foreground notification is removed.
     */
    private void releaseDownload(String fromURI) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(fromURI);
            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
        // The count drops even if the URI was not in the set, so callers first check that the
        // download is active or pending.
        --activeDownloads;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveFileIfChanged();
            stopForeground(true);
        }
    }
    /**
     * Downloads reuse an existing cached copy, do not autoplay and carry no autoplay intent.
     */
    public final boolean download(String fromURI) {
        return startDownload(fromURI, false, false, null);
    }

    /**
     * One builder is shared by the first foreground notification and every progress update;
     * ongoing and alert-once keep it in place without re-alerting on each update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    public final boolean startDownload(String fromURI, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already being downloaded reports success without starting a second download.
        if (isPendingDownload(fromURI)) {
            // download in progress
            return true;
        }
        if (cacheMap == null || fromURI == null || fromURI.length() == 0)
            return false;
        // A cached entry whose file has disappeared from disk falls through and is downloaded
        // again; with overwrite set the cache is never consulted.
        if (!overwrite && cacheMap.isCached(fromURI)) {
            String path = cacheMap.getPath(fromURI);
            if (new File(path).exists()) {
                cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromURI, path);
                // already in cache
                return true;
            }
        }
        if (NetworkState.isConnected()) {
            // Connected to internet
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The foreground notification is shown, and activeDownloads raised, only for a
            // download that starts. Each completion broadcast lowers the count, and the count is
            // clamped at zero.
            showForeground(notification);
            // The item is QUEUED before the downloader starts; the DOWNLOADING broadcast later
            // moves it on.
            cacheMap.setState(fromURI, CacheItem.CacheState.QUEUED);
            // Start download
            File dir = new File(cacheMap.getCacheDir());
            // Makes sure the cache directory exists before the downloader writes into it; the
            // result is not checked.
            dir.mkdirs();
            String path = cacheMap.getTempPath(fromURI);
            // The temporary path is stored on the item, while the downloader is given the final
            // path as TO_PATH.
            cacheMap.setTempPath(fromURI, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI", fromURI);
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.TO_PATH", cacheMap.getPath(fromURI));
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.AUTOPLAY", autoplay);
            // Tags the download with the cache file current now; FileDownloaderReceiver compares
            // this tag with currentFile to decide which map the result belongs to.
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.mivorio.dev842139.app1020228.extra.AUTOPLAY_INTENT", autoplayIntent);
            }

            // The overwrite argument only chooses whether the cache check above runs; the
            // downloader itself is always given false.
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.OVERWRITE", false);
            ArrayList<String> unacceptables = new ArrayList<>();
            // HTML responses are listed as unacceptable, so a page served in place of audio is not
            // accepted as the file.
            unacceptables.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev842139.app1020228.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
            startService(intent);
            // Tracked only once the downloader has been started; the DOWNLOADING broadcast adds
            // the same URI again, which the set ignores.
            addPendingDownload(fromURI);
            return true;
        }
        // no internet connection
        return false;
    }
    /**
     * Acts only with a map, a non-empty URI, a network connection and a cached item, and returns
     * true whenever the item was cached, even if its path is empty.
     */
    public final boolean deleteCachedFile(final String fromURI) {
        if (cacheMap != null && fromURI != null && fromURI.length() > 0 && NetworkState.isConnected()) {
            if (cacheMap.isCached(fromURI)) {
                final String path = cacheMap.getPath(fromURI);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // Deletion runs asynchronously; on success the item is marked not
                        // completed and reset to READY, on failure an ERROR broadcast names the
                        // path.
                        new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // mark the item as not cached
                                    cacheMap.setCompleted(fromURI, false);
                                    // reset state back to ready
                                    cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromURI, path);
                                } else {
                                    broadcastError(fromURI, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone, so the item is reset right away and no DELETED
                        // broadcast is sent.
                        cacheMap.setCompleted(fromURI, false);
                        cacheMap.setState(fromURI, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }
    public final void cancelDownload(String fromURI) {
        if (cacheMap != null && fromURI != null && fromURI.length() > 0) {
            CacheItem.CacheState state = cacheMap.getState(fromURI);
            // Only a queued or running download can be cancelled; the outcome comes back as a
            // CANCELLED broadcast from the downloader.
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev842139.app1020228.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI", fromURI);
                intent.putExtra("com.mivorio.dev842139.app1020228.extra.TIMESTAMP", System.currentTimeMillis());
                // Tags the cancel with the current cache file, the same tag startDownload sends.
                intent.putExtra("com.mivorio.dev842139.app1020228.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }
    /**
     * Static, so the registry outlives any one service instance within the process; a null map
     * removes the entry and an empty name is ignored.
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0)
            return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (cacheMaps == null) return;
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }
    /**
     * Returns null for an empty name or before any map has been registered, which setCurrentFile
     * treats as a map that still needs loading.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }
    private void showForeground(Notification notify) {
        // Each started download adds one; every call reuses the same notification id, so repeated
        // starts update one notification.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notify);
    }
    /**
     * Set on each status change and after loads and merges; compared with lastSaveTime by
     * needsSave.
     */
    private long lastChangeTime;
    /**
     * Advanced only by a confirmed save, to that save's start time.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Name of the load whose replies are acted on; empty when none is awaited.
     */
    private String loadingFile;
    /**
     * A load deferred until the running save finishes; the saver receiver starts it after any save
     * result.
     */
    private String pendingLoadFile = "";
    private String savingFile;
    /**
     * URIs of downloads this instance is tracking; null when none.
     */
    private Set<String> pendingDownloads;
    /**
     * Never below zero; when it reaches zero the cache is saved if changed and the foreground
     * notification is removed.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Shared by every instance in the process and filled through putCacheMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * An empty name means no cache file has been selected yet, which selectFile treats as the
     * first selection.
     */
    private String currentFile = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    LocalBroadcastManager broadcastManager;
    /**
     * deleteListener is declared above this field, and field initializers run in text order, so
     * the map receives the listener rather than null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
    private CacheConnection.StatusListener externalStatusListener;

    /**
     * Handles replies from AudioCacheUpdater, started for downloads that finished while tagged
     * with a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1020228.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.KEY");
                if (fromURI != null && fromURI.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1020228.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1020228.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent only means no autoplay; the download
                                // result is still handled.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignored
                            }
                        }
                    }
                    // Same bookkeeping as releaseDownload, but DOWNLOADED is broadcast before the
                    // count drops, so listeners hear of it before any save or notification
                    // removal.
                    if (isPendingDownload(fromURI)) {
                        // broadcast the downloaded path
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveFileIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        // A download not tracked here is still announced, without touching the
                        // count.
                        broadcastDownloaded(fromURI, path);
                    }
                }
            } else if ("com.mivorio.dev842139.app1020228.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.KEY");
                if (fromURI != null && fromURI.length() > 0 && isPendingDownload(fromURI)) {
                    releaseDownload(fromURI);
                }
            } else if ("com.mivorio.dev842139.app1020228.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.KEY");
                if (fromURI != null && fromURI.length() > 0 && isPendingDownload(fromURI)) {
                    releaseDownload(fromURI);
                }
            }
        }
    }

    /**
     * Every result is ignored unless its filename equals savingFile, and each clears savingFile so
     * the next save can start.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1020228.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Only a confirmed save advances lastSaveTime, which is what needsSave
                    // compares against, to the time the save started.
                    lastSaveTime = saveStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev842139.app1020228.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev842139.app1020228.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFile = "";
                    // A load deferred behind this save starts now that the saver is done with the
                    // file.
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1020228.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1020228.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // The generic error carries no file name, unlike the CANCELLED broadcast
                    // above.
                    broadcastError();
                    savingFile = "";
                    if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoader(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies both for normal loads of the current file and for merge-and-delete
     * loads started by mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1020228.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev842139.app1020228.extra.MERGE_AND_DELETE", false)) {
                        if (filename != null && filename.length() > 0) {
                            // The current file is never merged into itself or deleted.
                            if (!filename.equals(currentFile)) {
                                AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
                                if (cache != null) {
                                    if (cache != null) {
                                        cache.deleteListener = deleteListener;
                                        cache.statusListener = cacheStatusListener;
                                        // The map in use is merged into the loaded map, which then
                                        // becomes current and is registered under currentFile, so
                                        // the current name now points at the merged result.
                                        if (cache != cacheMap && cacheMap != null) {
                                            cache.merge(cacheMap);
                                        }
                                        cacheMap = cache;
                                        putCacheMap(currentFile, cacheMap);
                                    }
                                    // The merged file lives in the app's private files directory
                                    // and is deleted there asynchronously; the result of the
                                    // delete is ignored.
                                    File file = getFileStreamPath(filename);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new FileDeleteTask(new FileDeleteTask.TaskCallback() {
                                            @Override
                                            public void onResult(boolean success) {
                                            }
                                        }).execute(path);
                                    }
                                    // Marked missing and dropped from the registry so later
                                    // mergeAndDelete calls for this name do nothing.
                                    markNotFound(AudioCacheService.this, filename);
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(filename);
                                    }
                                    // The merge counts as a change, so needsSave becomes true and
                                    // the merged map is saved under currentFile later.
                                    lastChangeTime = System.currentTimeMillis();
                                    broadcastLoaded(filename);
                                }
                            }
                        }
                    } else {
                        // Only a load for the file still current is applied; a load finishing
                        // after another file was selected is not.
                        if (filename.equals(currentFile)) {
                            // loadingFile is cleared only after this call, so if no map is
                            // registered for the name, the startLoader inside setCurrentFile sees
                            // the same name and does not start the load again.
                            setCurrentFile(filename, true);
                            if (filename.equals(pendingLoadFile)) {
                                pendingLoadFile = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1020228.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev842139.app1020228.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.mivorio.dev842139.app1020228.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only marked missing, so later merges skip it; no error
                // is broadcast.
                if (merging) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app1020228.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FILENAME");
                boolean merging = intent.getBooleanExtra("com.mivorio.dev842139.app1020228.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are dropped silently; only a normal load for loadingFile
                // reports one.
                if (!merging) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }

        }
    }

    /**
     * A download counts as active when its tag equals currentFile; each branch also acts when the
     * URI is already in the current map, so downloads started under another file still update
     * matching items here.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fname = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.AUDIO_CACHE_FILENAME");
            boolean active = (fname != null && fname.equals(currentFile));
            if ("com.mivorio.dev842139.app1020228.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (active || (cacheMap.contains(fromURI))) {
                        String path = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.TO_PATH");
                        cacheMap.setState(fromURI, CacheItem.CacheState.DOWNLOADING);
                        // Downloads started elsewhere become tracked here too, so their later
                        // completion lowers the count.
                        addPendingDownload(fromURI);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev842139.app1020228.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI", fromURI);
                        broadcastIntent.putExtra("com.mivorio.dev842139.app1020228.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            if ("com.mivorio.dev842139.app1020228.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (active || (cacheMap.contains(fromURI))) {
                        String path = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.TO_PATH");
                        cacheMap.setCompleted(fromURI, true);
                        cacheMap.setState(fromURI, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev842139.app1020228.extra.AUTOPLAY", false);
                        // Worked out before the URI is removed from pendingDownloads below,
                        // because that removal would make isPendingDownload return false.
                        boolean wasActive = active || (isPendingDownload(fromURI));
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1020228.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignored
                                }
                            }
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromURI, path);
                        // Only a download this instance is tracking or that belongs to the current
                        // file lowers the count, which keeps it in step with showForeground.
                        if (wasActive) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveFileIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // put file path in cache map
                    if (!active) {
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.TO_PATH");

                        if (fname != null && fname.length() > 0 && fromURI != null && fromURI.length() > 0 && toPath != null && toPath.length() > 0) {
                            // start updater service
                            Intent serviceIntent = new Intent("com.mivorio.dev842139.app1020228.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.mivorio.dev842139.app1020228.extra.AUDIO_CACHE_FILENAME", fname);
                            serviceIntent.putExtra("com.mivorio.dev842139.app1020228.extra.KEY", fromURI);
                            serviceIntent.putExtra("com.mivorio.dev842139.app1020228.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            if ("com.mivorio.dev842139.app1020228.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (active || (cacheMap.contains(fromURI))) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev842139.app1020228.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev842139.app1020228.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.TO_PATH");
                        String notificationText = "";
                        if (toPath != null) {
                            // Keeps the text after the last forward slash, falling back to the
                            // last backslash; for "/music/cache/track.mp3" the text is
                            // "track.mp3".
                            int sPos = toPath.lastIndexOf('/');
                            if (sPos < 0)
                                sPos = toPath.lastIndexOf('\\');
                            if (sPos >= 0)
                                notificationText = toPath.substring(sPos + 1);
                            else
                                notificationText = toPath;
                        }
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        builder.setContentText(notificationText).setProgress((int) totalBytes, (int) progressBytes, false);
                        Notification notify = builder.build();
                        // Uses the same id as startForeground, so progress updates replace the
                        // foreground notification instead of adding another.
                        notificationManager.notify(R.id.audio_download_notification, notify);
                    }
                }
            }
            if ("com.mivorio.dev842139.app1020228.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (active || (cacheMap.contains(fromURI))) {
                        // The item is marked CANCELLED only when it belongs to the current map,
                        // but the tracked download is released whenever it is active or pending.
                        cacheMap.setState(fromURI, CacheItem.CacheState.CANCELLED);
                    }
                    if (active || isPendingDownload(fromURI)) {
                        releaseDownload(fromURI);
                    }
                }
            }
            if ("com.mivorio.dev842139.app1020228.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromURI = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (active || (cacheMap.contains(fromURI))) {
                        cacheMap.setState(fromURI, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The downloader's message is passed on when present; otherwise the
                            // generic error without a file name is sent.
                            broadcastError(fromURI, errorMessage);
                        } else {
                            broadcastError();
                        }
                    }
                    if (active || isPendingDownload(fromURI)) {
                        releaseDownload(fromURI);
                    }
                }
            }
        }
    }
}
