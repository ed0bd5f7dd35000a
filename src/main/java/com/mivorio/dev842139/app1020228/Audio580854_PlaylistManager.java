/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus, both in the
 * volatile status field and in SharedPreferences, so other components can follow progress through
 * readStatus and the is* helpers. A successful load or expand puts its result in the static
 * sharedPlaylist. A later expand uses that playlist as its template, and a later save writes it to
 * a file. A cancel intent is acted on in onStartCommand on the main thread, and the worker thread
 * checks for it once a load or expand step returns.
 */
package com.mivorio.dev842139.app1020228;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles asynchronous Playlist Loading and Expanding requests in a service
 * on a separate handler thread.
 */
public class Audio580854_PlaylistManager extends IntentService {

    /**
     * Preference file that holds the persisted PlaylistStatus under STATUS_KEY, so other components
     * can read progress through readStatus without binding to this service.
     */
    public static final String PREFS_NAME =
            "com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager";

    private static final String ACTION_LOAD =
            "com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.action.SAVE";
    /**
     * Public so callers can build a cancel intent; onStartCommand acts on it at once instead of
     * leaving it queued behind the running job.
     */
    public static final String ACTION_CANCEL =
            "com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions; ERROR and PLAYLIST_NOT_LOADED also carry EXTRA_STATUS holding the
     * status name, so receivers can tell why the job ended.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME =
            "com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.mivorio.dev842139.app1020228.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.mivorio.dev842139.app1020228.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.mivorio.dev842139.app1020228.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.mivorio.dev842139.app1020228.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.mivorio.dev842139.app1020228.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.mivorio.dev842139.app1020228.PlaylistManager.extra.STATUS";

    /**
     * Single preference key under which putStatus stores the status as its enum name.
     */
    static final String STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and read or
     * change them while onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;

    /**
     * Set only by a cancel intent in onStartCommand; the LOAD and EXPAND branches check it.
     */
    private volatile boolean cancelled;

    // Last loaded or expanded playlist, shared across service instances
    private static Playlist sharedPlaylist;

    public Audio580854_PlaylistManager() {
        super("Audio580854_PlaylistManager");
    }

    /**
     * Sets a max age of 0, which loadPlaylist treats as accepting a saved playlist of any age; an
     * intent without this extra gets the 24-hour default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio580854_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Keeps the new loader in the field so a cancel can reach it during the read, and returns a
     * playlist only when the read neither failed nor was cancelled and the data is fresh enough.
     * Every other case returns null with the reason left in status; a cancelled read sets no
     * status, leaving LOADING for the caller's cancel check. Example: max age 86,400,000 and a
     * timestamp 90,000,000 ms before now give diff 90,000,000, so status becomes STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // now is taken before the read, so time spent reading does not add to the age; a
                // timestamp later than now gives a negative diff, which is rejected unless the max
                // age is non-positive.
                long now = System.currentTimeMillis();
                loader.read(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long diff = now - loader.timestamp;
                    // a non-positive max age accepts a saved playlist of any age
                    if (maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent stores it
                        // as the shared playlist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fne) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a PlaylistStatus
     * name throws IllegalArgumentException from valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * The action and broadcast names in this class begin with this prefix; the extra keys do not.
     */
    public static String getActionPrefix() {
        return PREFS_NAME + ".";
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails before any write and still sends an
        // error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces the loader field; onDestroy leaves it alone while status
            // is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * The in-memory value is what later broadcasts put in EXTRA_STATUS, so every failure path
     * calls this before broadcastError.
     */
    private void setStatus(PlaylistStatus s) {
        status = s;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, final PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus elsewhere sees the new value once
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * The filename and playlist id are each left out when null; the status extra always comes from
     * the current status field.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they reflect the last setStatus call made by any
     * instance of this service.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = Audio580854_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = Audio580854_PlaylistManager.readStatus(ctx);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is writing during SAVING is not marked cancelled; a pending or running
        // expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD goes to LOADING first. It then fails fast on a missing filename, reads the
            // file, and ends with a cancelled, loaded or not-loaded broadcast.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillisecs
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L /* 24 hours */);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // This is checked after the read returns, so a cancel that arrives mid-read
                // discards even a playlist that loaded and reports CANCELLED_LOADING.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    registerLoadedPlaylist(filename, playlist);
                    return;
                } else {
                    // Reached for STALE, NOT_FOUND and ERROR_LOADING, since a cancelled loader was
                    // caught above; EXTRA_STATUS tells receivers which one it was.
                    Intent local = new Intent();
                    local.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    local.putExtra(EXTRA_STATUS, status.name());
                    local.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(local);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPAND builds a new playlist from the shared playlist's id, name and metadata
                // plus four string-array resources, then may save it.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist template = getSharedPlaylist();
                if (template == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expanding, so every cancel or error broadcast names the
                // template's id.
                final String srcPlaylistId = template.id;

                // All four resource ids must be supplied; the default 0 is not a valid resource
                // id, and getStringArray throws Resources.NotFoundException for it.
                final int filesResourceId
                        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId
                        = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId
                        = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResourceId
                        = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String targetFilename
                        = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename still passes this test, since "".equals(null) is false;
                // savePlaylist then reports ERROR_SAVING. Only an empty string turns saving off
                // whatever the flag says.
                final boolean saveAfterExpanding =
                        !("".equals(targetFilename))
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, template.id);
                    return;
                } else if (template != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Held in the expander field so onStartCommand and onDestroy can cancel it
                        // while addTracks and build run.
                        expander = new Playlist.Builder(
                                this,
                                template.id,
                                template.name);
                        if (expander != null) {
                            final String[] staticFiles
                                    = res.getStringArray(filesResourceId);
                            final String[] trackTitles
                                    = res.getStringArray(titlesResourceId);
                            final String[] trackDescriptions
                                    = res.getStringArray(descriptionsResourceId);
                            final String[] trackTypes
                                    = res.getStringArray(trackTypesResourceId);
                            // pass additional info from the template playlist
                            expander.defaultTrackType = template.defaultTrackType;
                            expander.imageUrl = template.imageUrl;
                            expander.description = template.description;
                            expander.author = template.author;
                            expander.activityClassName = template.activityClassName;
                            playlist = expander.addTracks(
                                    staticFiles, trackTitles, trackDescriptions, trackTypes).build();
                        }
                    }
                }
                // stop here if expanding was cancelled
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The expanded playlist becomes the shared one on the next line.
                    AudioService.onPlaylistExpanded(playlist);
                    registerExpandedPlaylist(playlist);
                    // Saving comes after the EXPANDED broadcast, so a failed save changes status
                    // to ERROR_SAVING and sends a separate error broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, targetFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, srcPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist was last loaded or expanded; with none stored,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = sharedPlaylist;
                final String filename
                        = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // special case implemented by onStartCommand instead of onHandleIntent
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // IntentService runs onStartCommand on the main thread, so this cancel takes effect while
        // a job is still running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The playlist is stored as shared before the broadcast, so receivers calling
     * getSharedPlaylist get the new one.
     */
    private void registerLoadedPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // store the sharedPlaylist for access
            setSharedPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * As with loading, the playlist is stored as shared before receivers are notified.
     */
    private void registerExpandedPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // store the sharedPlaylist for access
            setSharedPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

}
