/*
 * Handles playlist LOAD, EXPAND and SAVE requests as an IntentService, which runs queued intents
 * one at a time on a worker thread. CANCEL is intercepted in onStartCommand on the main thread and
 * sets volatile flags that the worker checks. Every status change goes both to a field and to
 * SharedPreferences, so other components can query progress through the static readStatus helpers.
 * Results go out as local broadcasts, and the static currentPlaylist links the steps: it is
 * updated on load and expand and read by EXPAND and SAVE, so a playlist must be loaded or set
 * first.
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

public class Audio580776_PlaylistManager extends IntentService {
    /**
     * Static, so it is shared with callers of getCurrentPlaylist and setCurrentPlaylist and
     * outlives this service instance.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by the worker and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status;
    /**
     * Created on the worker thread but cancelled from onStartCommand or onDestroy on the main
     * thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.Builder expander;
    /**
     * Assigned only in onStartCommand, so once true it stays true for the rest of this instance's
     * life and makes later LOAD and EXPAND requests report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio580776_PlaylistManager() 
    {
        // IntentService uses this name for its worker thread.
        super("Audio580776_PlaylistManager");
        // The in-memory status starts as UNKNOWN even if SharedPreferences still holds a value
        // from an earlier run.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        // Obtained here, before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static Intent createLoadIntent(Context context, String filename) 
    {
        Intent intent = new Intent(
            "com.mivorio.dev842139.app1020228.Audio580776.PlaylistManager.action.LOAD",
            null,
            context,
            Audio580776_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets 24 hours (86,400,000 ms) instead.
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) 
    {
        Playlist playlist = null;
        // The loader is stored in the field before reading so that a CANCEL arriving mid-read can
        // mark it cancelled.
        this.loader = new Playlist.PlaylistLoader();
    
        if (this.loader != null) {
            try {
                // Taken before the read, so the age is measured from the start of the load.
                long now = System.currentTimeMillis();
                loader.read(this, filename);

                // A cancelled or failed load returns null. Only a failure changes the status; a
                // cancellation is reported later by onHandleIntent.
                if (loader.isCancelled() || loader.hasFailed()) {
                    playlist = null;
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long playlistAgeMillis = now - loader.timestamp;
                    
                    // Only checked when maxAgeMillis is above 0. A timestamp in the future gives a
                    // negative age and also counts as stale. For example, a max of 86,400,000 and
                    // a timestamp 90,000,000 ms old give STALE and a null result.
                    if ((maxAgeMillis > 0) 
                        && ((playlistAgeMillis < 0L) 
                            || (playlistAgeMillis > maxAgeMillis))) 
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a fresh load builds the playlist, sets FRESH and notifies
                        // AudioService, and it does so before onHandleIntent broadcasts the
                        // result.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
                playlist = null;
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                playlist = null;        
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted status from any context; it returns UNKNOWN when the key has never been
     * written.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxt) 
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = ctxt.getSharedPreferences(
            "com.mivorio.dev842139.app1020228.Audio580776.PlaylistManager",
            Context.MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // Enum.valueOf throws IllegalArgumentException for an unknown name, but saveStatus
                // always stores a constant's name(), so the value round-trips.
                status = PlaylistStatus.valueOf(
                    prefs.getString(
                        "STATUS", 
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }
    
    /**
     * Every action and broadcast string in this class starts with this prefix; the extra keys do
     * not.
     */
    public static String getActionPrefix() 
    {
        return "com.mivorio.dev842139.app1020228.Audio580776.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) 
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) 
    {
        // A null playlist or a null or empty filename fails straight away with ERROR_SAVING;
        // broadcastError leaves out a null filename.
        if ((playlist == null) 
            || (filename == null) 
            || ("".equals(filename))) 
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Setting SAVING before the write makes onDestroy leave this loader running rather
            // than cancel it.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) { 
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) 
    {
        Intent intent = new Intent();          
        intent.setAction(
            "com.mivorio.dev842139.app1020228.Audio580776.PlaylistManager.broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist see the
        // new playlist; the intent carries only its id.
        currentPlaylist = playlist;
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);    
    }

    private void broadcastPlaylistNotLoaded(String filename) 
    {
        Intent intent = new Intent();          
        intent.setAction(
            "com.mivorio.dev842139.app1020228.Audio580776.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra tells receivers why no playlist came back, for example STALE, NOT_FOUND
        // or ERROR_LOADING.
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);    
    }

    private void broadcastPlaylistSaved(String filename) 
    {
        Intent intent = new Intent();          
        intent.setAction(
            "com.mivorio.dev842139.app1020228.Audio580776.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);    
    }

    private void broadcastPlaylistExpanded(String filename, Playlist playlist) 
    {
        Intent intent = new Intent();          
        intent.setAction(
            "com.mivorio.dev842139.app1020228.Audio580776.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The expanded playlist replaces currentPlaylist before receivers are notified; only its
        // id is sent.
        currentPlaylist = playlist;
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        broadcastManager.sendBroadcast(intent);    
    }
    
    private void broadcastError(String filename, String playlistId) 
    {
        Intent intent = new Intent();          
        intent.setAction(
            "com.mivorio.dev842139.app1020228.Audio580776.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra comes from the field, so every caller sets the status before calling
        // this method.
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.STATUS", this.status.name());
        
        if (filename != null) {
            intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME", filename);
        }
        
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
    
        broadcastManager.sendBroadcast(intent);    
    }

    /**
     * Keeps the field and the persisted copy in step; other components read only the persisted
     * copy.
     */
    private void setStatus(PlaylistStatus status) 
    {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void saveStatus(String key, PlaylistStatus status) 
    {
        SharedPreferences prefs = getSharedPreferences(
            "com.mivorio.dev842139.app1020228.Audio580776.PlaylistManager",
            Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() 
    {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper ctxt) 
    {
        // Answers from SharedPreferences, so it works from components that hold no reference to
        // this service.
        return readStatus(ctxt) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxt) 
    {
        PlaylistStatus status = readStatus(ctxt);
        return (status == PlaylistStatus.LOADING) 
            || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper ctxt) 
    {
        PlaylistStatus status = readStatus(ctxt);
        return (status == PlaylistStatus.SAVING) 
            || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onDestroy() {

        /*
         * If we are being destroyed while the playlist is being saved
         * allow the loader to finish, otherwise cancel it; an active
         * expander is always cancelled to stop it running in the background.
         */
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) 
                && ((loader.isPending()) || (loader.isRunning())))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if ((expander != null) 
            && ((expander.isPending()) || (expander.isRunning())))
        {
            expander.cancel(); 
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) 
    {
        if (intent != null) {
            String action = intent.getAction();
            
            if ("com.mivorio.dev842139.app1020228.Audio580776.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding reports true for
                // the whole read.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                    "com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME");
                long maxAgeMilliseconds = intent.getLongExtra(
                    "com.mivorio.dev842139.app1020228.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    24 * 60 * 60 * 1000);
        
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
        
                Playlist playlist = loadPlaylist(
                    filename,
                    maxAgeMilliseconds);
        
                // Any of the three cancellation marks overrides the result, replacing a status
                // such as FRESH or STALE with CANCELLED_LOADING.
                if ((cancelled) 
                    || ((loader != null) && (loader.isCancelled())) 
                    || ((expander != null) && (expander.isCancelled())))
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    broadcastPlaylistLoaded(filename, playlist);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
                
            } else if ("com.mivorio.dev842139.app1020228.Audio580776.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works on currentPlaylist, so a LOAD or setCurrentPlaylist must come
                // first; otherwise the request fails with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
        
                Playlist playlist = currentPlaylist;
                
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
        
                // The id is kept so that error broadcasts can still name the playlist.
                String playlistId = playlist.id;
        
                // All four array resource ids must be supplied; each one defaults to 0 when the
                // extra is missing.
                int filesResId = intent.getIntExtra(
                    "com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILES_RES_ID",
                    0);
                int titlesResId = intent.getIntExtra(
                    "com.mivorio.dev842139.app1020228.PlaylistManager.extra.TITLES_RES_ID",
                    0);
                int descriptionsResId = intent.getIntExtra(
                    "com.mivorio.dev842139.app1020228.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0);
                int trackTypesResId = intent.getIntExtra(
                    "com.mivorio.dev842139.app1020228.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    0);
                String filename = intent.getStringExtra(
                    "com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME");
                // A save needs the flag and a filename other than ""; a null filename still passes
                // this check and is then rejected by savePlaylist with ERROR_SAVING.
                boolean saveAfterExpanding = intent.getBooleanExtra(
                    "com.mivorio.dev842139.app1020228.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
                    false)
                    && (! "".equals(filename));
                
                Playlist expandedPlaylist = null;
                
                // A CANCEL received before expansion starts stops the request here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
            
                    if (resources != null) {
                        // The builder is stored in the field so that CANCEL or onDestroy can stop
                        // it while it adds tracks; it copies the playlist's id, name and metadata.
                        expander = new Playlist.Builder(this, playlist.id, playlist.name);
            
                        if (expander != null) {
                            String[] audioFiles = resources
                                .getStringArray(filesResId);
                            String[] audioTitles = resources
                                .getStringArray(titlesResId);
                            String[] audioDescriptions = resources
                                .getStringArray(descriptionsResId);
                            String[] trackTypes = resources
                                .getStringArray(trackTypesResId);
                            
                            expander.title = playlist.title;
                            expander.author = playlist.author;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            expander.activityClassName = playlist.activityClassName;
                            
                            expandedPlaylist = expander
                                .addTracks(audioFiles, audioTitles, audioDescriptions, trackTypes)
                                .build();
                        }
                    }
                }
                
                // A cancelled builder reports CANCELLED_EXPANDING even if build returned a
                // playlist.
                if (!(expander == null ? false : expander.isCancelled())) {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);          
                        broadcastPlaylistExpanded(filename, expandedPlaylist);
                        // The optional save runs after the expanded broadcast and moves the status
                        // on to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
                
            } else if ("com.mivorio.dev842139.app1020228.Audio580776.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes currentPlaylist; if there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(
                        currentPlaylist, 
                        intent.getStringExtra(
                            "com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME")); 
            } else if ("com.mivorio.dev842139.app1020228.Audio580776.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }

    }

    /**
     * CANCEL is handled here on the main thread because onHandleIntent would only reach it after
     * the running job had finished.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if ((intent != null) 
            && ("com.mivorio.dev842139.app1020228.Audio580776.PlaylistManager.action.CANCEL"
                .equals(intent.getAction()))) 
        {
            // The flag, the loader state and the builder's cancel stop a LOAD or EXPAND in
            // progress and any LOAD or EXPAND that follows in this instance.
            cancelled = true;
            
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // The CANCEL intent is still passed on and queued, and the CANCEL branch in onHandleIntent
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
