/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving it to a file. Each step
 * sets a PlaylistStatus that is kept in a field and also committed to a private SharedPreferences
 * file, so the static helpers can report progress from any ContextWrapper without holding the
 * service. Results go out as local broadcasts carrying the filename, playlist id or status name. A
 * loaded or expanded playlist is kept in a static field, which later expand and save requests
 * read. A cancel request is caught in onStartCommand on the main thread, which flags the active
 * loader or builder and stops the service.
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

//---------------------------------------------------------------------------------------------------------------------------------------------------------------
public class Audio580868_PlaylistManager extends IntentService
//---------------------------------------------------------------------------------------------------------------------------------------------------------------
{
	/**
	 * Static fields initialise in textual order, so PREFIX must stay above every action name and
	 * SP_FILE, which are built from it.
	 */
	private static final String PREFIX = getPrefix();
	// Extras use a prefix without the "Audio580868" part
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app1020228.PlaylistManager.";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	// Expansion parameters
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Drops the trailing dot of PREFIX, so "...Audio580868.PlaylistManager." becomes
	 * "...Audio580868.PlaylistManager" as the preferences file name.
	 */
	private static final String SP_FILE = PREFIX.substring(0, PREFIX.length() - 1);
	private static final String STATUS_KEY = "STATUS";

	/**
	 * Static, so it outlives each service instance; load and expand replace it, and expand and
	 * save read it as their input.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Written on the worker thread but read and cancelled from the main thread in onStartCommand
	 * and onDestroy, hence volatile. savePlaylist also replaces it with a writing loader, so the
	 * cancel paths then act on the write.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set only in onStartCommand and never reset, so once set it affects every later check in this
	 * instance.
	 */
	private volatile boolean cancelled = false;

	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
	 * so it must be set before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	//------------------------------------------------------------------------------------------------------------
	public Audio580868_PlaylistManager()
	//------------------------------------------------------------------------------------------------------------
	{
		// IntentService uses this string to name its worker thread.
		super("Audio580868_PlaylistManager");
	}
	
	//------------------------------------------------------------------------------------------------------------
	static Intent createLoadIntent(Context context, String filename)
	//------------------------------------------------------------------------------------------------------------
	{
		Intent i = new Intent(ACTION_LOAD, null, context, Audio580868_PlaylistManager.class);
        i.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns the age check off in loadPlaylist; an intent without this extra
        // gets DAY_IN_MILLIS instead in onHandleIntent.
        i.putExtra(EXTRA_MAX_AGE, 0L);
        return i;
	}
	
	//------------------------------------------------------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long ageLimit)
	//------------------------------------------------------------------------------------------------------------------------
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		
		if (loader != null)
		{
			try
			{
				// Sampled before the read, so the age is measured against the moment the request
				// started rather than when reading finished.
				long time = System.currentTimeMillis();
				loader.read(this, filename);
				
				// If the loader was cancelled, no status is set here and the status stays
				// LOADING, as set by the caller, until it reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = time - loader.timestamp;
					// Example: with a limit of 86,400,000 ms and a timestamp one hour old, age is
					// 3,600,000, so the playlist is FRESH; a timestamp in the future gives a
					// negative age and yields STALE.
					if ((ageLimit <= 0) || ((age >= 0) && (age <= ageLimit)))
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist here, before onHandleIntent stores
						// it as current and broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
					else setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			}
			catch (FileNotFoundException fnf)
			{
				// Caught ahead of IOException because FileNotFoundException is its subclass, which
				// lets a missing file be told apart as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	//----------------------------------------------------------------------------------------
	static PlaylistStatus readStatus(ContextWrapper wrapper)
	//----------------------------------------------------------------------------------------
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Reads the same file that storeStatus commits to, so any component sees the last status
		// the service stored.
		SharedPreferences sp = wrapper.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
		if (sp != null)
		{
			if (sp.contains(STATUS_KEY))
			{
				String s = sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
				// Enum valueOf throws IllegalArgumentException if the stored string is not a
				// PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(s);
			}
		}
		
		return status;
	}
	
	//----------------------------------------------------------------------------
	public static String getPrefix()
	//----------------------------------------------------------------------------
	{
		return "com.mivorio.dev842139.app1020228.Audio580868.PlaylistManager.";
	}
	
	//----------------------------------------------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist playlist)
	//----------------------------------------------------------------------------------------------------------
	{
		currentPlaylist = playlist;
	}
	
	//------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename)
	//------------------------------------------------------------------------------
	{
		if ((playlist != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing the shared loader field means a cancel arriving now targets this write;
			// onDestroy skips it while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
				return;

			try
			{
				loader.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;				
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// At this point either the preconditions were not met, or we threw
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	//------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status)
	//------------------------------------------------------------------------------
	{
		this.status = status;
		// commit writes synchronously, so readStatus in another component already sees the new
		// value when this returns.
		storeStatus(STATUS_KEY, status);
	}
	
	//------------------------------------------------------------------------------
	private void broadcastSaved(String filename)
	//------------------------------------------------------------------------------
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
	}
	
	//--------------------------------------------------------------------------------------------
	private void storeStatus(String key, PlaylistStatus status)
	//--------------------------------------------------------------------------------------------
	{
		SharedPreferences sp = getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();
			
			if (editor != null)
			{
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	//------------------------------------------------------------------------------
	private void broadcastError(String filename, String playlistId)
	//------------------------------------------------------------------------------
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Uses the field rather than a parameter, so callers must call setStatus first for the
		// broadcast to carry the right reason.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(intent);
	}
	
	//--------------------------------------------------
	static Playlist getCurrentPlaylist()
	//--------------------------------------------------
	{
		return currentPlaylist;
	}

	//--------------------------------------------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper cw)
	//--------------------------------------------------------------------------------------------------------------
	{
		// Goes by the persisted value, so it works without a live service reference.
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	//--------------------------------------------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper cw)
	//--------------------------------------------------------------------------------------------------------------
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	//--------------------------------------------------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper cw)
	//--------------------------------------------------------------------------------------------------------------
	{
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	//----------------------------------------------------------------------------
	@Override
	public void onCreate()
	//----------------------------------------------------------------------------
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	//----------------------------------------------------------------------------
	@Override
	public void onDestroy()
	//----------------------------------------------------------------------------
	{
		// A save in progress is left to finish; any other loader still pending or running is
		// marked CANCELLED so its read stops.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}

	//------------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent)
	//------------------------------------------------------------------------------
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set before validating the filename so isLoadingOrExpanding reports true for the
				// whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long ageLimit = intent.getLongExtra(EXTRA_MAX_AGE,
						DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, ageLimit);

					// Cancellation is checked first, so a playlist read before the cancel arrived
					// is discarded and reported as CANCELLED_LOADING.
					if (cancelled || ((loader != null) && loader.isCancelled())
							|| ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before sending, so receivers calling
							// getCurrentPlaylist get the one named by the broadcast id.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					}
					else
					{
						// No playlist was loaded
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, as
						// set in loadPlaylist.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// A null or empty filename skips reading entirely.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist current = Audio580868_PlaylistManager.
						getCurrentPlaylist();

				Playlist playlist = null;
				if (current != null)
				{
					String playlistId = current.id;

					// A missing extra yields 0, and the resource ids are passed straight to
					// getStringArray with no check.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set the later
					// save runs and ends as ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false);

					// Checks the flag before the arrays are read, so a cancel that arrived while
					// waiting in the queue stops the expansion early.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					}
					else if (current != null)
					{
						Resources r = getResources();
						if (r != null)
						{
							// The builder reuses the current id and name, so the expanded playlist
							// replaces the current one under the same id.
							expander = new Playlist.Builder(this, current.id, current.name);
							if (expander != null)
							{
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r
										.getStringArray(descriptionsResId);
								String[] trackTypes = r
										.getStringArray(trackTypesResId);
								// Carries the current playlist's metadata over, so only the track
								// list grows.
								expander.info = current.info;
								expander.options = current.options;
								expander.attributes = current.attributes;
								expander.activityClassName = current.activityClassName;
								expander.extras = current.extras;
								// The four arrays are used together as per-track files, titles,
								// descriptions and types.
								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// A null expander here means no resources were available, so playlist stays
					// null and the branch reports ERROR_EXPANDING.
					if ((expander == null) || !expander.isCancelled())
					{
						if (playlist != null)
						{
							// EXPANDED is stored before AudioService and receivers are told; a
							// following save then moves the status on through SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);

							if (playlist != null)
							{
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										playlist.id);
								// Unlike the loaded broadcast, this one carries only the playlist
								// id, not a filename.
								broadcastManager.sendBroadcast(broadcast);
							}

							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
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
				setStatus(PlaylistStatus.SAVING);
				// With no current playlist, savePlaylist records ERROR_SAVING and sends an error
				// broadcast.
				savePlaylist(getCurrentPlaylist(), intent
						.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	//------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	//------------------------------------------------------------------------------
	{
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the running request.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			// Establish a cancellation condition for use when the background
			// thread isn't busy with something uninterruptible
			cancelled = true;
			
			// Interrupt the background thread if it is doing something interruptible
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			
			// Stop the service
			stopSelf();
		}
		
		// The cancel intent is still handed to IntentService and queued; onHandleIntent does
		// nothing with it.
		return (super.onStartCommand(intent, flags, startId));
	}
}
