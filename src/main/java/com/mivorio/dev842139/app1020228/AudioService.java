/*
 * Plays playlist tracks, or a single URL, through one lazily created AudioPlayer. Start intents
 * (dispatched in onStartCommand) and bound screens drive it. Every change of playbackState goes
 * through setPlaybackState, which copies the state into the playlist and broadcasts it locally;
 * track changes, errors, now-playing text and seeks are broadcast the same way. load and open
 * start asynchronous preparation, onPrepared starts playback after asking for audio focus, and
 * onCompletion moves on through the playlist or stops. A download-and-play request whose playlist
 * is not held parks the service in a static slot until a playlist manager reports that list, which
 * is then taken on the main thread.
 */
package com.mivorio.dev842139.app1020228;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the current playlist; the audio screens bind and start it.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    public enum FocusState {
        Focused, NoFocus
    }

    /**
     * Id of the ongoing player notification. Each updateNotificationText call replaces it through
     * startForeground.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The service started by a download-and-play intent, waiting for its playlist to be loaded.
     * The playlist managers report from their worker thread.
     */
    private static volatile AudioService waitingService;

    /**
     * Changed only through setPlaybackState. Stopped means no track is loaded.
     */
    protected PlaybackState playbackState = PlaybackState.Stopped;
    /**
     * Null until the first open. stop releases it and sets it back to null, so every use checks
     * for null.
     */
    protected AudioPlayer player;
    protected FocusState focusState = FocusState.NoFocus;
    protected FocusListener focusListener;
    /**
     * Taken from a PLAY intent's PLAYER_TYPE, kept when the extra is absent, and sent with each
     * state broadcast.
     */
    public int playerType;

    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Set only by playUrl and cleared by load and stop, so at most one of urlSource and
     * currentItem names the source.
     */
    private String urlSource;
    private String nowPlayingText = "";
    /**
     * True after a pause not asked for by the user; a later focus gain resumes playback only while
     * this is set and the state is Paused.
     */
    private boolean resumeRequested;
    /**
     * Built once by getFocusRequest, so the same request object is passed to both
     * requestAudioFocus and abandonAudioFocusRequest.
     */
    private AudioFocusRequest focusRequest;
    /**
     * Read by the runnable that takeWaitedPlaylist posts. It matches only while waitingService is
     * this service.
     */
    private String waitingPlaylistId;
    private int waitingTrackIndex;
    /**
     * Bound to the main looper, so a playlist reported from a manager's worker thread is played on
     * the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Listens for audio focus changes: a loss pauses, a transient loss pauses until focus returns.
     * Each request or abandon returns true on success.
     */
    class FocusListener implements AudioManager.OnAudioFocusChangeListener {
        /**
         * Fetched when the listener is built, which happens in onCreate once the service has its
         * context.
         */
        private final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        boolean requestFocus(AudioFocusRequest request) {
            return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean requestFocusLegacy(int streamType) {
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocus(AudioFocusRequest request) {
            return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        boolean abandonFocusLegacy() {
            return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Gain resumes only a pause that set resumeRequested; a pause the user asked for
            // stays.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
                if (resumeRequested && playbackState == PlaybackState.Paused) {
                    resumeRequested = false;
                    setPlaybackState(PlaybackState.Playing);
                    startPlayback();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // pause(true) clears resumeRequested, so a later gain does not restart playback.
                focusState = FocusState.NoFocus;
                pause(true);
            } else {
                // A transient loss: playback resumes when focus comes back
                focusState = FocusState.NoFocus;
                // pause acts only while Playing, so a transient loss during Preparing or Paused
                // leaves resumeRequested unchanged.
                pause(false);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        focusListener = new FocusListener();
    }

    @Override
    public void onDestroy() {
        // Clears the static slot, so a playlist reported later is not posted to a destroyed
        // service.
        if (waitingService == this) {
            waitingService = null;
        }
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action and is ignored.
        if (intent != null) {
            String action = intent.getAction();
            // Actions are matched through the getters, so a subclass overriding them changes the
            // accepted strings.
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.mivorio.dev842139.app1020228.audio.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.mivorio.dev842139.app1020228.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev842139.app1020228.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        // After being killed, the service is not recreated until a new start request arrives.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return "com.mivorio.dev842139.app1020228.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev842139.app1020228.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev842139.app1020228.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev842139.app1020228.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev842139.app1020228.audio.action.REWIND";
    }

    /** The kind of queue a subclass plays; 0 for a playlist. */
    int getQueueType() {
        return 0;
    }

    /** The kind of session a subclass runs; 0 for a playlist. */
    int getSessionType() {
        return 0;
    }

    // Hooks for subclasses, called as the source is set, the track is prepared (its title and
    // length) and playback starts, pauses, stops or completes.

    protected void setSource(String source) {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackStopped() {
    }

    protected void onPlaybackCompleted() {
    }

    protected void onMetadataUpdated(String name, long length) {
    }

    /**
     * Plays the intent's TRACK_INDEX of the playlist. The same track goes on (or resumes when
     * paused). A download-and-play intent names a playlist by PLAYLIST_ID: unless the service
     * holds it, its PLAYLIST_LOAD_INTENT is sent and the track plays once the list is loaded.
     */
    void play(Intent intent) {
        // Keeps the previous player type when the intent has no PLAYER_TYPE.
        playerType = intent.getIntExtra("com.mivorio.dev842139.app1020228.extra.PLAYER_TYPE", playerType);
        // -1 stands for the playlist's current index, resolved below.
        int index = intent.getIntExtra("com.mivorio.dev842139.app1020228.extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra("com.mivorio.dev842139.app1020228.extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra("com.mivorio.dev842139.app1020228.extra.PLAYLIST_LOAD_INTENT");
        // Waits only when both extras are present and the held playlist is missing or differs. For
        // example, holding list "a" while the intent names "b" sends the load intent.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitingPlaylistId = playlistId;
            waitingTrackIndex = index;
            waitingService = this;
            try {
                // The load intent starts loading; the manager reports the list through
                // onPlaylistLoaded or onPlaylistExpanded.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent means no report will come, so the service stops waiting.
                waitingService = null;
            }
            // Nothing plays here; takeWaitedPlaylist starts the track once the list arrives.
            return;
        }
        if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (index == -1) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        // The same track already loaded is not restarted: when Paused it resumes, and when
        // Preparing or Playing nothing happens.
        if (playbackState != PlaybackState.Stopped && AudioItem.areSameTrack(item, currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                setPlaybackState(PlaybackState.Playing);
                startPlayback();
            }
            return;
        }
        // The index is stored before loading, so skip and rewind count from this track.
        playlist.setCurrentIndex(index);
        load(item);
    }

    /** Plays the intent's data as a URL. */
    void playUrl(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            // A null currentItem marks URL mode for getTrackTitle, isStreaming, onError and
            // onCompletion.
            currentItem = null;
            urlSource = data.toString();
            // Not treated as a live stream, so seeking stays allowed for this source.
            open(urlSource, false, false);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            // A non-user pause sets resumeRequested, so a later focus gain resumes playback.
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // Passes the same intent to play, so a TRACK_INDEX naming another track loads that
            // track instead of resuming.
            play(intent);
        }
    }

    /**
     * Pauses while playing. A pause the user asks for stays; any other one (focus lost for a
     * while) asks for playback to resume when it may.
     */
    void pause(boolean byUser) {
        if (playbackState == PlaybackState.Playing && player != null) {
            player.pause();
            // A user pause clears the resume request; any other pause sets it.
            resumeRequested = !byUser;
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPaused();
        }
    }

    /** Plays the next track of the play order; past the last one only in ALL_TRACKS mode. */
    void skip() {
        // When next returns false, nothing changes and the current track goes on.
        if (playlist != null && playlist.next(Playlist.AdvanceSource.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Plays the previous track of the play order or, when there is none, the track's start. */
    void rewind() {
        // Without a previous track, seekTo(0) restarts the track, but only while Playing or Paused
        // and seekable.
        if (playlist != null && playlist.previous()) {
            playTrack(playlist.getCurrentIndex());
        } else {
            seekTo(0);
        }
    }

    void stop() {
        // The next open then builds a fresh AudioPlayer.
        if (player != null) {
            player.release();
            player = null;
        }
        currentItem = null;
        urlSource = null;
        nowPlayingText = "";
        resumeRequested = false;
        releaseAudioFocus();
        // Removes the player notification along with the foreground state.
        stopForeground(true);
        // A started service ends here; bound screens keep it alive
        stopSelf();
        // Broadcasts and calls the hook only on a real transition, so repeated stops, such as the
        // one from onDestroy, stay silent.
        if (playbackState != PlaybackState.Stopped) {
            setPlaybackState(PlaybackState.Stopped);
            onPlaybackStopped();
        }
    }

    private void playTrack(int index) {
        playlist.setCurrentIndex(index);
        load(playlist.getItem(index));
    }

    private void load(AudioItem item) {
        // TRACK_CHANGED is broadcast before preparing, while the state is still the old one.
        currentItem = item;
        urlSource = null;
        broadcast(new Intent("com.mivorio.dev842139.app1020228.broadcast.TRACK_CHANGED"));
        if (item.isAsset()) {
            // Asset paths are relative to the playlist folder. Folder "rock" with uri "a.mp3"
            // gives "rock/a.mp3"; an empty folder gives "a.mp3".
            open(playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri, true, false);
        } else {
            // Only a LIVE_STREAM track turns off seeking in the player.
            open(item.uri, false, item.trackType.isLiveStream());
        }
    }

    private void open(String source, boolean asset, boolean liveStream) {
        // One player is reused across tracks; prepare resets it before each new source.
        if (player == null) {
            player = new AudioPlayer(this, this);
        }
        // The subclass hook sees the source before preparation starts.
        setSource(source);
        try {
            player.prepare(this, source, asset, liveStream);
        } catch (IOException e) {
            // stop runs first so the state is Stopped when the error broadcast arrives.
            stop();
            broadcastError(getString(R.string.unable_to_play, source));
            return;
        }
        // The state stays Preparing until onPrepared.
        updateNotificationText(getTrackTitle());
        setPlaybackState(PlaybackState.Preparing);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The duration comes from the prepared MediaPlayer, in ms.
        onMetadataUpdated(getTrackTitle(), mp.getDuration());
        setPlaybackState(PlaybackState.Playing);
        startPlayback();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        onPlaybackCompleted();
        // ONE_TRACK plays the track again; past the last track, ALL_TRACKS wraps and OFF stops
        if (currentItem != null && playlist != null && playlist.next(Playlist.AdvanceSource.COMPLETION)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            // A URL source, which has no currentItem, always stops at its end.
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The source is read before stop clears currentItem and urlSource.
        String source = currentItem != null ? currentItem.uri : urlSource;
        stop();
        broadcastError(getString(R.string.unable_to_play, source));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    void startPlayback() {
        // Playback starts even when the focus request is denied; focusState then stays NoFocus.
        requestAudioFocus();
        if (player != null) {
            player.start();
            onPlaybackStarted();
        }
    }

    void requestAudioFocus() {
        // On Android O and later the request object is used, before that the listener form; both
        // ask only while not focused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.Focused && focusListener.requestFocus(getFocusRequest())) {
                focusState = FocusState.Focused;
            }
        } else if (focusState != FocusState.Focused && focusListener.requestFocusLegacy(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    AudioFocusRequest getFocusRequest() {
        if (focusRequest == null) {
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // focusState stays Focused if abandoning fails.
            if (focusState == FocusState.Focused && focusListener.abandonFocus(getFocusRequest())) {
                focusState = FocusState.NoFocus;
            }
        } else if (focusState == FocusState.Focused && focusListener.abandonFocusLegacy()) {
            focusState = FocusState.NoFocus;
        }
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();
    }

    /** Sets the state (also the playlist's, which its rows show) and broadcasts it. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        Intent intent = new Intent("com.mivorio.dev842139.app1020228.broadcast.STATE_CHANGED");
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.STATE", state.name());
        // Receivers use the player type to tell which player the state belongs to.
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    /** Shows the text in the ongoing notification and broadcasts it as the now-playing text. */
    void updateNotificationText(String text) {
        nowPlayingText = text;
        String channel = "audio_player";
        // Created on each call; creating a channel that already exists does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(channel, getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true);
        if (playlist != null && playlist.activityClassName != null) {
            // A tap opens the screen that plays the list.
            Intent open = new Intent().setClassName(this, playlist.activityClassName).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT makes the latest intent's extras replace
            // earlier ones.
            notification.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        // Each update puts the service in the foreground and replaces the notification of the same
        // id.
        startForeground(NOTIFICATION_ID, notification.build());
        Intent intent = new Intent("com.mivorio.dev842139.app1020228.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent("com.mivorio.dev842139.app1020228.broadcast.ERROR");
        intent.putExtra("com.mivorio.dev842139.app1020228.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every local broadcast of the service carries CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** The loaded track's title, or its URI when it has none. */
    public String getTrackTitle() {
        if (currentItem == null) {
            // In URL mode the URL is the title; with no source the title is empty.
            return urlSource != null ? urlSource : "";
        }
        // A null or empty title falls back to the track's uri.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumeRequested(boolean resumeRequested) {
        this.resumeRequested = resumeRequested;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isTrackLoaded() {
        return playbackState != PlaybackState.Stopped;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether the loaded track comes from the network rather than from the app's assets. */
    public boolean isStreaming() {
        // For a playlist track, anything not an asset counts; in URL mode it is true while
        // urlSource is set.
        return currentItem != null ? !currentItem.isAsset() : urlSource != null;
    }

    /** The position in ms, -1 when unknown. */
    public int getCurrentPosition() {
        // Returns -1 while Preparing or Stopped, when the player has no usable position.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, -1 when unknown. */
    public int getDuration() {
        return player != null && (isPlaying() || isPaused()) ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Live streams and tracks not yet prepared ignore the seek, and no POSITION_CHANGED is
        // sent then.
        if (player != null && (isPlaying() || isPaused()) && player.supports(AudioPlayer.PlayerFeature.SEEK_TO)) {
            player.seekTo(position);
            Intent intent = new Intent("com.mivorio.dev842139.app1020228.broadcast.POSITION_CHANGED");
            intent.putExtra("com.mivorio.dev842139.app1020228.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist, OFF is reported.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Does nothing without a playlist.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** A playlist manager loaded a list: the waiting service takes it if it is the one it waits for. */
    static void onPlaylistLoaded(Playlist playlist) {
        takeWaitedPlaylist(playlist);
    }

    /** A playlist manager expanded a list: the waiting service takes it as when loaded. */
    static void onPlaylistExpanded(Playlist playlist) {
        takeWaitedPlaylist(playlist);
    }

    private static void takeWaitedPlaylist(final Playlist loaded) {
        // The volatile slot is read once, so the check and the post use the same service even if
        // another thread clears the slot.
        final AudioService service = waitingService;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the main thread: the service must still be waiting, and the
                    // id and index must match. For example, waiting for "b" at index 3 while "a"
                    // is reported keeps the service waiting.
                    if (waitingService == service && service.waitingPlaylistId.equals(loaded.id)
                            && loaded.isValidIndex(service.waitingTrackIndex)) {
                        // The slot is cleared before playing, so a second report of the same list,
                        // loaded and then expanded, does not restart the track.
                        waitingService = null;
                        service.setPlaylist(loaded);
                        service.playTrack(service.waitingTrackIndex);
                    }
                }
            });
        }
    }
}
