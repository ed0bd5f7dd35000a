/*
 * Shows an audio playlist in a RecyclerView with play, pause, seek, shuffle and repeat controls,
 * driving a bound AudioService through action intents while AudioServiceReceiver copies its state
 * broadcasts back into the controls. The playlist is built at once from resource arrays or loaded
 * and expanded by Audio580844_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into
 * the adapter's playlist and syncs with the service. Shuffle and repeat modes live in shared
 * preferences and are copied onto both playlists. Long-press menus set ringtones after a
 * permission chain, share, manage downloads, or open a track-info dialog filled by background
 * tasks. onStart binds and registers; onStop unbinds, unregisters and saves.
 */
package com.mivorio.dev842139.app1020228;

import android.Manifest;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener for three sources: control buttons go to onClick, taps on a
 * playlist row go to onTrackSelected, and long presses on a row go to onCreateTrackContextMenu, so
 * the adapter needs this instance passed in for both listener roles, as refreshPlaylistAdapter
 * does.
 */
public class Audio580844 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {
    private static boolean enabledByDefault = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * about the "material" parent on each call.
     */
    private static MivorioActivity.MaterialChecker parentChecker = new MivorioActivity.MaterialChecker();
    /**
     * Set by onToolbarSwatchReady only when a real swatch arrives (not -1), then used as the
     * background colour of the music controls bar.
     */
    private int toolbarSwatchColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. updateControls
     * and the receivers compare it with the no_track string to decide whether the shown title may
     * be replaced or cleared, and it is saved under "StatusText" across recreation.
     */
    private String statusText;
    /**
     * Set from the binder in playerConnection and cleared in onDestroy; nearly every method checks
     * it for null first, because the activity can run before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * When this is null, downloads and deletes fall back to starting AudioCacheService with an
     * intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so its onPostExecute skips the list refresh after the
     * activity has stopped.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated anew each time onCreateDialog builds DIALOG_TRACK_INFO; onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll position while the dialog shows.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track-info dialog. It is reset to 0 for newly fetched info,
     * saved under "TrackInfoScrollY" and reapplied after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * Multi-line stream statistics built by showTrackInfo; an empty or null value hides the whole
     * statistics section of the dialog.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown, read
     * by onPrepareDialog to start the fetch, saved as "GettingTrackInfo" and cleared when the
     * fetch ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running track-info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI that isNewHtml compares against: a live-stream track whose URI equals it skips the
     * remote fetch and shows title-only info. Being volatile, a write from any thread is seen by
     * the main thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that must go through the playlist manager;
     * this governs saving in onStop and reloading in onRestart, and is kept under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * While true and no auto-play track is set, the first track is played once the service and
     * playlist are both ready, in refreshPlaylistAdapter or onServiceConnected, and then the flag
     * is cleared.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it from AppConfig,
     * and share texts fall back to that label.
     */
    int appNameRes = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item; null until onCreateOptionsMenu keeps the refresh entry, and null again
     * when the entry is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A progress spinner was requested before the menu existed; onCreateOptionsMenu applies it
     * once refreshMenuItem is found.
     */
    private boolean refreshActionPending;
    /**
     * Whether the options menu keeps its refresh entry; set from playlistExpandable in onCreate
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to show; set just before showDialog, cleared by
     * its OK button or cancel, and saved so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;

    /**
     * Context-menu actions are added as group ids, with the row position as item id, so
     * onContextItemSelected reads the action from getGroupId and the track from getItemId. The
     * ringtone, notification and alarm codes 1 to 3 also serve as storage-permission request
     * codes.
     */
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY = 14;
    private static final int CONTEXT_MENU_RESUME = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_PLAY_LAST = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * Request code for the system write-settings screen; 50 keeps it apart from the codes 1 to 3
     * used for the storage permission request.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Ids of the managed dialogs handled by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The action and row waiting on a permission step; -1 in either means nothing is pending. They
     * outlive the dialogs and system screens so the request can be resumed from onActivityResult
     * or onRequestPermissionsResult.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Read from PodcastPreferences in onStart; the intents sent to the service pass 0 as the
     * player type regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Starting ARGB values; applyTheme replaces them from the toolbar theme or the swatch text
     * colour. normalIconColor marks an active control, selectedIconColor a dimmed one.
     */
    private int normalIconColor = 0xdfffffff;
    private int selectedIconColor = 0xdfffffff;

    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStart binds only when both are false, so a second bind is not started while one
     * is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Switches for the long-press entries, checked both when building the menu and again when an
     * entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Current phase of the blinking time text, flipped on each blinkTimer tick.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built it, the UI
     * thread, which lets showTrackInfo and the failure runnables touch views.
     */
    private final Handler mainHandler = new Handler();
    private int displayRotation = -1;

    private Playlist playlist;
    /**
     * Row to play as soon as the service and playlist are ready, taken from the "AutoPlayTrack"
     * intent extra; -1 means none, and it is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private CacheConnection playlistLoader;

    /**
     * Views looked up lazily and cached; onStop drops seekBar and trackTitleView so they are
     * looked up again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    /**
     * Builds the share text for one track. With a title, present artist, album and year are
     * appended in brackets, comma-separated in that order; for example title "Song", artist "A",
     * year "2001" gives "Song (A, 2001)". A URL item then gets a space and its URI. Without a
     * title the URI alone is used, or nothing. The result is always passed through the
     * listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // Brackets are added only when at least one of artist, album or year is present,
                // so a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else if (hasYear) {
                            title += year;
                        }
                    }
                    title += ")";
                }
                result = title;
                // Only URL items get their address appended, and only in the titled branch;
                // untitled items already consist of the URI alone.
                if (item.isUrl()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }


    /**
     * Records the action and row, then checks the storage permission. If it is missing, either a
     * rationale dialog is shown first or the system request is made at once, with the action code
     * as request code so onRequestPermissionsResult can map the answer back. If it is granted, the
     * action code is turned into a RingtoneManager type and setRingtone runs straight away.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        // Stored before any dialog opens, because the dialog listeners and the later permission
        // result read these fields rather than the arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored field, which still holds the action code passed
                                // in, so the answer arrives under codes 1 to 3.
                                ActivityCompat.requestPermissions(Audio580844.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, clears the pending request so a
                                // later settings result does not replay it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                // The same listener handles OK and Cancel and tells them apart by the button id;
                // back or a tap outside goes to cancelListener.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        listener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Only the three ringtone-style codes do anything here; any other code still
                // clears the pending request below.
                case CONTEXT_MENU_RINGTONE:
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_ALARM_SOUND:
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the file name and
     * the oldest acceptable age in milliseconds. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onRestart passes 24*60*60*1000,
     * which is 86,400,000 ms.
     */
    private void startPlaylistLoad(long maxAge) {
        final Intent intent = new Intent("com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager.action.LOAD", null, this, Audio580844_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME", "Audio580844_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Receives a finished fetch result, or DownloadResult.none() for title-only info. The fetch
     * state is cleared at once, then the dialog work is posted to the main handler: the progress
     * dialog is removed, the info fields are rebuilt, showingTrackInfo is set and the info dialog
     * is shown, whose onPrepareDialog copies the fields into the view.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // Cleared before posting, so a save or cancel that happens in between no longer sees a
        // fetch in progress.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                public void run() {
                    // removeDialog discards the managed progress dialog so the next request builds
                    // a fresh one.
                    Audio580844.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String lineEnd = System.getProperty("line.separator");
                    String info = "";
                    // Compared by identity with DownloadResult.none(). That result shows only
                    // the title, with no stream statistics.
                    if (result != null && result != DownloadResult.none()) {
                        // A non-empty stream title goes under the track title after a blank line;
                        // for example "Radio" and "News" give "Radio", two line ends, then "News".
                        if (result.getTitle().length() > 0) {
                            trackInfoTitle = item.title + lineEnd + lineEnd + result.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status counts as online; the lines that follow add current
                        // and unique listeners, peak, maximum and bitrate, each ended by the
                        // platform line separator except the last.
                        info = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineEnd;
                        info += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                lineEnd;
                        info += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineEnd;
                        info += getString(R.string.metadata_max_listeners, result.maxListeners) + lineEnd;
                        info += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Stays empty when there was no result, which hides the statistics section in
                    // onPrepareDialog.
                    trackInfoShoutcast = info;
                    // This path has no tag data, so artist, album and year are blanked and their
                    // sections hidden; the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Must be set before showDialog, because onPrepareDialog leaves the view
                    // untouched when showingTrackInfo is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    // The track-info task has finished: nothing is pending any more.
    void clearPendingTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    // New track-info fields are shown from the top of the dialog.
    void applyTrackInfoFields() {
        trackInfoScrollY = 0;
    }

    // A track-info view made earlier is scrolled to the position kept for it.
    void updateDisplayedInfo() {
        if (trackInfoView != null) {
            // Looked up on each call since trackInfoView is replaced whenever the dialog is
            // rebuilt.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, trackInfoScrollY);
            }
        }
    }

    /**
     * SHUFFLE paints the button in normalIconColor; SEQUENTIAL and any other mode reset the icon
     * and paint it in selectedIconColor, which applyTheme derives as the dimmed shade, so a bright
     * icon means shuffle is on.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the playlist the service holds, shuffling each
     * when turning shuffle on, then repaints the indicator, stores the mode under "PLAYLIST_MODE"
     * and shows the message if it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist playing = audioService != null ? audioService.getPlaylist() : null;
        if (playing != null) {
            playing.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's playlist has the same tracks as the local one, it is left as
                // the local shuffle made it; any other service playlist gets its own shuffle.
                if (playlist == null || !playing.hasSameTracks(playlist)) {
                    playing.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name, which loadSavedShuffleMode turns back with valueOf;
                // commit writes synchronously before the method goes on.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ALL_TRACKS and ONE_TRACK use the normal colour with the repeat or repeat-one icon; OFF and
     * any other mode show the repeat icon in the dimmed selectedIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then the local playlist, repaints the indicator and
     * stores it under "REPEAT_MODE"; a null or empty message shows no toast, which the
     * options-menu path relies on.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by button id; back or a tap
     * outside the dialog goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog dialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when the service reports playing
     * and it plays this activity's playlist, so playback of another playlist leaves the play
     * button showing here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the name is
     * resolved relative to the cache directory and checked on disk.
     */
    private boolean hasCachedFile(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCacheDirectory(), path).exists();
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URL counts as new, and a null URL never does.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Records the action and row, then explains the need for the write-settings permission. OK
     * opens the system screen for this package with request code 50; onActivityResult then resumes
     * the request through setRingtoneWithPermission. Cancel or dismissal clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int index) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI makes the system screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app1020228"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                listener,
                cancelListener);
    }

    /**
     * Null or empty messages are ignored. The toast is created once with empty text and reused, so
     * rapid messages replace each other.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up only on first use and cached in totalTimeView.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * A colour of -1 takes normalIconColor from the control colour of the toolbar theme; any other
     * value is used directly. selectedIconColor becomes the theme's disabled shade of that colour,
     * or equals it when no toolbar theme is set. The play, pause, skip buttons and time texts get
     * the normal colour, the shuffle and repeat indicators the dimmed one until their own update
     * methods repaint them.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // With no toolbar theme attribute, normalIconColor keeps its previous value, at
                // first the field's starting value.
                normalIconColor = ThemeUtils.getControlColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            normalIconColor = color;
        }
        selectedIconColor = normalIconColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            selectedIconColor = ThemeUtils.getDisabledColor(ThemeUtils.createThemedContext(this, toolbarTheme), normalIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(normalIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(selectedIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(normalIconColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row is valid, the
     * track is not a live stream, and, for the ringtone type only, that the device has phone
     * service; each failed check shows its own long toast. When all pass, SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(int clickedIndex, int ringtoneType) {
        boolean ready = isExternalStorageMounted();
        if (ready) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(clickedIndex) ? playlist.getItem(clickedIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Audio580844.this,
                                getString(R.string.unable_to_set_live_stream, 
								        Audio580844.this.getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(Audio580844.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app1020228.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app1020228.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app1020228.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    } else {
                        Toast.makeText(Audio580844.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio580844.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio580844.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio580844.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up only on first use and cached in currentTimeView.
     */
    private void setCurrentTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Marks the row as current, reads the item from the adapter, hands this playlist to the
     * service and sends it the play action with TRACK_INDEX. Nothing is sent when the adapter has
     * no item at that row or the service is not connected yet.
     */
    private void playTrackAt(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        // recyclerView is assigned in onCreate without a null check, so this must not run before
        // onCreate.
        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                this.audioService.setResumeRequested(false);
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, Audio580844.this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app1020228.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes updateControls take the new title from the
                // service, since it refreshes the title whenever trackTitleView is null.
                trackTitleView = null;
                // If not bound yet, the same intent is used to bind; onServiceConnected then runs
                // updateControls, otherwise the controls are updated here.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, Audio580844.this.playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        String result = "Audio";
        result = result.toLowerCase() + "_event";
        return result;
    }

    /**
     * Only the three RingtoneManager types have labels; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * statusText is updated even when the view cannot be found, so the text survives in instance
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Builds an empty playlist shell carrying this playlist's id, the current shuffle and repeat
     * modes and this class name, places it with the manager, then sends EXPAND with the files,
     * titles, descriptions and track-type array ids and asks for a save afterwards. The refresh
     * spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio580844_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio580844/playlist_2";
        builder.origin = Playlist.Origin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = Audio580844.this.getClass().getName();
        Playlist p = builder.build();
        // The shell is placed with the manager before the intent is sent.
        Audio580844_PlaylistManager.setCurrentPlaylist(p);
        expandIntent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio580844_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio580844_track_titles);
        expandIntent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio580844_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio580844_track_types);
        expandIntent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME", "Audio580844_playlist.json");
        expandIntent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. If both a playlist and the service exist, a pending auto-play track,
     * or else a pending refresh, may start playback.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio580844));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // autoPlayTrack is consumed whether or not it played, so a track requested while the
            // service is busy on this playlist is dropped.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts a track only when the service is stopped, or when it is paused
                // on a different playlist. A pause on this playlist is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, returns early; when the playlist or service is still
                // missing, neither flag is touched, so onServiceConnected can act on them later.
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * One private preferences file holds the shuffle and repeat modes; the list position goes to
     * getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app1020228.AudioActivity",
                android.content.Context.MODE_PRIVATE);
    }

    /**
     * The saved mode wins. loadSavedRepeatMode returns non-null whenever preferences exist,
     * defaulting to OFF, so the playlist, service and OFF fallbacks apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = loadSavedRepeatMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same order as getRepeatMode: the saved mode, which defaults to SEQUENTIAL, then the
     * playlist's, the service's, and finally SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = loadSavedShuffleMode();
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Reads the stored enum name with OFF as default; valueOf throws IllegalArgumentException if
     * the stored name matches no constant.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String temp = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            result = Playlist.RepeatMode.valueOf(temp);
        }
        return result;
    }

    /**
     * Reads the stored enum name with SEQUENTIAL as default; valueOf throws
     * IllegalArgumentException for an unknown name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String temp = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            result = Playlist.ShuffleMode.valueOf(temp);
        }
        return result;
    }

    /**
     * Scrolls to the row saved by saveListState, or to row 0 when none is stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) turned into 0, and, when a
     * playlist exists, its playback state name and current index; commit writes synchronously.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Checks only that the service holds this activity's playlist, not that audio is actually
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = this.audioService != null
                && this.playlist != null
                && this.playlist.isSameAs(this.audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Before API 23 (Marshmallow) there is no runtime write-settings grant, so the answer is true;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            result = true;
        } else {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than PHONE_TYPE_NONE does, so such devices keep the ringtone entry.
     */
    private boolean hasPhoneService() {
        boolean result = false;
        TelephonyManager mgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (mgr == null) {
            result = true;
        } else {
            result = (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * True only in the fully mounted state; read-only or absent storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with an indeterminate ProgressBar; before the menu exists, the
     * request is only flagged so onCreateOptionsMenu can apply it.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, new android.widget.ProgressBar(this));
            refreshActionPending = false;
        } else {
            refreshActionPending = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a deferred spinner request is dropped too.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        refreshActionPending = false;
    }

    /**
     * Enables the seek bar only when the service plays this playlist. With a loaded track it sets
     * the range to the duration, refreshes the title when none is shown yet, fills both time texts
     * and starts the per-second progressUpdater while playing. Otherwise every control is reset to
     * 0:00 and no_track and the list is redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces what is shown only when no view is cached yet,
                    // nothing was shown, or the no_track placeholder is showing, so a newer
                    // broadcast text is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getCurrentPosition();
                    // getCurrentPosition and getDuration return -1 when unknown, which shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    final int duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1) {
                        durationText = TimeFormatter.format(duration);
                    }
                    setTotalTimeText(durationText);
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms while the service reports
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is attached on each call. A user drag seeks the service only
                // while it still plays this playlist, but the time text always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar barView) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar barView) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar barView, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeText = TimeFormatter.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // recyclerView is read without a null check here, relying on onCreate having set
                // it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Places the current playlist with the manager, then sends SAVE with the JSON file name; the
     * PLAYLIST_SAVED answer reaches an empty branch of PlaylistManagerReceiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager.action.SAVE", null, Audio580844.this,
                Audio580844_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.FILENAME", "Audio580844_playlist.json");
        Audio580844_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the new playlist to the service, keeping the current track if the service plays a matching playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs only with a service and a new playlist. A service without a playlist simply
        // receives the new one; otherwise the current track and playback state are carried over
        // before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist existingPlaylist = audioService.getPlaylist();
            if (existingPlaylist != null) {
                Playlist.validate();
                // Compared with the field playlist, which callers have already set to newPlaylist;
                // equal content leaves the current index of the new playlist as it is.
                if (!existingPlaylist.contentEquals(playlist)) {
                    // A different playlist in the service is left in place and the new one is not
                    // handed over.
                    if (!existingPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old current index is reused only if it still points at the service's
                    // current item; otherwise the item is looked up in the new list, first as an
                    // item and then by URI. For example, if the playing track sits at row 5 of the
                    // new list while the old index no longer matches it, index becomes 5.
                    int index = existingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(existingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range values, so a track that could not be
                    // found leaves the new playlist's current index untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the new playlist shows the same
                // playing or paused state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Needs both the timer and the view; making the text visible again undoes a blink that may
     * have left it hidden.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && currentTimeView != null) {
            this.blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reconciles cache records for every playlist track with the files on disk, the network state
     * and the service's playback, and reports whether any record changed; onPostExecute then
     * redraws the list. The activity field must be assigned before execute, since doInBackground
     * reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio580844 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Connectivity and Wi-Fi are read once per run. With a service, cache states are also
         * matched to playback; without one, only the record-versus-file check runs. The loop stops
         * early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean connected = NetworkState.isConnected();
                boolean wifi = NetworkState.isWifi();
                if (activity.audioService != null) {
                    boolean matchesPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used for the
                    // comparison with each track.
                    AudioItem currentItem = matchesPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached stays so only when a connection exists
                                // and its file is present; otherwise it is marked not completed.
                                if (cacheItem.cached) {
                                    if (!(connected && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (connected && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued tracks start downloading only on Wi-Fi, and only when
                                // downloadable and not live streams.
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matchesPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // For the current track the mark follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; in any other state the
                            // track is skipped.
                            if (matchesPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only file presence is checked: cached records with a file
                    // and a connection are skipped, DOWNLOADED ones are completed or reset, and
                    // others are skipped.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (connected && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (connected && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Skips the redraw after cancellation, which onStop triggers, or when nothing changed.
         */
        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Copies the service position into the seek bar and time text; an unknown position (-1) shows
     * 0:00. It reposts itself after 1000 ms only while the service reports playing, and stops once
     * onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the long-press menu for a row; each entry uses its action as group id and the row as
     * item id, which onContextItemSelected reads back. Invalid rows get no entries, and the
     * track-info entry appears only for a non-null item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem track;

        if (playlist != null && playlist.isValidIndex(position)) {

            track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both its switch and phone service, matching the check
            // setRingtone makes again later.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Negative rows, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {

        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio580844_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean result = false;

        return result;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent classes come from the shared activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only the write-settings screen's result is handled here. If the grant is now present and a
     * request is pending, it resumes through setRingtoneWithPermission, which then checks storage;
     * otherwise the pending request is cleared. super always receives the result too.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control clicks by view id. Play hands this playlist to the service and plays its
     * current row, or row 0 without a playlist. Previous and next go to the service when it plays
     * this playlist, and otherwise only move the local current row and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int key = v.getId();
        if (key == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                int trackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev842139.app1020228.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev842139.app1020228.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (key == R.id.pause) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (key == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        } else if (key == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getRewindAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio580844.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (key == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(this.audioService.getSkipAction(), null, this, this.audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceSource.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio580844.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (key == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the saved mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (key == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    /**
     * Reads the action from the group id and the row from the item id; an item id of -1 is not a
     * row entry and goes to super. Every handled action returns true even when its checks stop it
     * from doing anything.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        if (groupId == CONTEXT_MENU_TRACK_INFO) {
            if (this.playlist != null) {
                AudioItem track = this.playlist.getItem(position);
                if (track != null) {
                    // Only the item is recorded here; onPrepareDialog of the progress dialog
                    // starts the fetch that ends in showTrackInfo.
                    pendingTrackInfoItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        } else {
            String message;
            switch (groupId) {
                case CONTEXT_MENU_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        // Ringtone-style actions ask for write-settings access first; once
                        // granted, setRingtoneWithPermission asks for storage next.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_RINGTONE, position);
                        }
                    }
                    return true;
                case CONTEXT_MENU_NOTIFICATION_SOUND:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_NOTIFICATION_SOUND, position);
                        }
                    }
                    return true;
                case CONTEXT_MENU_ALARM_SOUND:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(CONTEXT_MENU_ALARM_SOUND, position);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_ALARM_SOUND, position);
                        }
                    }
                    return true;
                case CONTEXT_MENU_SHARE:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (this.playlist != null) {
                            AudioItem clickedItem = this.playlist.getItem(position);
                            if (clickedItem != null) {
                                message = describeTrack(clickedItem);
                                // describeTrack wraps its text in the listening_to format, so this
                                // fallback to the app label applies only if that formatted text
                                // comes out empty.
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppConfig.getLabel(this, this.appNameRes));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio580844.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio580844.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    return true;
                case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own code from RequestCodes.next(); with
                            // flags 0, an existing PendingIntent matching both intent and code
                            // would be reused with its old extras.
                            int requestCode = RequestCodes.next();
                            Playlist playing = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev842139.app1020228.audio.action.PLAY", null, Audio580844.this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app1020228.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev842139.app1020228.extra.PLAYER_TYPE", 0);
                            if (playing != null) {
                                playIntent.putExtra("com.mivorio.dev842139.app1020228.extra.PLAYLIST_ID", playing.id);
                            }
                            playIntent.putExtra("com.mivorio.dev842139.app1020228.extra.PLAYLIST_MANAGER_PREFIX", Audio580844_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev842139.app1020228.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio580844_PlaylistManager.createLoadIntent(this, "Audio580844_playlist.json");
                            // The load PendingIntent rides along with the play intent so the
                            // playlist can be reloaded from the JSON file before playing.
                            int loadRequestCode = RequestCodes.next();
                            playIntent.putExtra("com.mivorio.dev842139.app1020228.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, loadRequestCode, loadIntent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // A bound cache service starts the download directly with the play
                                // PendingIntent for auto-play; otherwise AudioCacheService is
                                // started with DOWNLOAD, the URI, AUTOPLAY true and the same
                                // PendingIntent.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev842139.app1020228.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1020228.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev842139.app1020228.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio580844.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    return true;
                case CONTEXT_MENU_DOWNLOAD:
                    if (this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(position);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                            // Same choice between a direct call and a DOWNLOAD intent, but with
                            // AUTOPLAY false and no play intent.
                            if (this.audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev842139.app1020228.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev842139.app1020228.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                this.audioCacheService.download(downloadItem.uri);
                            }
                        }
                    }
                    return true;
                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    // Cancelling needs a bound cache service; without one the entry does nothing.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(position);
                        if (cancelItem != null) {
                            this.audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    return true;
                case CONTEXT_MENU_PLAY:
                case CONTEXT_MENU_RESUME:
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case CONTEXT_MENU_PAUSE:
                    if (this.audioService != null && this.playlist != null) {
                        // Pause and stop act only on the row that is current in the playlist the
                        // service plays, so other rows' entries are ignored.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                            this.audioService.playerType = 0;
                            this.audioService.setResumeRequested(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, Audio580844.this, this.audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;
                case CONTEXT_MENU_STOP:
                    if (this.audioService != null && this.playlist != null) {
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                            this.audioService.playerType = 0;
                            this.audioService.setResumeRequested(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, Audio580844.this, this.audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                case CONTEXT_MENU_PLAY_LAST:
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean changed = false;
                        // Resets the current track to its start, and sets the item's cache
                        // progress back to 0 when a cache service is bound.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrent(position)) {
                            this.audioService.playerType = 0;
                            this.audioService.setResumeRequested(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getItemUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter playLastAdapter = this.recyclerView.getAdapter();
                            if (playLastAdapter != null) {
                                playLastAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                // A bound cache service deletes the cached file directly; otherwise
                // AudioCacheService is started with DELETE and the item's URI.
                case CONTEXT_MENU_DELETE:
                    if (this.playlist != null) {
                        AudioItem itemToDelete = this.playlist.getItem(position);
                        if (itemToDelete != null) {
                            if (this.audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev842139.app1020228.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev842139.app1020228.extra.FROM_URI", itemToDelete.uri);
                                startService(deleteIntent);
                            } else {
                                this.audioCacheService.deleteCachedFile(itemToDelete.uri);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
    }

    /**
     * Sets up views, listeners and the list, restores saved state, then chooses how the playlist
     * arrives: nothing new while the manager is already loading, a load through the manager for an
     * expandable playlist, or a direct build from resource arrays. It ends with the volume stream,
     * the ad banner, the display rotation and the theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio580844_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // one from the stub.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedControls = controlsStub.inflate();
            if (inflatedControls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain R.id.recycler, since it is used here without a null check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppConfig.getLabelResId(this);
        }
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // A saved pending fetch also counts as a pending dialog, which forces the playlist
            // load below to ignore the cached copy.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshActionPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play; refreshPlaylistAdapter or onServiceConnected consumes the
            // value.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        // While the manager is already loading, no new load starts; its broadcast will deliver the
        // playlist.
        if (!Audio580844_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio580844_track_types, R.array.Audio580844_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A playlist expanded within the last day may be reused. A
                // max age of 0 forces a fresh load, so a track-info dialog being restored after
                // recreation works on current data.
                startPlaylistLoad(!this.showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the saved modes and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio580844/playlist_2";
                Playlist.Builder resourceBuilder = builder.fromResources(this, R.array.Audio580844_track_files,
                        R.array.Audio580844_track_titles, R.array.Audio580844_track_descriptions,
                        R.array.Audio580844_track_types);
                resourceBuilder.origin = Playlist.Origin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation, playlistExpandable and needRefreshAction come from the bundle;
            // only a fresh start computes them again here.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio580844_track_types, R.array.Audio580844_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio580844_PlaylistManager.isExpanding(this)) {
                // A spinner is shown for an expansion already running, or flagged until the menu
                // exists.
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 derives colours from the toolbar theme; onToolbarSwatchReady may later recolour with
        // the swatch's text colour.
        applyTheme(-1);
    }

    /**
     * Managed dialogs are built once per id and reused until removeDialog, with onPrepareDialog
     * called before every show. The progress dialog's cancel stops a running fetch and removes the
     * dialog so it is rebuilt next time. The info dialog keeps its inflated view in trackInfoView,
     * and OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int mode) {
        Dialog dialog = null;
        switch (mode) {
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface d) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            default:
                dialog = super.onCreateDialog(mode);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu, shows share as an always-visible icon or removes it, and keeps
     * the refresh entry only when needRefreshAction is set, applying a spinner that was requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshActionPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBanner.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share describes the service's loaded track, adding its URI for URL items, or else the
     * playlist's current item, and falls back to the app label. Refresh saves the list position
     * before expanding. The shuffle entries leave consumed false, so super.onOptionsItemSelected
     * also receives them; the repeat entries count as consumed only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        int key = item.getItemId();

        if (key == R.id.share) {
            Intent sendIntent;
            String message = "";
            if (audioService != null && audioService.isTrackLoaded()) {
                String title = audioService.getTrackTitle();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem currentItem = playlist.getCurrentItem();
                message = describeTrack(currentItem);
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppConfig.getLabel(this, this.appNameRes));
            }
            sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);
            consumed = true;
        } else if (key == R.id.goto_current_track) {
            Toast.makeText(Audio580844.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            consumed = true;
        } else if (key == R.id.refresh) {
            saveListState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            consumed = true;
        } else if (key == R.id.stop) {
            if (this.audioService != null) {
                Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
            consumed = true;
        } else if (key == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (key == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (key == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                consumed = true;
            }
        } else if (key == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                consumed = true;
            }
        } else if (key == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                consumed = true;
            }
        }

        return consumed ? consumed : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playlist state on every pause, so restoreScrollPosition finds
     * them on return.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        this.retainingConfig = false;
    }

    /**
     * For the info dialog, each section (artist, album, year, statistics, description) is shown
     * with its heading and line only when its text is non-empty. For the progress dialog, the
     * fetch for pendingTrackInfoItem is started, chosen by track kind.
     */
    @Override
    protected void onPrepareDialog(int mode, Dialog dialog) {
        super.onPrepareDialog(mode, dialog);
        if (mode == DIALOG_TRACK_INFO) {
            // Nothing is filled in unless the dialog is meant to show and its view exists.
            if (!this.showingTrackInfo || trackInfoView == null) {
                return;
            }
            android.widget.TextView title = (android.widget.TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // An empty or null title is replaced by the track_has_no_title string.
                title.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle :
                        getString(R.string.track_has_no_title));
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            android.widget.TextView artist = (android.widget.TextView) trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(this.trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            android.widget.TextView album = (android.widget.TextView) trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(this.trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            android.widget.TextView year = (android.widget.TextView) trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(this.trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            android.widget.TextView shoutcast = (android.widget.TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(this.trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            android.widget.TextView description = (android.widget.TextView) trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                    return;
                }
                return;
            }
            if (descriptionHeading != null) {
                descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
                descriptionLine.setVisibility(View.VISIBLE);
            }
            if (description != null) {
                description.setText(this.trackInfoDescription);
                description.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    // The scroll is posted so it runs after layout, when the content height is
                    // known; it is reapplied only when a description is shown.
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollView.scrollTo(0, Audio580844.this.trackInfoScrollY);
                        }
                    });
                    return;
                }
                return;
            }
        } else if (mode == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = this.pendingTrackInfoItem;
            // Without an item, a runnable that reports missing info is posted to the main thread.
            if (item == null) {
                if (this.mainHandler != null) {
                    this.mainHandler.post(new Audio580844_NoTrackInfoRunnable(Audio580844.this));
                }
            } else if (item.trackType.isLiveStream()) {
                // A live stream with a new URI starts a remote fetch; one matching lastBadHtml
                // skips the network and shows title-only info.
                if (isNewHtml(item.uri)) {
                    this.pendingTrackInfoItem = item;
                    Audio580844_RemoteTrackInfoCallback callback = new Audio580844_RemoteTrackInfoCallback(Audio580844.this, item);
                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(callback);
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, DownloadResult.none());
                }
            } else {
                this.pendingTrackInfoItem = item;
                Audio580844_LocalTrackInfoCallback callback = new Audio580844_LocalTrackInfoCallback(Audio580844.this, item);
                // Asset tracks open their file descriptor here on the UI thread. A non-empty
                // playlist folder is prefixed, so folder "audio" and URI "a.mp3" open
                // "audio/a.mp3"; an empty folder opens "a.mp3".
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        String filename = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if ( (folder != null) && !"".equals( folder ) )
                        {
                            filename = folder + "/" + filename;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        // The return keeps the asset path from also starting the local task below.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new Audio580844_AssetTrackInfoFailedRunnable(Audio580844.this, item));
                            return;
                        }
                        return;
                    }
                }
                // Other tracks are read from their URI by LocalTrackInfoTask.
                LocalTrackInfoTask localTask = new LocalTrackInfoTask(callback);
                this.trackInfoTask = localTask;
                localTask.execute(new String[]{item.uri});
            }
        }
    }

    /**
     * Ticks the shuffle and repeat submenu entries that match the current modes; any mode other
     * than SEQUENTIAL ticks shuffle on, and repeat defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu shuffleModeSubMenu;
        SubMenu repeatModeSubMenu;
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                int selectedId = R.id.shuffle_mode_off;
                if (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_on;
                }
                MenuItem selectedItem = shuffleModeSubMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                int selectedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem selectedItem = repeatModeSubMenu.findItem(selectedId);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 are the ringtone-style action codes used as request codes; a grant calls
     * setRingtone directly with the stored row, while a denial does nothing. Other codes go to
     * super. Pending state is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_RINGTONE:
                // An empty grantResults array, as when the request is interrupted, counts as not
                // granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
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
     * Only expandable playlists are refreshed. EXPANDED expands again, SAVED reloads if the file
     * is under a day old (86,400,000 ms), and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdBanner.refresh();
            PlaylistStatus status = Audio580844_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the keys onCreate reads back. The scroll offset is read from the live scroll view only
     * while the info dialog shows; otherwise no "TrackInfoScrollY" is written and onCreate
     * restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshActionPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service with the START action unless a bind is done or in flight, registers the
     * service, ringtone and playlist receivers once each through LocalBroadcastManager, which
     * delivers only broadcasts sent inside this process, and refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev842139.app1020228.audio.action.START", null, Audio580844.this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.mivorio.dev842139.app1020228.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev842139.app1020228.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev842139.app1020228.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev842139.app1020228.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.mivorio.dev842139.app1020228.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(this.audioServiceReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1020228.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app1020228.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // The service may not be connected yet, in which case the controls show the stopped state
        // until onServiceConnected calls updateControls again.
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache task, unbinds and unregisters everything, then drops the cached views and the
     * spinner. Receivers are set to null so the next onStart registers them again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Blinking starts again when the service is bound on the next start.
        stopBlinking();
        if (playlistExpandable && !Audio580844_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text colour goes to applyTheme,
     * where -1 again means deriving from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {

        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyTheme(textColor);
	}

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * On connect, the service is read from the binder's reference and the controls refreshed, with
     * blinking if it is paused on this playlist. A service with no or an empty playlist receives
     * this one; a service already playing the same playlist replaces the local one, so both share
     * one object. A pending auto-play row or refresh then starts playback.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist playing = audioService.getPlaylist();
                if (playing == null || playing.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);
                } else if (playlist.isSameAs(playing)) {
                    // Adopting the service's instance keeps the current row and playback state the
                    // service has already set.
                    playlist = playing;
                    audioService.playerType = 0;
                    audioService.setResumeRequested(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playing);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the cache service selects "audio_cache.dat" and then merges and deletes the
     * per-activity "Audio580844_cache.dat"; disconnect clears the bound flag and playlistLoader.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio580844_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            playlistLoader = null;
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; the timer starts on
     * pause and stopBlinking ends it with the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes set the
     * buttons, seek bar, time text and blinking for Playing, Preparing, Paused and Stopped, then
     * redraw the list. Position broadcasts move the seek bar, text broadcasts set the title, and
     * error broadcasts show their message as title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playingThisPlaylist = isPlayingThisPlaylist();
            if (!playingThisPlaylist) {
                return;
            }
            if ("com.mivorio.dev842139.app1020228.broadcast.STATE_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app1020228.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name, so the STATE extra must
                // carry an exact constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
                switch (state) {
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks a real title but leaves the no_track placeholder in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app1020228.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev842139.app1020228.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String timeText = TimeFormatter.format(position);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev842139.app1020228.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.NOW_PLAYING_TEXT");
                // Empty text turns into no_track; while stopped with a real title shown, incoming
                // text is replaced by an empty title, matching the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev842139.app1020228.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1020228.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Turns manager broadcasts into playlist changes. A loaded or expanded playlist replaces the
     * local one, keeps the modes in effect, is synced with the service, shown and painted; a
     * loaded one is also saved again and refreshes the controls. NOT_LOADED starts an expansion,
     * and an ERROR_EXPANDING status hides the spinner.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, since it compares the service's
                // playlist with the old local one; a service with no playlist also gets the new
                // one.
                boolean refreshServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                // The modes are read before the swap so the loaded playlist carries the modes
                // currently in effect.
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio580844_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentMode;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (refreshServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateControls();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same decision as for a loaded playlist, made before the local playlist is
                // replaced.
                boolean refreshServicePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentMode = getRepeatMode();
                Playlist.ShuffleMode currentShuffle = getShuffleMode();
                Playlist loadedPlaylist = Audio580844_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentMode;
                    playlist.shuffleMode = currentShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (refreshServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app1020228.Audio580844.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app1020228.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws if the status text names no PlaylistStatus constant; statuses
                    // other than ERROR_EXPANDING are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app1020228.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else {
            }
        }
    }
}
