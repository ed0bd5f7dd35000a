/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. Callers build intents (createLoadIntent
 * for loads) and send them with startService; onHandleIntent dispatches by action to the handle
 * methods. Those methods move a PlaylistStatus through states such as LOADING, FRESH, EXPANDING
 * and SAVED. Each change goes into the volatile field and is committed to shared preferences, so
 * the static isLoading, isExpanding, isSaving and readStatus queries can read it without a service
 * instance. The loaded or expanded playlist is kept in the static currentPlaylist, and cancel
 * requests reach the volatile loader, expander and cancelled fields through onStartCommand.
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

public class Audio580844_PlaylistManager extends IntentService
{
	/**
	 * Shared prefix for the action and broadcast names; getActionPrefix returns it to other
	 * classes. The extra keys use their own prefix.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app1020228.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String PREFS_CATEGORY = "com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent has no
	 * EXTRA_MAX_AGE_MILLISECS. The int product fits in int before it is widened to long.
	 */
	private static final long MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static, so it outlives each service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist callers. The loaded and expanded broadcast methods replace it just before
	 * sending.
	 */
	private static Playlist currentPlaylist;

	/**
	 * In-memory copy of the last value passed to setStatus. onDestroy reads it, and the broadcast
	 * methods put its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Assigned in onCreate; every broadcast method depends on it.
	 */
	private LocalBroadcastManager broadcastManager;
	/*
	* Volatile, so any action started by a call to onHandleIntent can be cancelled by a cancel request in another
	* thread while the action is running.
    */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Builder expander;
	/**
	 * Set by a cancel intent in onStartCommand. handleLoadPlaylist and handleExpandPlaylist check
	 * it on the worker thread.
	 */
	private volatile boolean cancelled;

	public Audio580844_PlaylistManager()
	{
		super("Audio580844_PlaylistManager");
	}

	/**
	 * Helper method to return a configured Intent that can be sent with startService() to
	 * cause the Playlist to be loaded.
	 * 
	 * @param context The context from which the intent is being sent. For creating the component name.
	 * @param filename The name of the file containing the Playlist specification.
	 * @return A configured Intent that can be sent with startService().
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component sends the intent straight to this service; the data URI is null.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio580844_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);	// 0 disables the age check

		return intent;
	}
	static boolean isLoading(ContextWrapper context)
	{
		// Also true while EXPANDING. It reads the persisted status rather than the instance field,
		// so it works from any component.
		PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		return  status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		// EXPANDING counts here too, because an expansion ends in savePlaylist when
		// EXTRA_SAVE_AFTER_EXPANDING is set.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_CATEGORY, Context.MODE_PRIVATE);
		
		// With no stored key the result stays UNKNOWN. The stored string is the enum name written
		// by persistStatus, and valueOf throws IllegalArgumentException for a name that matches no
		// constant.
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	private void handleLoadPlaylist(String filename, long maxAge)
	{
		// Cancellation is checked only after loadPlaylist returns. If any of the three flags is
		// set, the result is CANCELLED_LOADING plus an error broadcast, even when a playlist was
		// read.
		Playlist playlist = loadPlaylist(filename, maxAge);
		
		if (!cancelled 
			&& (loader == null || loader.isCancelled() == false)
			&& (expander == null || expander.isCancelled() == false))
		{
			if (playlist != null)
			{
				broadcastPlaylistLoaded(playlist, filename);
			}
			else
			{
				// The status loadPlaylist left, such as NOT_FOUND, STALE or ERROR_LOADING, goes
				// out as EXTRA_STATUS.
				broadcastPlaylistNotLoaded(filename);
			}
		}
		else
		{
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
		}
	}
	
	private void handleExpandPlaylist(Intent intent)
	{
		// Expansion needs a playlist in currentPlaylist; without one the status goes straight to
		// ERROR_EXPANDING. A new builder takes the base playlist's id, name and metadata, then
		// adds tracks from four string-array resources whose IDs arrive as intent extras.
		setStatus(PlaylistStatus.EXPANDING);
		Playlist basePlaylist = currentPlaylist;
		Playlist newPlaylist = null;
		String playlistID = null;
		
		if (basePlaylist != null)
		{
			playlistID = basePlaylist.id;
			
            // An absent extra yields 0, for which getStringArray throws
            // Resources.NotFoundException.
            int          filesArrayID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int          titlesArrayID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int          descsArrayID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int          typesArrayID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String       filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off the save. A null filename keeps the flag as sent, and
            // savePlaylist then ends in ERROR_SAVING.
            boolean      saveAfterExpanding = "".equals(filename)? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Resources    r = cancelled? null : basePlaylist != null? getResources() : null;
			
			// A cancel that arrives before building starts ends here with CANCELLED_EXPANDING, and
			// no builder is created.
			if (cancelled)
			{
		        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			}
			else if (basePlaylist != null && r != null)
	        {
	    		expander = new Playlist.Builder(this, basePlaylist.id, basePlaylist.name);
	    		
	            if (expander != null)
	            {
		            String[]     files = r.getStringArray(filesArrayID);
		            String[]     titles = r.getStringArray(titlesArrayID);
		            String[]     descs = r.getStringArray(descsArrayID);
		            String[]     types = r.getStringArray(typesArrayID);

		            expander.description = basePlaylist.description;
		            expander.author = basePlaylist.author;
		            expander.imageUrl = basePlaylist.imageUrl;
		            expander.copyright = basePlaylist.copyright;
		            expander.activityClassName = basePlaylist.activityClassName;
		            newPlaylist = expander.addTracks(
		                                files,
		                                titles,
		                                descs,
		                                types
		                                ).build();
	            }
	        }
			
            // Checked before newPlaylist, so a builder cancelled by onStartCommand or onDestroy
            // reports CANCELLED_EXPANDING even if build returned a playlist.
            if (expander != null && expander.isCancelled())
	        {
		        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistID);
	        }
			else if (newPlaylist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				
				// currentPlaylist is switched to the new one inside broadcastPlaylistExpanded,
				// on the next line.
				AudioService.onPlaylistExpanded(newPlaylist);
				
				broadcastPlaylistExpanded(newPlaylist);
				
				// The save runs after the expanded broadcast, so receivers get PLAYLIST_EXPANDED
				// first and then PLAYLIST_SAVED or an error.
				if (saveAfterExpanding)
				{
					savePlaylist(newPlaylist, filename);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
			}
		}
        else
        {
        	setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, playlistID);
        }
	}
	
	private void handleSavePlaylist(String filename)
	{
		// Saves whatever the static currentPlaylist holds. A null playlist, or a null or empty
		// filename, ends in ERROR_SAVING.
		setStatus(PlaylistStatus.SAVING);
		savePlaylist(currentPlaylist, filename);
	}
	
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
        PlaylistStatus newStatus = null;

		// Stored in the field before reading, so onStartCommand and onDestroy can mark it
		// cancelled mid-read.
		loader = new Playlist.PlaylistLoader();
		
        if (loader != null)   // Always non-null for a newly constructed loader
        {
        	try
        	{
        		// The clock is read before the file, so the age measures the stored timestamp
        		// against the moment loading began.
        		long now = System.currentTimeMillis();
        		loader.read(this, filename);
        		
        		// A cancel leaves the status LOADING here; handleLoadPlaylist then broadcasts
        		// CANCELLED_LOADING.
        		if (loader.isCancelled() || loader.hasFailed())
        		{
                    if (loader.hasFailed())
                    {
                        newStatus = PlaylistStatus.ERROR_LOADING;
                    }
        		}
        		else
        		{
           			long age = now - loader.timestamp;

                    // A maxAge of 0 or less skips the check. Example: with maxAge 86,400,000, a
                    // timestamp two hours old gives an age of 7,200,000 and the playlist is FRESH.
                    // At 25 hours old the age is 90,000,000, which is STALE. A timestamp later
                    // than now gives a negative age, which is also STALE.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
        			{
            			playlist = loader.toPlaylist(this);
            			setStatus(PlaylistStatus.FRESH);
 				    	// AudioService hears of the playlist before handleLoadPlaylist broadcasts
 				    	// and before currentPlaylist is replaced.
 				    	AudioService.onPlaylistLoaded(playlist);
        			}
        			else
        			{
       					newStatus = PlaylistStatus.STALE;
        			}
        		}
        	}
        	catch (FileNotFoundException e)
        	{
        		// FileNotFoundException extends IOException, so it must be caught first to give
        		// NOT_FOUND rather than ERROR_LOADING.
        		newStatus = PlaylistStatus.NOT_FOUND;
        	}
        	catch (IOException e)
        	{
        		e.printStackTrace();
        		newStatus = PlaylistStatus.ERROR_LOADING;
        	}
            // Only failures and staleness set newStatus; success has already set FRESH.
            if (newStatus != null)
            {
                setStatus(newStatus);
            }
        }
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		// A null playlist, or a null or empty filename, skips writing and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so a cancel intent would mark the writer cancelled.
			// onDestroy leaves it alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

	        if (loader != null)
			{
	        	try 
	        	{
	        		// SAVED and the saved broadcast follow only a write that returns without
	        		// IOException; an exception leaves saved false.
	        		loader.write(this, filename);
	        		setStatus(PlaylistStatus.SAVED);
	        		saved = true;
	        		broadcastPlaylistSaved(filename);
				}
	        	catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
	        else
	        {
	        	return;
	        }
		}
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Record the new status both locally and in shared preferences.
	 * 
	 * @param newStatus The new status.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// commit writes synchronously, so once setStatus returns, readStatus in another component
		// sees the new value.
		persistStatus(PREFS_STATUS, newStatus);
	}
	
	private void persistStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(PREFS_CATEGORY, MODE_PRIVATE);
		
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			
			if (editor != null)
			{
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() 
	{
		/*
		 * Cancel a load still in progress (unless a save is underway) and any expansion still in progress.
		 */
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isPending() || loader.isRunning()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null)
		{
			// IntentService calls this on one worker thread, one queued intent at a time, so load,
			// expand and save never run at once within an instance.
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action))
			{
				// LOADING is set before the filename is checked, so a null or empty name moves
				// from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String    filename = intent.getStringExtra(EXTRA_FILENAME);
                long      maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_MILLISECS); // defaults to one day
						
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					handleLoadPlaylist(filename, maxAge);
				}
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				handleExpandPlaylist(intent);
			}
			else if (ACTION_SAVE.equals(action)) 
			{
				String    filename = intent.getStringExtra(EXTRA_FILENAME);
				
				handleSavePlaylist(filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		/*
		* Cancellation is requested by starting the service with an intent that has ACTION_CANCEL set. 
		* Any load or expansion in progress is flagged as cancelled and the service is stopped.
		*/
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// onStartCommand runs on the main thread, so it can flag a cancel while onHandleIntent
			// is busy on the worker. The cancel intent is still passed to super and queued, and it
			// reaches the empty ACTION_CANCEL branch.
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			this.stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename)
	{
		if (loadedPlaylist != null)
		{
		    Intent intent = new Intent();
		    intent.setAction(BROADCAST_PLAYLIST_LOADED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    // Set before sendBroadcast, so receivers calling getCurrentPlaylist see the new
		    // playlist.
		    currentPlaylist = loadedPlaylist;
		    intent.putExtra(EXTRA_FILENAME, filename);
		    intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		    
		    // LocalBroadcastManager delivers only to receivers registered in this process.
		    broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
		    Intent intent = new Intent();
		    intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		    intent.addCategory(Intent.CATEGORY_DEFAULT);
		    currentPlaylist = expandedPlaylist;
		    intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		    
		    broadcastManager.sendBroadcast(intent);
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// EXTRA_STATUS carries the enum name, which PlaylistStatus.valueOf turns back into a
		// constant.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		// Only non-null values are added, so receivers must treat both extras as optional. Load
		// and save errors pass a filename, and expansion errors pass a playlist id.
		if (filename != null)
		{
		    intent.putExtra(EXTRA_FILENAME, filename);
		}
	    if (playlistID != null)
	    {
	        intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
	    }
		
		broadcastManager.sendBroadcast(intent);
	}

}
