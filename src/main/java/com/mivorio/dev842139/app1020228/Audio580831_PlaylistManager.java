/*
 * Runs playlist jobs one at a time on a background worker: loading a saved playlist from a file,
 * expanding the current playlist with tracks from string-array resources, and saving it back to a
 * file. Each job records its progress in a status that is kept in a field and also written to a
 * private SharedPreferences file, so the static helpers can query it from other components without
 * a service instance. The playlist that expand and save work on is held in a static field, which
 * is set when a load or expand broadcast is sent. Results go out as local broadcasts carrying the
 * filename, the playlist id or the status name. A cancel intent takes effect as soon as it
 * arrives, marking the running loader or builder cancelled.
 */
package com.mivorio.dev842139.app1020228;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio580831_PlaylistManager extends IntentService
{
	public final static String ACTION_LOAD = "com.mivorio.dev842139.app1020228.Audio580831.PlaylistManager.action.LOAD";

	public final static String ACTION_EXPAND = "com.mivorio.dev842139.app1020228.Audio580831.PlaylistManager.action.EXPAND";

	public final static String ACTION_SAVE = "com.mivorio.dev842139.app1020228.Audio580831.PlaylistManager.action.SAVE";

	public final static String ACTION_CANCEL = "com.mivorio.dev842139.app1020228.Audio580831.PlaylistManager.action.CANCEL";

	public final static String ACTION_PLAYLIST_LOADED = "com.mivorio.dev842139.app1020228.Audio580831.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public final static String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app1020228.Audio580831.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public final static String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app1020228.Audio580831.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public final static String ACTION_PLAYLIST_SAVED = "com.mivorio.dev842139.app1020228.Audio580831.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public final static String ACTION_ERROR = "com.mivorio.dev842139.app1020228.Audio580831.PlaylistManager.broadcast.ERROR";

	public final static String EXTRA_FILENAME = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME";

	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.PLAYLIST_ID";

	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.MAX_AGE_MILLISECS";

	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILES_RES_ID";

	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.TITLES_RES_ID";

	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public final static String EXTRA_STATUS = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.STATUS";

	/**
	 * Name of the private preferences file that holds the status; getPrefix builds on it too.
	 */
	private final static String LISTS_PREF_FILE = "com.mivorio.dev842139.app1020228.Audio580831.PlaylistManager";

	/**
	 * Key under which the status name is stored.
	 */
	private final static String STATUS_PREF = "STATUS";

	/**
	 * Current playlist, shared by every instance in the process; ACTION_EXPAND and ACTION_SAVE
	 * read it, and it is replaced only through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Set on the main thread by a cancel intent in onStartCommand and read on the worker thread in
	 * onHandleIntent, hence volatile; nothing resets it, so it stays set for the rest of this
	 * instance.
	 */
	private volatile boolean cancelled;

	/**
	 * Loader of the current load or save; onStartCommand and onDestroy mark it cancelled from the
	 * main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * Builder of the current expand job, cancelled from the main thread in the same way.
	 */
	private volatile Playlist.Builder expander;

	/**
	 * Last status passed to setStatus; broadcastError and sendPlaylistNotLoadedBroadcast send its
	 * name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status;

	/**
	 * Set in onCreate; every broadcast goes through it, so broadcasts stay within this app's
	 * process.
	 */
	private LocalBroadcastManager broadcaster;

	public Audio580831_PlaylistManager()
	{
		// The name given to IntentService names its worker thread.
		super("Audio580831_PlaylistManager");

		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Builds a load request with a max age of 0, which loadPlaylist treats as accepting a saved
	 * playlist of any age.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, c, Audio580831_PlaylistManager.class);

		loadIntent.putExtra(Audio580831_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audio580831_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, (long)0);

		return loadIntent;
	}

	/**
	 * Returns the preferences file name followed by a dot, so the result ends in
	 * "PlaylistManager.".
	 */
	public static String getPrefix()
	{
		return LISTS_PREF_FILE + ".";
	}

	/**
	 * Returns a playlist only when the read completed, did not fail and is young enough. Otherwise
	 * it returns null with status NOT_FOUND, STALE or ERROR_LOADING, or leaves the status at
	 * LOADING when the loader was cancelled, which onHandleIntent then reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
			    long timestamp = System.currentTimeMillis();

			    loader.read(this, filename);

			    if (!loader.isCancelled())
			    {
			        if (!loader.hasFailed())
			        {
			            // Example: saved at T and read at T plus two hours with the default
			            // one-day limit gives an age of 7,200,000 ms, which is at most 86,400,000,
			            // so FRESH. A negative age, where the saved timestamp is ahead of the
			            // clock, counts as STALE unless maxAge is zero or less.
			            long age = timestamp - loader.timestamp;

			            // a max age of zero or less accepts any saved playlist
			            if ((maxAge <= 0) || ((age >= 0) && (age <= maxAge)))
			            {
			            	loadedPlaylist = loader.toPlaylist(this);

			            	setStatus(PlaylistStatus.FRESH);

			            	// AudioService is told of the playlist here, before onHandleIntent
			            	// broadcasts it.
			            	AudioService.onPlaylistLoaded(loadedPlaylist);
			            }
			            else
			            {
			            	setStatus(PlaylistStatus.STALE);
			            }
			        }
			        else
			        {
			            setStatus(PlaylistStatus.ERROR_LOADING);
			        }
			    }
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Reads the persisted status, falling back to UNKNOWN when the key was never written; a stored
	 * name that is not a PlaylistStatus makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
	    PlaylistStatus status = PlaylistStatus.UNKNOWN;

	    SharedPreferences sp = c.getSharedPreferences(LISTS_PREF_FILE, Context.MODE_PRIVATE);

	    if ((sp != null) && sp.contains(STATUS_PREF))
	    {
	    	status = PlaylistStatus.valueOf(sp.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
	    }

	    return status;
	}

	static void setLoadedPlaylist(Playlist playlist)
	{
		Audio580831_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Writes the playlist through a PlaylistLoader built from it. The error flag starts true, so a
	 * null playlist, a null or empty filename, or an IOException all end in ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = true;

    	if (playlist != null)
    	{
    		if ((filename != null) && !"".equals(filename))
    		{
		    	// While the status is SAVING, onDestroy leaves the loader running.
		    	setStatus(PlaylistStatus.SAVING);

		    	loader = new Playlist.PlaylistLoader(playlist);

		    	if (loader != null)
		    	{
		    		try
		    		{
		    			loader.write(this, filename);

		    			setStatus(PlaylistStatus.SAVED);

		    			broadcastPlaylistSaved(filename);

		    			error = false;
		    		}
		    		catch (IOException e)
		    		{
		    			e.printStackTrace();
		    		}
		    	}
	    	}
    	}

    	if (error)
    	{
	        // The status is set before broadcasting because broadcastError sends the current
	        // status name.
	        setStatus(PlaylistStatus.ERROR_SAVING);

	        broadcastError(filename, null);
    	}
	}

	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		saveStatus(STATUS_PREF, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
        Intent intent = new Intent();

	    intent.setAction(ACTION_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);

	    intent.putExtra(EXTRA_FILENAME, filename);

	    broadcaster.sendBroadcast(intent);
	}

	/**
	 * These helpers read the persisted status, so they need only a context and no running service
	 * instance.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
	    PlaylistStatus status = readStatus(c);

	    return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
	    PlaylistStatus status = readStatus(c);

	    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper c)
	{
	    PlaylistStatus status = readStatus(c);

	    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sp = getSharedPreferences(LISTS_PREF_FILE, Context.MODE_PRIVATE);

		if (sp != null)
		{
		    SharedPreferences.Editor editor = sp.edit();

		    if (editor != null)
		    {
		        editor.putString(key, value.name());

		        // commit writes synchronously, so readStatus in another component sees the new
		        // value once this returns.
		        editor.commit();
		    }
		}
	}

	/**
	 * Sends ACTION_ERROR with the current status name; the filename and playlist id extras are
	 * added only when they are non-null, so receivers must check for them.
	 */
	private void broadcastError(String filename, String playlistId)
	{
        Intent intent = new Intent();

	    intent.setAction(ACTION_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);

	    intent.putExtra(EXTRA_STATUS, status.name());

	    if (filename != null)
	    {
	    	intent.putExtra(EXTRA_FILENAME, filename);
	    }

	    if (playlistId != null)
	    {
	    	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    }

	    broadcaster.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist()
	{
		return loadedPlaylist;
	}

	@Override
	public void onCreate()
	{
	    super.onCreate();

	    // Ready before any intent is handled, because onHandleIntent only runs after onCreate.
	    broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A pending or running load is marked cancelled when the service is destroyed, except
		// while the status is SAVING, so a write through the same loader field goes on. An
		// unfinished expand is cancelled in every case.
		if ((status != PlaylistStatus.SAVING) && (loader != null))
		{
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}

	    super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time in arrival order, so a load, expand and save
	 * sent in that order each see the previous job's playlist through the static field.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

	        if (ACTION_LOAD.equals(action))
	        {
	        	// Set first so that isLoadingOrExpanding reports true for the whole job.
	        	setStatus(PlaylistStatus.LOADING);

		    	String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// When the extra is absent the limit is one day; createLoadIntent sends 0 instead.
		    	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

		    	if ((filename != null) && !"".equals(filename))
		    	{
		    		Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

		    		// A cancel can arrive through onStartCommand during the read. If any of the
		    		// three flags is set, the result is dropped and CANCELLED_LOADING is reported,
		    		// even if a playlist was read.
		    		if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
		    		{
				        if (loadedPlaylist != null)
				        {
				        	sendPlaylistLoadedBroadcast(filename, loadedPlaylist);
				        }
				        else
				        {
				        	sendPlaylistNotLoadedBroadcast(filename);
				        }
		    		}
		    		else
		    		{
				        setStatus(PlaylistStatus.CANCELLED_LOADING);

				        broadcastError(filename, null);
		    		}
		    	}
		    	else
		    	{
		    		// Reached for a null or empty filename.
		    		setStatus(PlaylistStatus.ERROR_LOADING);

		    		broadcastError(filename, null);
		    	}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expands whichever playlist the static field holds; without one, the job ends
				// with ERROR_EXPANDING and an error broadcast carrying only the status.
				Playlist basePlaylist = loadedPlaylist;

				if (basePlaylist != null)
				{
			    	Playlist playlist;

			        String id = basePlaylist.id;

			    	// All four extras must name string-array resources; a missing extra defaults
			    	// to 0, and getStringArray cannot resolve 0.
			    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	// Saving follows only when the intent asks for it and the filename is not
			    	// empty; savePlaylist itself rejects a null name.
			    	boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			        // A cancel already received ends the job before any builder is created.
			        if (cancelled)
			        {
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				    	broadcastError(null, basePlaylist.id);

			            playlist = null;
			            return;
			        }
			        else
			        {
			            Resources r = getResources();

			            if (r != null)
			            {
			            	// The builder takes the base playlist's id and name, so the expanded
			            	// playlist keeps the same id.
			            	expander = new Playlist.Builder(this, basePlaylist.id, basePlaylist.name);

			            	if (expander != null)
			            	{
			            	    String[] files = r.getStringArray(filesResId);
			            	    String[] titles = r.getStringArray(titlesResId);
			            	    String[] descriptions = r.getStringArray(descriptionsResId);
			            	    String[] types = r.getStringArray(trackTypesResId);

			            	    // The volatile field is read once into a local, so the rest of the
			            	    // build uses this builder.
			            	    Playlist.Builder currentExpander = expander;

			            	    // Metadata that is not passed to the constructor is copied from
			            	    // the base playlist.
			            	    currentExpander.author = basePlaylist.author;

			            	    currentExpander.category = basePlaylist.category;
			            	    currentExpander.imageUrl = basePlaylist.imageUrl;
			            	    currentExpander.link = basePlaylist.link;
			            	    currentExpander.activityClassName = basePlaylist.activityClassName;

			            	    playlist = currentExpander.addTracks(files, titles, descriptions, types).build();
			            	}
			            	else
			            	{
			            	    playlist = null;
			            	}
			            }
			            else
			            {
			            	playlist = null;
			            }
				    }

	    	    	// A cancel that arrives while tracks are being added leaves the builder
	    	    	// cancelled, and the result is then dropped as CANCELLED_EXPANDING.
	    	    	if ((expander == null) || !expander.isCancelled())
	    	    	{
				        if (playlist != null)
				        {
				        	// Order: status EXPANDED, then AudioService is notified, then the
				        	// broadcast replaces the static playlist, then the optional save moves
				        	// the status on to SAVING and then SAVED or ERROR_SAVING.
				        	setStatus(PlaylistStatus.EXPANDED);

				        	AudioService.onPlaylistExpanded(playlist);

				        	sendPlaylistExpandedBroadcast(basePlaylist, playlist);

				        	if (saveAfterExpanding)
				        	{
				        		savePlaylist(playlist, filename);
				        	}
				        }
				        else
				        {
				        	setStatus(PlaylistStatus.ERROR_EXPANDING);

				        	broadcastError(null, id);
				        }
	    	    	}
	    	    	else
	    	    	{
				    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);

				    	broadcastError(null, id);
	    	    	}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);
				}
			}
	        else if (ACTION_SAVE.equals(action))
	        {
		    	// Set here as well, so that even a null filename, which savePlaylist rejects
		    	// before setting SAVING, passes through SAVING before ERROR_SAVING.
		    	setStatus(PlaylistStatus.SAVING);

		    	savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// cancelling is handled in onStartCommand
	        }
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued for
	 * onHandleIntent, so a cancel reaches the job in progress instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    if (intent != null)
	    {
			final String action = intent.getAction();

	        if (ACTION_CANCEL.equals(action))
	        {
		        cancelled = true;

	            if (loader != null)
	            {
		            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }

	            if (expander != null)
	            {
		            expander.cancel();
	            }

	            // stopSelf asks the service to stop; onDestroy then cancels any loader or builder
	            // still pending or running.
	            stopSelf();
	        }
	    }

	    return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Stores the playlist in the static field before broadcasting, so receivers that call
	 * getLoadedPlaylist see it; the extras carry the filename and the playlist id.
	 */
	private void sendPlaylistLoadedBroadcast(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
	        Intent intent = new Intent();

		    intent.setAction(ACTION_PLAYLIST_LOADED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);

		    setLoadedPlaylist(playlist);

		    intent.putExtra(EXTRA_FILENAME, filename);
		    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

		    broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * The status extra is NOT_FOUND, STALE or ERROR_LOADING, whichever loadPlaylist left.
	 */
	private void sendPlaylistNotLoadedBroadcast(String filename)
	{
        Intent intent = new Intent();

	    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);

	    intent.putExtra(EXTRA_STATUS, status.name());
	    intent.putExtra(EXTRA_FILENAME, filename);

	    broadcaster.sendBroadcast(intent);
	}

	/**
	 * Replaces the static playlist with the expanded one before broadcasting, so a later save or
	 * expand works on it.
	 */
	private void sendPlaylistExpandedBroadcast(Playlist basePlaylist, Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
	        Intent intent = new Intent();

		    intent.setAction(ACTION_PLAYLIST_EXPANDED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);

		    setLoadedPlaylist(expandedPlaylist);

		    intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

		    broadcaster.sendBroadcast(intent);
		}
	}
}
