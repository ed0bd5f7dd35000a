/*
 * Shows one playlist of audio tracks and controls their playback through a bound AudioService,
 * with a separate AudioCacheService reference for downloaded copies. The playlist is built
 * straight from resource arrays, or, when those arrays mark it as expandable, it comes from a
 * playlist manager service that loads, expands and saves a JSON file and reports back by local
 * broadcast. onStart binds the audio service and registers three broadcast receivers, and onStop
 * undoes both, so service and manager broadcasts reach the UI only between those calls. The
 * per-track context menu leads to playback, cache actions, sharing, a track-info dialog and a
 * two-step permission flow for setting a track as ringtone, notification or alarm sound. Shuffle
 * and repeat modes are kept in step across the local playlist, the service's playlist and shared
 * preferences.
 */
package com.mivorio.dev842139.app1020228;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's row-click and row-menu listeners itself, so updatePlaylistView passes
 * this activity to PlaylistAdapter as context, click listener and menu listener at once.
 */
public class Audio580854
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener
{
    /**
     * One constant serves the permission check, the rationale check and both request calls, so all
     * of them name the same permission.
     */
    private static final String EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable is its only reader.
     */
    private static MivorioActivity.MaterialChecker themeHelper = new MivorioActivity.MaterialChecker();

    /**
     * Last background colour from onToolbarSwatchReady other than -1; it is painted onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Copy of the text last written to the title view. updatePlaybackUi compares it with the
     * no-track string to decide whether to overwrite it, and it is saved and restored across
     * recreation.
     */
    private String statusText;
    /**
     * Taken from the binder in serviceConnection and cleared in onDestroy. Binding completes
     * asynchronously, so nearly every method checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set and cleared by cacheConnection together with cacheService.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation pass; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated content of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view, saved across recreation and
     * reapplied after the text is laid out.
     */
    int infoScrollY;

    /**
     * Texts shown in the track-info dialog. For each of artist, album, year, stream details and
     * description, onPrepareDialog hides heading, rule and text together when the string is null
     * or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved in the instance state, so after recreation
     * onCreate treats a fetch as still in progress.
     */
    AudioItem pendingItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo drops it once the result arrives.
     */
    TrackInfoTask pendingTask;
    /**
     * URI that isNewBadHtml compares against. Being volatile, a write from any thread is seen by
     * the next read on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays mark the playlist as expandable. It selects manager-driven
     * loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both playlist and service are ready; onCreate sets it false,
     * and both consumers clear it after use.
     */
    private boolean resumeAutoPlay;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action from the options menu, or null when the menu has not been built or has no
     * refresh item.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was asked for before refreshItem existed, so onCreateOptionsMenu can
     * start it once the item is found.
     */
    private boolean startProgress;
    /**
     * Decides whether the options menu keeps its refresh action; set when the playlist is
     * expandable.
     */
    private boolean needRefresh;
    /**
     * True while the info dialog is meant to be visible; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheConnection pendingCache;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means the label resource has not been resolved yet; onCreate fills it from AppConfig.
     */
    int appNameResId = -1;
    /**
     * Together with pendingTrackIndex, carries a sound request (1 ringtone, 2 notification, 3
     * alarm) across the permission dialogs and the settings screen. -1 in both means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created on first use and reused, so a new message replaces the text of the toast already
     * shown.
     */
    private Toast toast = null;
    /**
     * Both icon colours are overwritten by applyToolbarColors from the toolbar theme or swatch;
     * these are only the starting values.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBinding blocks a second bindService while one is in flight. onStart binds only when
     * both flags are false, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink timer applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread, the main
     * thread, whatever thread posts them.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means none. It is consumed by
     * whichever of onServiceConnected or updatePlaylistView sees playlist and service together
     * first.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect it adopts the service's playlist when it matches the local one, or gives the
     * local one to the service when the service has none, then runs any queued auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder exposes the service through a reference. If that reference is already
            // empty, audioService stays null and the playlist sync below is skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed before the playlist sync, so it first reflects the service as
            // bound.
            updatePlaybackUi();

            // A paused track from this playlist is shown by blinking the elapsed-time label.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if(servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When both describe the same playlist, the service's instance replaces the
                    // local one so both share one current index and playback state, and the
                    // adapter is pointed at it too.
                    if(playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;

                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // An absent or empty service playlist is replaced by the local one. A
                    // non-empty, different playlist in the service is left playing.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);
                }

                // An explicit track from the launch intent takes priority over resuming at track
                // 0. Both requests are cleared here, so each fires at most once.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    resumeAutoPlay = false;
                }
                else if(resumeAutoPlay)
                {
                    playTrack(0);
                    resumeAutoPlay = false;
                }
            }

            // Icons reflect the saved modes first, falling back to the playlist's or the
            // service's.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps its last reference until it is
            // reassigned or onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // Same binder pattern as the audio connection: the service comes out of the binder's
            // reference.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            // mergeAndDelete runs after selectFile, once the service has a selected file.
            cacheService.mergeAndDelete("Audio580854_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            // pendingCache is dropped together with the binding.
            pendingCache = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time label. With blinkVisible false the tick hides the label
     * and sets the flag true, so the next tick shows it again; stopBlinking makes the label
     * visible when it stops the timer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if(currentTimeView != null)
            {
                if(blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. Each run writes the position to the bar and
     * label and posts itself again only if playback continues, so the loop ends by itself after a
     * pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService == null)
            {
                return;
            }

            if(seekBar == null)
            {
                return;
            }

            // -1 from getCurrentPosition means no position is known, and the label then reads
            // 0:00.
            int lastPos = audioService.getCurrentPosition();
            if(lastPos != -1)
            {
                seekBar.setProgress(lastPos);
                setCurrentTime(TimeFormatter.format(lastPos));
            }
            else
            {
                seekBar.setProgress(lastPos);
                setCurrentTime("0:00");
            }

            if(audioService.isPlaying())
            {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds "title (artist, album, year)" from whichever of the three are non-empty, appends the
     * URI for URL items, falls back to the bare URI when there is no title, and wraps the result
     * in the listening_to string. Example: title "Song", no artist, album "LP", year "1999" gives
     * "Song (LP, 1999)", and with only a year it gives "Song (1999)".
     */
    private String getShareText(AudioItem item)
    {
        String text = "";
        if(item != null)
        {
            String title = item.title;
            if(title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With no artist, album or year the title stays bare and no parentheses are added.
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if(hasArtist)
                    {
                        String withArtist = details + artist;
                        // The album follows the artist after a comma only when both are present.
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if(hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    else if(!hasAlbum)
                    {
                        if(hasYear)
                        {
                            details = details + year;
                        }
                    }
                    else
                    {
                        details = details + album;
                        if(hasYear)
                        {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For URL items the URI follows the title after a space; other items share the
                // title alone.
                text = item.isUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                // Without a title the URI alone is used. A null item, or one with neither title
                // nor URI, leaves the text empty before wrapping.
                String uri = item.uri;
                if(uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the request so later callbacks can finish it, then asks for storage permission (with
     * a rationale dialog when the platform says one is due) or, if already granted, sets the sound
     * at once and clears the pending pair. The type is also the permission request code, which
     * onRequestPermissionsResult maps back to the sound type.
     */
    private void setRingtoneWithPermission(int type, int position)
    {
        pendingRequestCode = type;
        pendingTrackIndex = position;

        if(ContextCompat.checkSelfPermission(this, EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, EXTERNAL_STORAGE))
            {
                // OK here requests the permission using pendingRequestCode. Cancel or dismissal
                // clears the pending pair, so a later result cannot act on the abandoned request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch(which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio580854.this,
                                                new String[]{EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No rationale is due, so the request goes out directly; the pending pair stays set
            // until onRequestPermissionsResult clears it.
            ActivityCompat.requestPermissions(this, new String[]{EXTERNAL_STORAGE}, type);
            return;
        }

        // Types outside 1 to 3 set nothing, but the pending pair is still cleared below.
        switch(type)
        {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing maxAge as the age limit
     * in milliseconds. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which
     * triggers an expansion from resources.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.action.LOAD", null,
                this, Audio580854_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME", "Audio580854_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With real data the title gains the result's title
     * after a blank line, and the stream section lists online status, current and unique
     * listeners, peak, maximum and bitrate one per line. Without data only the item title shows.
     * Artist, album and year are blanked, so the dialog hides them.
     */
    private void setShoutcastTrackInfo(AudioItem item, DownloadResult result)
    {
        String shoutcast;
        // DownloadResult.none() marks the absence of data and is compared by reference.
        if(result != null && result != DownloadResult.none())
        {
            String linesep = System.getProperty("line.separator");
            trackInfoTitle = result.getTitle().length() > 0 ? item.title + linesep + linesep + result.getTitle() : item.title;
            // A non-zero status selects the online string and zero the offline one.
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(linesep)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners, result.uniqueListeners)).append(linesep)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners)).append(linesep)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners)).append(linesep)
                    .append(getString(R.string.metadata_bitrate,
                            result.bitrate)).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Posts its work to the handler, so the dialogs are touched on the main thread whatever thread
     * the fetch callback calls from. The runnable swaps the progress dialog (3) for the info
     * dialog (2) after loading the fields and resetting the scroll offset.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // The fetch is finished, so its bookkeeping is dropped before the dialog shows. That also
        // stops onSaveInstanceState from saving the item, which after recreation would make the
        // fetch look still in progress.
        pendingTask = null;
        pendingItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // removeDialog drops the managed progress dialog entirely, so the activity
                    // does not bring it back on recreation.
                    removeDialog(3);
                    setShoutcastTrackInfo(item, result);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    void clearPendingTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Only resets the scroll offset, so the next info dialog opens at the top.
     */
    void applyTrackInfoFields()
    {
        infoScrollY = 0;
    }

    /**
     * Reapplies the stored offset to the info dialog's scroll view. It does nothing until the
     * dialog has been inflated.
     */
    void updateDisplayedInfo()
    {
        if(infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                scrollView.scrollTo(0, infoScrollY);
            }
        }
    }

    /**
     * SEQUENTIAL resets the drawable and tints it with the inactive colour, SHUFFLE tints the
     * current drawable with the active colour, and any other mode gets the reset drawable with the
     * inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode newMode)
    {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
        {
            int color;
            switch(newMode)
            {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling on
     * SHUFFLE. It then updates the icon, saves the mode under PLAYLIST_MODE and shows the message
     * when one is given; a null or empty message shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String statusMessage)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = newMode;
            if(newMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if(audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = newMode;
            // The service's copy is reshuffled only when there is no local playlist or it does not
            // hold the same tracks as the local one, which was just shuffled above.
            if(newMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(newMode);

        SharedPreferences preferences = getPrefs();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the saved mode is already there the next time
                // getShuffleMode reads preferences.
                editor.commit();
            }
        }

        if(statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted
     * active, ALL_TRACKS the plain icon tinted active. Any other value gets the plain icon with
     * the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode newMode)
    {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatView != null)
        {
            int color;
            switch(newMode)
            {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service, then to the local playlist, refreshes the icon, saves it
     * under REPEAT_MODE and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String statusMessage)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(newMode);
        }
        if(playlist != null)
        {
            playlist.repeatMode = newMode;
        }

        updateRepeatIcon(newMode);

        SharedPreferences preferences = getPrefs();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if(statusMessage != null && statusMessage.length() > 0)
        {
            showToast(statusMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     * cancelListener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible: pause when allowPlaying is true and the service
     * holds this playlist, play otherwise. Each button is looked up on first use and then cached.
     */
    private void updatePlayPauseButtons(boolean allowPlaying)
    {
        boolean playing = allowPlaying && isPlayingCurrentPlaylist();

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            if(playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            if(playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False unless the cache service is present, the name is non-empty and a file with that name
     * exists in the cache directory.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. onPrepareDialog uses it to choose
     * between a remote query for a live stream and showing the dialog without stream data.
     */
    private boolean isNewBadHtml(String newUri)
    {
        return newUri != null && !newUri.equals(lastBadHtml);
    }

    /**
     * Used while the app may not write system settings. After the user confirms, it opens the
     * system page for this package with request code 50, and onActivityResult picks the stored
     * request back up if writing is now allowed. Declining or dismissing clears the pending pair.
     */
    private void requestWriteSettings(int type, int position)
    {
        pendingRequestCode = type;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app1020228"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Gives newPlaylist to the service. When the service's playlist is the same one, the service's
     * current track and playback state are carried over first. When its content differs and it is
     * a different playlist, the method returns and the service keeps what it has.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                Playlist.validate();
                // The content check is made against the playlist field, which the receiver callers
                // have already set to newPlaylist. Equal content skips the index transfer but
                // still copies the playback state.
                if(!servicePlaylist.contentEquals(playlist))
                {
                    if(!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }
                    // The service's own index is kept unless it is -1 or does not point at the
                    // item actually playing. In that case the playing item is looked up in
                    // newPlaylist, first as an item and then by URI. Example: service index -1
                    // with its current item at position 2 of newPlaylist gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if(index == -1)
                            {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index not valid for newPlaylist, including -1, leaves its current index
                    // as it was.
                    if(newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist yet; the new one is installed with no
            // state carried over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch colour. The active colour then comes from the toolbar theme's control
     * colour, or stays as it was if the theme attribute resolves to 0. The inactive colour is the
     * theme's disabled variant of the active one, or equal to it without a toolbar theme. Controls
     * get the active colour, and the shuffle and repeat indicators start inactive until
     * updateModeIcons tints them by mode.
     */
    private void applyToolbarColors(int toolbarUiColor)
    {
        if(toolbarUiColor == -1)
        {
            int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if(toolbarId != 0)
            {
                toolbarUiColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarId));
                activeIconColor = toolbarUiColor;
            }
        }
        else
        {
            activeIconColor = toolbarUiColor;
        }

        inactiveIconColor = activeIconColor;

        int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if(toolbarId != 0)
        {
            inactiveIconColor = ThemeUtils.getDisabledColor(ThemeUtils.createThemedContext(this, toolbarId), activeIconColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null)
        {
            playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null)
        {
            pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null)
        {
            trackTitle.setTextColor(activeIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null)
        {
            currentTime.setTextColor(activeIconColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if(prevView != null)
        {
            prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if(nextView != null)
        {
            nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if(indicatorShuffle != null)
        {
            indicatorShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null)
        {
            indicatorRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if(timeTotal != null)
        {
            timeTotal.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid position, a track that is not
     * a live stream, and telephony when a ringtone is requested. The first failure shows a long
     * toast. On success SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and its result comes back as a broadcast.
     */
    private void setAsSound(int position, int type)
    {
        if(isExternalStorageMounted())
        {
            if(playlist != null)
            {
                AudioItem item;
                if(playlist.isValidIndex(position))
                {
                    item = playlist.getItem(position);
                }
                else
                {
                    item = null;
                }
                if(item != null)
                {
                    if(item.trackType.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev842139.app1020228.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev842139.app1020228.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev842139.app1020228.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * The view is looked up on first use and cached; nothing is written if the layout lacks it.
     */
    private void setTotalTime(String text)
    {
        if(totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if(totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects index in the local playlist, then, if the adapter has an item there and the service
     * is known, gives the playlist to the service and sends it a play intent for that index. If
     * the binding has dropped, the same intent is used to bind again and the UI refresh waits for
     * onServiceConnected.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if((adapter != null ? adapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumeRequested(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi treat the status as unset and
            // write the new now-playing text.
            titleView = null;
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTime(String text)
    {
        if(currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if(currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int nameId;
        if(type != RingtoneManager.TYPE_ALARM)
        {
            switch(type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * The text is stored even when the view cannot be found, so it survives into the saved state.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if(titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if(titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Publishes a playlist template carrying id, origin, current modes and activity class through
     * the manager's shared slot, then asks the manager to expand it from the four resource arrays
     * and save the result. The refresh spinner runs until PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio580854_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio580854/playlist_0";
        builder.origin = Playlist.Origin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The template is placed before the service is started, so it is already there when the
        // intent is delivered.
        Audio580854_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio580854_track_files);
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio580854_track_titles);
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio580854_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio580854_track_types);
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME", "Audio580854_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and rebinds it on later ones, restores the saved
     * scroll position, then runs any pending auto-play. The requested track, or track 0 for a
     * resume, starts only when the service is stopped, or paused on another playlist.
     */
    private void updatePlaylistView()
    {
        if(recyclerView == null)
        {
            return;
        }
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio580854));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: stopped, or paused and on a different playlist.
                // Example: a service paused on this same playlist is left alone.
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                // The explicit request is consumed even when playback was not started, so it
                // cannot fire later.
                autoPlayTrack = -1;
            }
            else
            {
                if(!resumeAutoPlay)
                {
                    return;
                }
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                {
                    playTrack(0);
                }
            }
            resumeAutoPlay = false;
        }
    }

    /**
     * Private file holding the shuffle and repeat modes; the list position goes to the activity's
     * own getPreferences file instead.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev842139.app1020228.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Tries the saved mode, then the playlist's, then the service's, then OFF. getSavedRepeatMode
     * already defaults to OFF and returns null only without a preferences object, so the later
     * fallbacks apply only in that case.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = getSavedRepeatMode();
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode: saved mode, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = getSavedShuffleMode();
        if(mode == null)
        {
            if(playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a constant name;
     * setRepeatMode writes the value from name().
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The stored value comes from setShuffleMode writing name(), and valueOf reverses it.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences preferences = getPrefs();
        return preferences != null
                ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null)
        {
            int position = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * -1 from findFirstCompletelyVisibleItemPosition, meaning no row is fully visible, is stored
     * as 0. The playlist's playback state and current index are saved alongside under playerState
     * and currentTrack.
     */
    private void saveListPosition()
    {
        if(layoutManager != null)
        {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisible == -1)
            {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisible);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The seek bar is looked up again if onStop released it.
     */
    private void resetProgress()
    {
        if(seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if(seekBar != null)
        {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Gate for most UI updates: true only when the service reference exists, a local playlist
     * exists and isSameAs says the service holds that playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; on older releases the check is treated as
        // passed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking()
    {
        if(blinkTimer != null)
        {
            blinkTimer.start();
        }
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows a ProgressBar in the refresh action when the item exists; otherwise it sets
     * startProgress so onCreateOptionsMenu can start the spinner later.
     */
    private void startRefreshProgress()
    {
        boolean pending;
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            pending = false;
        }
        else
        {
            pending = true;
        }
        startProgress = pending;
    }

    /**
     * Clears the spinner and any deferred request for it.
     */
    private void stopRefreshProgress()
    {
        if(refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgress = false;
    }

    /**
     * Full refresh of the player bar. When the service holds this playlist it enables the bar,
     * sets its maximum to the duration, fills elapsed and total times, starts the one-second poll
     * while playing and installs the seek listener. Otherwise it zeroes the bar and times, shows
     * the no-track text, stops blinking and redraws the list.
     */
    private void updatePlaybackUi()
    {
        // Always re-fetched, since onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.isTrackLoaded())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The now-playing text replaces the status only when the title view was
                    // released, nothing is stored yet, or the status shows the no-track text. A
                    // message set by a broadcast therefore stays across later refreshes.
                    if(titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                    {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String elapsed;
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        elapsed = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        elapsed = "0:00";
                    }
                    setCurrentTime(elapsed);
                    int duration = audioService.getDuration();
                    // -1 from getDuration shows as 0:00.
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only user drags seek. The poll and broadcasts call setProgress, which
                        // reports fromUser false and is ignored here. While the service is on
                        // another playlist, a drag moves only the label.
                        if(fromUser && audioService != null)
                        {
                            if(isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setStatusText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.action.SAVE", null,
                this, Audio580854_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME", "Audio580854_playlist.json");
        Audio580854_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIcons()
    {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void stopBlinking()
    {
        if(blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Negative offsets are ignored.
     */
    @Override
    public final void onTrackSelected(int offset)
    {
        if(offset < 0)
        {
            return;
        }
        playTrack(offset);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu. Each entry's group id names the action and its item id carries
     * the track position, which onContextItemSelected decodes. Groups: 6 track info (only when the
     * item exists), 1 ringtone (only with telephony), 2 notification, 3 alarm, 4 share, each also
     * gated by its enabled flag.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        if(playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio580854_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names of the parent activities, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request 50 is the return from the write-settings screen. If writing is now allowed and a
     * request is pending, the storage-permission step follows; if not, the pending pair is
     * cleared. Every request code, 50 included, is passed on to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the player-bar buttons. Play, pause and stop send intents to the service. Previous
     * and next go through the service only while it holds this playlist, and otherwise just move
     * the local cursor and redraw the list. Shuffle toggles between its two modes, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if(v != null)
        {
            int id = v.getId();
            if(id == R.id.play)
            {
                if(audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the playlist's current index, or 0 without a playlist;
                    // PLAYER_TYPE 0 matches the value written into audioService.playerType just
                    // above.
                    intent.putExtra("com.mivorio.dev842139.app1020228.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app1020228.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            }
            else if(id == R.id.pause)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            }
            else if(id == R.id.stop)
            {
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            }
            else
            {
                if(id == R.id.prev)
                {
                    if(isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // With the service on another playlist, previous only moves the local
                    // selection and no audio starts.
                    if(playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if(id == R.id.next)
                {
                    if(isPlayingCurrentPlaylist())
                    {
                        startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                        return;
                    }
                    // Same as previous: the local cursor moves as a manual advance and the list is
                    // redrawn.
                    if(playlist != null)
                    {
                        playlist.next(Playlist.AdvanceSource.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if(id == R.id.indicator_shuffle)
                {
                    // Anything other than SEQUENTIAL counts as on, so the toggle switches it off.
                    if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if(id == R.id.indicator_repeat)
                {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch(mode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Decodes a context-menu entry: the item id is the track position and the group id the action.
     * Group 6 opens the progress dialog that starts an info fetch; 1 to 3 go through the
     * write-settings and storage-permission chain; 4 shares; 11 to 19 cover cache download, play,
     * pause, stop, rewind and delete. A -1 item id and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Entries with item id -1 carry no track position.
        if(itemId == -1)
        {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if(groupId == 6)
        {
            if(playlist != null)
            {
                AudioItem selected = playlist.getItem(itemId);
                if(selected != null)
                {
                    pendingItem = selected;
                    // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
                    // pendingItem.
                    showDialog(3);
                }
            }
            return true;
        }
        switch(groupId)
        {
            case 1:
                if(ringtoneEnabled)
                {
                    // The settings permission is checked first; setRingtoneWithPermission then
                    // handles the storage permission.
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(1, itemId);
                        break;
                    }
                    requestWriteSettings(1, itemId);
                }
                break;
            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(2, itemId);
                        break;
                    }
                    requestWriteSettings(2, itemId);
                }
                break;
            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        setRingtoneWithPermission(3, itemId);
                        break;
                    }
                    requestWriteSettings(3, itemId);
                }
                break;
            case 4:
                if(shareEnabled)
                {
                    Intent intent = null;
                    if(playlist != null)
                    {
                        AudioItem selected = playlist.getItem(itemId);
                        if(selected != null)
                        {
                            String text = getShareText(selected);
                            // An empty text falls back to the listening_to string with the app
                            // label.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppConfig.getLabel(this, appNameResId))
                                    : text;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            // Download then play: a PendingIntent that plays this track through AudioService is
            // built, carrying the playlist id, the manager's action prefix, the title and a second
            // PendingIntent that reloads the saved playlist. It goes to the cache download with
            // autoplay set. Without a cache service the same request is sent as a DOWNLOAD intent.
            case 11:
                if(playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream())
                    {
                        // Each PendingIntent gets its own code from RequestCodes.next; the system
                        // treats PendingIntents with equal intents and equal codes as one.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selected.title;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app1020228.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app1020228.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev842139.app1020228.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null)
                        {
                            playIntent.putExtra("com.mivorio.dev842139.app1020228.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app1020228.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio580854_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev842139.app1020228.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio580854_PlaylistManager.createLoadIntent(this,
                                "Audio580854_playlist.json");
                        playIntent.putExtra("com.mivorio.dev842139.app1020228.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(service != null)
                        {
                            if(cacheService != null)
                            {
                                cacheService.startDownload(selected.uri, false, true, service);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app1020228.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1020228.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1020228.extra.AUTOPLAY_INTENT", service);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Download only: autoplay is false and no play intent is attached.
            case 12:
                if(playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null && selected.isDownloadable() && !selected.trackType.isLiveStream())
                    {
                        if(cacheService == null)
                        {
                            Intent downloadIntent = new Intent("com.mivorio.dev842139.app1020228.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI", selected.uri);
                            downloadIntent.putExtra("com.mivorio.dev842139.app1020228.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                        cacheService.download(selected.uri);
                    }
                }
                break;
            // Cancelling needs the cache service; without it nothing happens.
            case 13:
                if(playlist != null && cacheService != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null)
                    {
                        cacheService.cancelDownload(selected.uri);
                    }
                }
                break;
            // Both groups play the chosen track the same way a row tap does.
            case 14:
            case 15:
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the playlist the
            // service holds.
            case 16:
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if(audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                {
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewind: for the service's current track it seeks to 0 and zeroes the cached
            // progress; for any other track only the cached progress is zeroed, which needs the
            // cache service. The list is redrawn only if something changed.
            case 18:
                if(audioService != null && playlist != null)
                {
                    boolean updated = false;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId))
                    {
                        audioService.playerType = 0;
                        audioService.setResumeRequested(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                        {
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        updated = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        updated = true;
                    }
                    if(updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, through the service when present and by a DELETE intent
            // otherwise.
            case 19:
                if(playlist != null)
                {
                    AudioItem selected = playlist.getItem(itemId);
                    if(selected != null)
                    {
                        if(cacheService == null)
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev842139.app1020228.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI", selected.uri);
                            startService(deleteIntent);
                            break;
                        }
                        cacheService.deleteCachedFile(selected.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports true, even when a guard skipped its action.
        return true;
    }

    /**
     * Inflates the music controls, wires the buttons, builds the list, restores track-info and
     * menu state from the bundle and picks the playlist source. If the manager is already loading
     * or expanding, the activity waits for its broadcast; otherwise an expandable playlist is
     * loaded from the saved JSON and a fixed one is built from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio580854_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if(prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; the following calls use it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1)
        {
            appNameResId = AppConfig.getLabelResId(this);
        }

        boolean trackInfoActive;
        if(savedInstanceState != null)
        {
            // A fetch still pending from before recreation counts as showing track info, which
            // changes the age limit used for loading below.
            trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoActive;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
            {
                trackInfoActive = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setStatusText(statusText);
            }
            startProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Resuming at track 0 is off on creation, so only the intent's AutoPlayTrack can start
        // playback automatically.
        resumeAutoPlay = false;

        if(!Audio580854_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio580854_track_types,
                    R.array.Audio580854_track_files);
            if(playlistExpandable)
            {
                needRefresh = true;
                // Accepts a saved playlist up to one day old normally, and passes 0 when the info
                // dialog or a fetch was active before recreation.
                loadPlaylist(!showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio580854/playlist_0";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio580854_track_files,
                        R.array.Audio580854_track_titles,
                        R.array.Audio580854_track_descriptions,
                        R.array.Audio580854_track_types);
                resourceBuilder.origin = Playlist.Origin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updatePlaylistView();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, both flags are computed from resources;
            // after recreation the restored values are kept.
            if(savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio580854_track_types,
                        R.array.Audio580854_track_files);
            }
            // The spinner is shown only for an expansion, not for a plain load.
            if(Audio580854_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 takes the colours from the toolbar theme until a swatch arrives through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info view, created once and refilled in onPrepareDialog; 3
     * is the indeterminate progress dialog whose cancel stops the fetch and removes it. Both OK
     * and cancel on the info dialog clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // Acts only while a fetch is running; once showTrackInfo has cleared the
                        // task, cancelling leaves the state alone.
                        if(pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The refresh action is kept only when needRefresh is set, and a spinner requested earlier
     * through startProgress starts once the item is found. When shareMenuVisible is false the
     * share action is removed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgress)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding happens earlier, in
     * onStop.
     */
    @Override
    public void onDestroy()
    {
        if(pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat entries act only with a playlist and otherwise go to the superclass. Refresh saves
     * the list position before expanding, so updatePlaylistView can scroll back to it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch(item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share text comes from the service's now-playing text plus the URI for URL items, or
            // from the playlist's current item when no track is loaded, and falls back to the app
            // label. Example: now playing "Song" from a URL item gives the listening_to text for
            // "Song", a space, then the URI.
            case R.id.share:
            {
                String text = "";
                if(audioService != null && audioService.isTrackLoaded())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if(current != null && current.isUrl())
                    {
                        if(text.length() > 0)
                        {
                            text = text + " ";
                        }
                        text = text + current.uri;
                    }
                }
                else if(playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = getShareText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppConfig.getLabel(this, appNameResId))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position so it can be restored when the playlist view is next built.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Dialog 2: fills the title, or a placeholder, and for artist, album, year, stream details and
     * description shows heading, rule and text when the string is non-empty and hides all three
     * otherwise. Dialog 3: starts the fetch that suits the pending item, either a remote stream
     * query, an asset read or a local file read, and with no item posts a runnable instead.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            if(showingTrackInfo && infoView != null)
            {
                TextView titleText = (TextView) infoView.findViewById(R.id.title_text);
                if(titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if(artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if(artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if(albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if(albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if(yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if(yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if(shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if(shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if(shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) infoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                        {
                            // Posted so the scroll runs after the new description has been laid
                            // out.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if(descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if(descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if(descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if(id == 3)
        {
            final AudioItem item = pendingItem;
            if(item != null)
            {
                if(item.trackType.isLiveStream())
                {
                    // A live stream is queried remotely only when isNewBadHtml allows it;
                    // otherwise the info dialog opens at once without stream data.
                    if(isNewBadHtml(item.uri))
                    {
                        pendingItem = item;
                        RemoteTrackInfoTask shoutcastTask = new RemoteTrackInfoTask(new Audio580854_RemoteTrackInfoCallback(this, item));
                        pendingTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.none());
                    return;
                }
                pendingItem = item;
                Audio580854_LocalTrackInfoCallback listener = new Audio580854_LocalTrackInfoCallback(this, item);
                if(item.isAsset())
                {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                    pendingTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset path is folder/uri when the playlist has a non-empty folder and
                        // uri alone otherwise. Example: folder "tracks" and uri "a.mp3" give
                        // "tracks/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch(IOException e)
                    {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if(handler != null)
                        {
                            handler.post(new Audio580854_AssetTrackInfoFailedRunnable(this, item));
                        }
                        return;
                    }
                }
                LocalTrackInfoTask localTask = new LocalTrackInfoTask(listener);
                pendingTask = localTask;
                localTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, a runnable is posted to deal with the empty case.
            if(handler != null)
            {
                handler.post(new Audio580854_NoTrackInfoRunnable(this));
            }
        }
    }

    /**
     * Each time the menu opens, the radio entries matching the current shuffle and repeat modes
     * are checked.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode mode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch(mode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types stored by setRingtoneWithPermission. A grant sets
     * that sound for pendingTrackIndex, a denial sets nothing, and the pending pair is cleared for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, reacts to the manager's last recorded status: EXPANDED triggers a
     * fresh expansion, SAVED a reload accepting a file up to a day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdBanner.refresh();
            PlaylistStatus status = Audio580854_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate reads back. The scroll offset is read from the live dialog only while it
     * shows; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if(pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && infoView != null)
        {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds the audio service unless already bound or binding,
     * and registers receivers for service state, ringtone results and playlist-manager results.
     * Each receiver is created only when onStop has released the previous one, so a repeat onStart
     * cannot register twice.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev842139.app1020228.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev842139.app1020228.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app1020228.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app1020228.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app1020228.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev842139.app1020228.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev842139.app1020228.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev842139.app1020228.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if(playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Refreshes with whatever service reference remains; when binding completes,
        // onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds, unregisters all three receivers and releases cached views.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Blinking starts again when the service is bound on the next start.
        stopBlinking();
        if(playlistExpandable && !Audio580854_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // updatePlaybackUi looks both views up again and treats the missing title view as a reason
        // to rewrite the status.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * A background of -1 leaves the controls bar as it is; the foreground colour, -1 included,
     * goes to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
    {
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if(controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's success and error broadcasts registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"com.mivorio.dev842139.app1020228.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev842139.app1020228.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED both adopt the shared playlist, reapply
     * the current modes, sync it into the service and redraw; LOADED also saves it back and
     * refreshes the player bar, EXPANDED stops the spinner. NOT_LOADED falls back to expanding
     * from resources, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean updateService = true;
            if("com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service is pointed at the new playlist only when it is bound and holds
                // either no playlist or this same one; a service holding some other playlist keeps
                // it.
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                // Modes are read before the playlist field changes, so saved preferences win, and
                // without them the previous playlist's modes carry over.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio580854_PlaylistManager.getSharedPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    savePlaylist();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updatePlaybackUi();
                    // A paused track restarts the blinking that onStop stopped.
                    if(audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }
            if("com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if("com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same rule as for a loaded playlist: a service holding a different playlist is
                // left alone.
                if(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio580854_PlaylistManager.getSharedPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIcons();
                    if(updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if(!"com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev842139.app1020228.Audio580854.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf throws IllegalArgumentException for a status that is not a
                    // PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch(playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Ignores every broadcast while the service holds another playlist. STATE_CHANGED sets
     * buttons, blinking and progress for the new state and redraws the list; POSITION_CHANGED
     * moves the bar; NOW_PLAYING_TEXT_CHANGED updates the status; ERROR shows its message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist())
            {
                return;
            }
            if("com.mivorio.dev842139.app1020228.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1020228.extra.PLAYER_TYPE", 0);
                // A missing or unknown state string makes valueOf throw.
                switch(AudioService.PlaybackState.valueOf(state))
                {
                    case Preparing:
                        if(audioService != null)
                        {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // After a stop the status is blanked unless it already shows the no-track
                        // text.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if("com.mivorio.dev842139.app1020228.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app1020228.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }
            if("com.mivorio.dev842139.app1020228.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.NOW_PLAYING_TEXT");
                if(text != null && text.length() != 0)
                {
                    // While stopped, a non-empty text is blanked unless the status already reads
                    // no-track; an empty or missing text becomes the no-track text.
                    if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else
                {
                    text = getString(R.string.no_track);
                }
                setStatusText(text);
                return;
            }
            if(!"com.mivorio.dev842139.app1020228.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app1020228.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles each track's cache record with the files on disk and with
     * the service. Completed entries whose file is gone become incomplete, DOWNLOADED entries
     * become completed or fall back to NONE, queued ones start downloading when allowed, and the
     * current track is marked PLAYING, STREAMING or PAUSED while stale PLAYING or STREAMING marks
     * become STOPPED. The result says whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Activity whose playlist and services the pass reads; it has to be set before execute.
         */
        Audio580854 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && activity.cacheService != null)
            {
                boolean storageReady = CacheConditions.isStorageReady();
                boolean downloadAllowed = CacheConditions.canDownload();
                if(activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead, so no track counts as current.
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked on every pass, so a cancel from onStop ends the loop
                    // early.
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null)
                        {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(current);
                            if(activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.cached)
                                {
                                    // A completed entry is downgraded when storage is not ready or
                                    // its file is missing.
                                    if(!(storageReady && activity.cachedFileExists(cacheItem.fileName)))
                                    {
                                        activity.cacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if(storageReady && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setCompleted(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if(downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(track.isDownloadable() && !track.trackType.isLiveStream())
                                    {
                                        activity.cacheService.download(track.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if(samePlaylist && isCurrent)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    // A current track that is neither playing nor paused keeps its
                                    // cache state.
                                    if(!activity.audioService.isPaused())
                                    {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only disk consistency is checked: no downloads start and
                    // no playback marks change.
                    int count = activity.playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if(track != null)
                        {
                            String uri = track.uri;
                            if(activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.cached)
                                {
                                    if(storageReady && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        continue;
                                    }
                                    activity.cacheService.setCompleted(uri, false);
                                }
                                else
                                {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    {
                                        continue;
                                    }
                                    if(storageReady && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        activity.cacheService.setCompleted(uri, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
