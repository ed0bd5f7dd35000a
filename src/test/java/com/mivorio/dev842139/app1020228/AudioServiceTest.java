/*
 * Tests AudioService playback under Robolectric's media player shadow, which gives every source a
 * 1000 ms duration and no preparation delay. Each test binds a service, gives it a three-track
 * playlist and sends the same action intents the screens send. It idles the main looper so the
 * player's callbacks run, then checks the state getters and the ordered list of local broadcasts.
 * Other test classes reuse bind and playlist.
 */
package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    static final String APP = "com.mivorio.dev842139.app1020228.";
    /**
     * Three track URIs; only their identity matters, since the media player shadow never fetches
     * them.
     */
    static final String[] URIS = {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3", "http://127.0.0.1/c.mp3"};

    final Application app = RuntimeEnvironment.getApplication();
    /** The broadcasts the screens receive, as "ACTION" or "ACTION:extra". */
    final List<String> broadcasts = new ArrayList<>();
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() {
        // Duration 1000 ms with no preparation delay, so preparing finishes on the next idle and a
        // track ends after 1000 ms of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        IntentFilter filter = new IntentFilter(APP + "broadcast.STATE_CHANGED");
        for (String action : new String[] {"NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, leaving names such as STATE_CHANGED.
                String action = intent.getAction().substring((APP + "broadcast.").length());
                String extra = intent.getStringExtra(APP + "extra.STATE");
                // The first extra present wins in the order STATE, NOW_PLAYING_TEXT,
                // ERROR_MESSAGE, and a SEEK_POSITION below overrides all of them; for example, a
                // seek to the start is recorded as "POSITION_CHANGED:0".
                if (extra == null) {
                    extra = intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT");
                }
                if (extra == null) {
                    extra = intent.getStringExtra(APP + "extra.ERROR_MESSAGE");
                }
                if (intent.hasExtra(APP + "extra.SEEK_POSITION")) {
                    extra = "" + intent.getIntExtra(APP + "extra.SEEK_POSITION", -1);
                }
                broadcasts.add(extra == null ? action : action + ":" + extra);
            }
        }, filter);
        service = bind(AudioService.class);
        playlist = playlist("Test/playlist_0");
        service.setPlaylist(playlist);
    }

    /** Creates and binds the service as the screens do, and returns it from the binder. */
    static <T extends AudioService> T bind(Class<T> type) {
        Intent intent = new Intent(APP + "audio.action.START", null, RuntimeEnvironment.getApplication(), type);
        intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
        // onBind is called directly; the service comes back through the binder's serviceReference,
        // as it would reach a screen.
        ServiceBinder<?> binder = (ServiceBinder<?>) Robolectric.buildService(type, intent).create().get().onBind(intent);
        return type.cast(binder.serviceReference.get());
    }

    static Playlist playlist(String id) {
        // Tracks A, B and C with empty descriptions, all of type URL.
        return new Playlist.Builder(RuntimeEnvironment.getApplication(), id, null)
                .addTracks(URIS, new String[] {"A", "B", "C"}, new String[] {"", "", ""}, new String[] {"URL", "URL", "URL"})
                .build();
    }

    /** Starts the service with an action as the screens do and lets the player run. */
    static void start(AudioService service, String action, int track) {
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), service.getClass());
        // A negative track sends the action alone, as pause, stop, skip and rewind are sent.
        if (track >= 0) {
            intent.putExtra(APP + "extra.TRACK_INDEX", track);
            intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
        }
        service.onStartCommand(intent, 0, 1);
        // Runs the prepare and play callbacks so the state can be checked right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playPreparesThenPlaysTheTrackAndBroadcastsIt() {
        start(service, service.getPlayAction(), 1);

        // Exact order: the track change and its text come before the state moves through Preparing
        // to Playing.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:B", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), broadcasts);
        assertTrue(service.isPlaying());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        // The duration comes from the media info set up in setUp.
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.FocusState.Focused, service.focusState);
        // The foreground notification shows the current track's title.
        assertEquals("B", shadowOf(service).getLastForegroundNotification().extras.getString("android.text"));
    }

    @Test
    public void pauseResumesOnPlayAndStopEndsPlayback() {
        start(service, service.getPlayAction(), 0);
        start(service, service.getPauseAction(), -1);
        assertTrue(service.isPaused());

        broadcasts.clear();
        // Play for the track that is already current resumes it.
        start(service, service.getPlayAction(), playlist.getCurrentIndex());
        // The paused track goes on: it is not prepared again
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), broadcasts);

        start(service, service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After a stop there is no position, reported as -1, and no current item.
        assertEquals(-1, service.getCurrentPosition());
        assertNull(service.getCurrentItem());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void skipPlaysTheNextTrackAndRewindThePreviousOrTheStart() {
        start(service, service.getPlayAction(), 0);
        start(service, service.getSkipAction(), -1);
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        start(service, service.getRewindAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());

        broadcasts.clear();
        // At the first track, rewind does not wrap around; it seeks back to 0 and reports only
        // that position.
        start(service, service.getRewindAction(), -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(Arrays.asList("POSITION_CHANGED:0"), broadcasts);
    }

    /** Plays the last track to its end. */
    private void completeLastTrack(Playlist.RepeatMode mode) {
        // Each call sets the mode, plays the last track from its start and clears earlier
        // broadcasts, so only what happens at the end of the track is seen.
        service.setRepeatMode(mode);
        start(service, service.getPlayAction(), 2);
        broadcasts.clear();
        // 1000 ms is the track's whole duration from the media info, so the track completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void theEndOfTheLastTrackFollowsTheRepeatMode() {
        // ONE_TRACK prepares and plays track C again.
        completeLastTrack(Playlist.RepeatMode.ONE_TRACK);
        assertSame(playlist.getItem(2), service.getCurrentItem());
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:C", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), broadcasts);

        // ALL_TRACKS wraps around to the first track.
        completeLastTrack(Playlist.RepeatMode.ALL_TRACKS);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());

        // OFF stops; the only broadcast is the state change.
        completeLastTrack(Playlist.RepeatMode.OFF);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), broadcasts);
    }

    @Test
    public void downloadAndPlayLoadsItsPlaylistAndPlaysTheTrack() throws Exception {
        // Saves a playlist with a different id in the file that the load intent below reads.
        new Playlist.PlaylistLoader(playlist("Audio580776/playlist_0")).write(app, "Audio580776_playlist.json");
        AudioService started = bind(AudioService.class);
        // The intent Audio580776 hands the cache service to send once the track is downloaded
        Intent intent = new Intent(APP + "audio.action.PLAY", null, app, AudioService.class);
        intent.putExtra(APP + "extra.TRACK_INDEX", 1);
        intent.putExtra(APP + "extra.PLAYER_TYPE", 0);
        intent.putExtra(APP + "extra.PLAYLIST_ID", "Audio580776/playlist_0");
        intent.putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Audio580776_PlaylistManager.getActionPrefix());
        // The pending intent the service fires when it does not have the named playlist; it starts
        // Audio580776_PlaylistManager loading the saved file.
        intent.putExtra(APP + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 7,
                Audio580776_PlaylistManager.createLoadIntent(app, "Audio580776_playlist.json"), 0));
        started.onStartCommand(intent, 0, 1);

        // The manager loads the list on its worker thread; another list is not taken
        AudioService.onPlaylistLoaded(playlist);
        // Runs the manager service that the pending intent started.
        Robolectric.buildService(Audio580776_PlaylistManager.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        // Up to 500 rounds of 10 ms, because the load ends on the manager's worker thread.
        for (int i = 0; i < 500 && !started.isPlaying(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Audio580776/playlist_0", started.getPlaylist().id);
        assertEquals(URIS[1], started.getCurrentItem().uri);
        assertTrue(started.isPlaying());
    }

    @Test
    public void aPassingFocusLossPausesUntilFocusReturns() {
        start(service, service.getPlayAction(), 0);
        // A transient loss pauses, and the next gain resumes.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        // After a full loss, a gain leaves playback paused.
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        service.focusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());
    }

    @Test
    public void aSourceThatCannotBeOpenedStopsAndBroadcastsAnError() {
        // Setting this source makes the shadow media player throw the IOException, so the track
        // cannot be opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("unreachable"));
        start(service, service.getPlayAction(), 1);

        assertTrue(service.isStopped());
        assertTrue(broadcasts.contains("ERROR:Unable to play " + URIS[1]));
        // Playback never reaches Playing.
        assertFalse(broadcasts.contains("STATE_CHANGED:Playing"));
    }
}
