package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio580776 opened from the home screen, with the real AudioService bound to it. */
@RunWith(RobolectricTestRunner.class)
public class Audio580776Test {

    final Application app = RuntimeEnvironment.getApplication();
    AudioService service;
    ActivityController<Audio580776> controller;
    final List<Intent> ringtoneRequests = new ArrayList<>();
    Audio580776 screen;

    @Before
    public void setUp() {
        // Host set-up: the MediaPlayer and tag-reader stand-ins accept the app's asset files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(75000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
    }

    @After
    public void tearDown() {
        DataSource.reset();
        // The support library's LocalBroadcastManager outlives the test: the screen unregisters.
        controller.pause().stop().destroy();
    }

    /** Starts the app's home screen, taps the first section and starts the screen it asks for. */
    void open() {
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView sections = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(sections).performItemClick(0);
        controller = Robolectric.buildActivity(Audio580776.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        idle();
    }

    /** Lets the main thread run and hands the services the intents the screen started. */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
                ringtoneRequests.add(intent);
                Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for a track-info task running off the main thread to post its result. */
    void awaitDialog(int titleId) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(titleId) != null) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info shown");
    }

    /** Presses OK on the track info. Robolectric's showDialog prepares a dialog only when it
     *  creates it, so the closed dialog is also dropped to have the next one prepared. */
    void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.removeDialog(2);
        idle();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        idle();
    }

    View row(int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a track's row and picks an item of the context menu it builds. */
    void contextItem(int position, int group) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no menu item of group " + group);
    }

    void option(int id) {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        idle();
    }

    String sharedText() {
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void listShowsTracksAndATapPlaysOneInTheControls() {
        assertEquals("Welcome", ((TextView) row(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("A live internet radio stream.",
                ((TextView) row(3).findViewById(R.id.row_description)).getText().toString());
        assertEquals(getString(R.string.no_track), text(R.id.track_title));

        row(1).performClick();
        idle();

        assertTrue(service.isPlaying());
        assertEquals("Good morning", text(R.id.track_title));
        assertEquals("1:15", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", text(R.id.time_current));
        assertEquals(3000, ((SeekBar) screen.findViewById(R.id.seekbar)).getProgress(), 200);
    }

    @Test
    public void buttonsPauseResumeSkipRewindAndStopAndTheSeekBarSeeks() {
        row(0).performClick();
        idle();

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertTrue(shown(R.id.pause));

        click(R.id.next);
        assertEquals("Good morning", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Welcome", text(R.id.track_title));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        idle();
        assertEquals(65000, service.getCurrentPosition(), 100);
        assertEquals("1:05", text(R.id.time_current));

        option(R.id.stop);
        assertTrue(service.isStopped());
        assertTrue(shown(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void modesSwitchFromButtonsAndMenuAndAreKeptAcrossRestarts() {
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
        option(R.id.repeat_mode_all);
        option(R.id.shuffle_mode_off);
        option(R.id.shuffle_mode_on);

        controller.pause().stop().destroy();
        open();

        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    int drawableOf(int id) {
        return shadowOf(((android.widget.ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shareSendsListeningToText() throws Exception {
        option(R.id.share);
        assertEquals("Listening to Mivorio", sharedText());

        service.getPlaylist().getItem(2).artist = "Ann";
        service.getPlaylist().getItem(2).year = "1999";
        contextItem(2, 4);
        assertEquals("Listening to Thank you (Ann, 1999)", sharedText());

        service.getPlaylist().getItem(3).uri = "http://127.0.0.1/radio";
        contextItem(3, 4);
        assertEquals("Listening to Groove Salad http://127.0.0.1/radio", sharedText());

        row(0).performClick();
        idle();
        option(R.id.share);
        assertEquals("Listening to Welcome", sharedText());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndSurvivesRotation() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        contextItem(0, 6);
        awaitDialog(R.id.title_text);

        assertEquals("Welcome", dialogText(R.id.title_text));
        assertEquals("Ann", dialogText(R.id.artist_text));
        assertNull(dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("A short greeting.", dialogText(R.id.description_text));

        controller.recreate();
        screen = controller.get();
        idle();
        Dialog restored = ShadowDialog.getLatestDialog();
        assertTrue(restored.isShowing());
        assertEquals("Ann", dialogText(R.id.artist_text));
        assertEquals("Welcome", dialogText(R.id.title_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusAndDoesNotAskABadPageAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        String[] page = {"<html><body>5,1,10,100,4,128,Song Title</body></html>"};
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
            service.getPlaylist().getItem(3).uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio";
            contextItem(3, 6);
            awaitDialog(R.id.shoutcast_text);
            String sep = System.getProperty("line.separator");
            assertEquals("Groove Salad" + sep + sep + "Song Title", dialogText(R.id.title_text));
            assertEquals("Status: online" + sep + "Listeners: 5 (4 unique)" + sep + "Peak listeners: 10" + sep
                    + "Max listeners: 100" + sep + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
            closeInfo();

            page[0] = "<html><body>Not a status page</body></html>";
            contextItem(3, 6);
            awaitDialog(R.id.title_text);
            assertEquals("Groove Salad", dialogText(R.id.title_text));
            assertNull(dialogText(R.id.shoutcast_text));
            closeInfo();

            contextItem(3, 6);
            awaitDialog(R.id.title_text);
            assertEquals(2, asked.get());
            assertEquals("Groove Salad", dialogText(R.id.title_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setAsRingtoneAsksForWriteSettingsAndStorageThenSetsIt() throws Exception {
        setCanWrite(AppOpsManager.MODE_ERRORED);
        contextItem(0, 1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());

        setCanWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {0});
        idle();

        try (InputStream in = app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE))) {
            assertEquals(app.getAssets().open("Audio580776/welcome.ogg").available(), in.available());
        }
    }

    @Test
    public void aLiveStreamAndARingtoneWithoutTelephonyAreRefused() throws Exception {
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        contextItem(3, 3);
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        MenuItem ringtone = new RoboMenuItem(0);
        ((RoboMenuItem) ringtone).setGroupId(1);
        screen.onContextItemSelected(ringtone);
        assertEquals(getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        idle();
        assertTrue(ringtoneRequests.isEmpty());
    }

    void setCanWrite(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    String getString(int id) {
        return app.getString(id);
    }
}
