/*
 * Drives Audio580776 through the ScreenHarness rule and checks the track list, transport buttons,
 * seek bar, shuffle and repeat modes, sharing, the track-info dialog and the ringtone and alarm
 * menu entries. setUp mounts external storage, hooks service starts so that each
 * SetRingtoneService intent is recorded and run at once, and then opens the screen, so every test
 * begins with the screen already up. The small helpers click a view or pick an option and then
 * idle the harness, so work posted to the main looper has run before the next assert.
 */
package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Audio580776 opened from the home screen, with the real AudioService bound to it. */
@RunWith(RobolectricTestRunner.class)
public class Audio580776Test {

    @Rule
    public final ScreenHarness<Audio580776> h = new ScreenHarness<>(Audio580776.class, 75000);
    final Application app = h.app;
    /**
     * Every SetRingtoneService intent the screen starts, kept so a test can prove that a refused
     * request never reached the service.
     */
    final List<Intent> ringtoneRequests = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Started service intents land here. Only SetRingtoneService is recorded and then handled
        // on this thread through Robolectric's IntentService controller, so its work is done
        // before the caller's next assert; intents for any other component are dropped.
        h.others = intent -> {
            if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                ringtoneRequests.add(intent);
                Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
            }
        };
        h.open(0);
    }

    /** Presses OK on the track info. Robolectric's showDialog prepares a dialog only when it
     *  creates it, so the closed dialog is also dropped to have the next one prepared. */
    void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.screen.removeDialog(2);
        h.idle();
    }

    /**
     * True only for VISIBLE, so an INVISIBLE or GONE view counts as hidden.
     */
    boolean shown(int id) {
        return h.screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Idles after the click so that anything the listener posted has run.
     */
    void click(int id) {
        h.screen.findViewById(id).performClick();
        h.idle();
    }

    /**
     * Hands the screen a fake menu item that carries only this id, as if it were picked from the
     * options menu.
     */
    void option(int id) {
        h.screen.onOptionsItemSelected(new RoboMenuItem(id));
        h.idle();
    }

    /**
     * Takes the next activity the screen started, requires it to be ACTION_SEND and returns its
     * EXTRA_TEXT. Each call uses up one started intent, so calls must pair one to one with shares.
     */
    String sharedText() {
        Intent sent = shadowOf(h.screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTracksAndATapPlaysOneInTheControls() {
        assertEquals("Welcome", ((TextView) h.row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A live internet radio stream.",
                ((TextView) h.row(3).findViewById(R.id.row_description)).getText().toString());
        // Before anything plays, the title shows the no_track string.
        assertEquals(getString(R.string.no_track), h.text(R.id.track_title));

        h.row(1).performClick();
        h.idle();

        assertTrue(h.service.isPlaying());
        assertEquals("Good morning", h.text(R.id.track_title));
        assertEquals("1:15", h.text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(View.VISIBLE, h.row(1).findViewById(R.id.row_playing).getVisibility());
        // Rows that are not playing keep their marker INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, h.row(0).findViewById(R.id.row_playing).getVisibility());

        // Advancing the main looper clock by 3100 ms lets the progress updates run: the seek bar
        // should then sit within 200 of 3000 ms, and the clock shows 0:03 for those three whole
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", h.text(R.id.time_current));
        assertEquals(3000, ((SeekBar) h.screen.findViewById(R.id.seekbar)).getProgress(), 200);
    }

    @Test
    public void buttonsPauseResumeSkipRewindAndStopAndTheSeekBarSeeks() {
        h.row(0).performClick();
        h.idle();

        click(R.id.pause);
        assertTrue(h.service.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(h.service.isPlaying());
        assertTrue(shown(R.id.pause));

        // From Welcome, next goes to Good morning and prev comes back, so both move one row in
        // list order.
        click(R.id.next);
        assertEquals("Good morning", h.text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Welcome", h.text(R.id.track_title));

        SeekBar seekBar = (SeekBar) h.screen.findViewById(R.id.seekbar);
        // Calls the seek bar listener directly with fromUser true, as a drag would; 65000 ms is 65
        // s, shown as 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        h.idle();
        assertEquals(65000, h.service.getCurrentPosition(), 100);
        assertEquals("1:05", h.text(R.id.time_current));

        // Stopping resets the current time to 0:00 and brings the play button back.
        option(R.id.stop);
        assertTrue(h.service.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", h.text(R.id.time_current));
    }

    @Test
    public void modesSwitchFromButtonsAndMenuAndAreKeptAcrossRestarts() {
        // Shuffle toggles, while the repeat indicator steps from off to one track, to all tracks
        // and back to off, with a toast and an icon for each step.
        click(R.id.indicator_shuffle);
        assertEquals(getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals(getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        // Menu choices set the modes directly and leave shuffle on and repeat at all tracks.
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_off);
        option(R.id.shuffle_mode_on);

        // Tearing the screen down and opening it again shows the modes are kept, not just held by
        // the old activity.
        h.controller.pause().stop().destroy();
        h.open(0);

        assertEquals(Playlist.ShuffleMode.SHUFFLE, h.service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, h.service.getRepeatMode());
        // From all tracks, the next tap turns repeat off, as in the cycle above.
        click(R.id.indicator_repeat);
        assertEquals(getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the resource id that the ImageView's drawable was created from, which tells the two
     * repeat icons apart.
     */
    int drawableOf(int id) {
        return shadowOf(((android.widget.ImageView) h.screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shareSendsListeningToText() throws Exception {
        // With nothing playing, the share falls back to a fixed text that names no track.
        option(R.id.share);
        assertEquals("Listening to Mivorio", sharedText());

        // The tags are set on the playlist item itself; with both present, the text becomes title
        // (artist, year).
        h.service.getPlaylist().getItem(2).artist = "Ann";
        h.service.getPlaylist().getItem(2).year = "1999";
        // Group 4 of a row's context menu is share, and the first argument picks the row.
        h.contextItem(2, 4);
        assertEquals("Listening to Thank you (Ann, 1999)", sharedText());

        // A row with an http uri is shared as its title followed by the uri.
        h.service.getPlaylist().getItem(3).uri = "http://127.0.0.1/radio";
        h.contextItem(3, 4);
        assertEquals("Listening to Groove Salad http://127.0.0.1/radio", sharedText());

        // Once a track plays, the options-menu share names that track.
        h.row(0).performClick();
        h.idle();
        option(R.id.share);
        assertEquals("Listening to Welcome", sharedText());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndSurvivesRotation() throws Exception {
        // The shadow retriever returns these tags for the data source named asset, and the dialog
        // below shows them for the bundled Welcome track.
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        // Group 6 opens the track-info dialog; awaitDialog waits until its title view is there.
        h.contextItem(0, 6);
        h.awaitDialog(R.id.title_text);

        assertEquals("Welcome", h.dialogText(R.id.title_text));
        assertEquals("Ann", h.dialogText(R.id.artist_text));
        // No album tag was registered, so the album view has no text.
        assertNull(h.dialogText(R.id.album_text));
        assertEquals("1999", h.dialogText(R.id.year_text));
        assertEquals("A short greeting.", h.dialogText(R.id.description_text));

        // The recreated activity must bring the dialog back, showing and with the same tags.
        h.controller.recreate();
        h.screen = h.controller.get();
        h.idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Ann", h.dialogText(R.id.artist_text));
        assertEquals("Welcome", h.dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusAndDoesNotAskABadPageAgain() throws Exception {
        // Counts requests made on the server's thread, to prove later that a bad page is not asked
        // for again.
        AtomicInteger asked = new AtomicInteger();
        // One mutable slot lets the handler serve whatever page the test sets next. Its fields
        // give the lines checked below: 5 listeners with 4 unique, peak 10, max 100, bitrate 128
        // kbps, and the song title last.
        String[] page = {"<html><body>5,1,10,100,4,128,Song Title</body></html>"};
        // Port 0 takes any free port, which is read back when the uri is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            h.service.getPlaylist().getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio";
            h.contextItem(3, 6);
            h.awaitDialog(R.id.shoutcast_text);
            String sep = System.getProperty("line.separator");
            // The station name and the song title are joined by a blank line.
            assertEquals("Groove Salad" + sep + sep + "Song Title", h.dialogText(R.id.title_text));
            assertEquals("Status: online" + sep + "Listeners: 5 (4 unique)" + sep + "Peak listeners: 10" + sep
                    + "Max listeners: 100" + sep + "Bitrate: 128 kbps", h.dialogText(R.id.shoutcast_text));
            closeInfo();

            // A page that does not parse leaves the station name alone and no status text.
            page[0] = "<html><body>Not a status page</body></html>";
            h.contextItem(3, 6);
            h.awaitDialog(R.id.title_text);
            assertEquals("Groove Salad", h.dialogText(R.id.title_text));
            assertNull(h.dialogText(R.id.shoutcast_text));
            closeInfo();

            // A third open makes no new request, so the count stays at 2 because the failed lookup
            // is remembered for this stream.
            h.contextItem(3, 6);
            h.awaitDialog(R.id.title_text);
            assertEquals(2, asked.get());
            assertEquals("Groove Salad", h.dialogText(R.id.title_text));
        } finally {
            // Stopping with no delay frees the port even when an assert has failed.
            server.stop(0);
        }
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsAndStorageThenSetsIt() throws Exception {
        // Write-settings starts out refused, so the ringtone entry (group 1) first asks to open
        // the system settings screen.
        setCanWrite(AppOpsManager.MODE_ERRORED);
        h.contextItem(0, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        h.idle();
        Intent settings = shadowOf(h.screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        // Access is allowed before the result comes back. Result code 0 is RESULT_CANCELED, yet
        // the screen still goes on to request storage with request code 1.
        setCanWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(h.screen).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(h.screen).getLastRequestedPermission().requestCode);
        // Grant result 0 is PERMISSION_GRANTED, which lets the copy run through the recorded
        // SetRingtoneService.
        h.screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        h.idle();

        // The default ringtone must now hold a copy of welcome.ogg, and equal available() counts
        // stand for equal size.
        try (InputStream in = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))) {
            assertEquals(app.getAssets().open("Audio580776/welcome.ogg").available(), in.available());
        }
    }

    @Test
    public void aLiveStreamAndARingtoneWithoutTelephonyAreRefused() throws Exception {
        // Storage is granted up front, so each refusal below comes from the screen's own checks
        // and not from a permission request.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Group 3 asks for an alarm sound, and a live-stream row is refused with a toast.
        h.contextItem(3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        // A phone type of none means no telephony, so a ringtone must be refused.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Item id 0 in group 1 asks for row 0 as ringtone.
        MenuItem ringtone = new RoboMenuItem(0);
        ((RoboMenuItem) ringtone).setGroupId(1);
        h.screen.onContextItemSelected(ringtone);
        assertEquals(getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        h.idle();
        // The refusal comes before any service start, so no ringtone intent was recorded.
        assertTrue(ringtoneRequests.isEmpty());
    }

    /**
     * Sets the write-settings app op for this app's uid and package through the AppOpsManager
     * shadow.
     */
    void setCanWrite(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    String getString(int id) {
        return app.getString(id);
    }
}
