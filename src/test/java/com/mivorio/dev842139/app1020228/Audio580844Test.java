/*
 * Exercises Audio580844, whose list Audio580844_PlaylistManager expands from an M3U, together with
 * the background tasks behind its track info and the ringtone service. setUp clears the manager's
 * current playlist and routes manager and SetRingtoneService starts to runs on this thread,
 * recording the last part of each manager action, before it opens the screen. Background tasks are
 * awaited by polling: await idles the main looper until a one-slot result array is filled. fetch
 * and readTags wrap RemoteTrackInfoTask and LocalTrackInfoTask around that wait, and a sentinel
 * stands in for a null result.
 */
package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio580844, the expandable screen, opened from the home screen with the real services. */
@RunWith(RobolectricTestRunner.class)
public class Audio580844Test {

    /**
     * Package prefix of the service actions that the broadcast filter below listens for.
     */
    static final String APP = "com.mivorio.dev842139.app1020228.";

    @Rule
    public final ScreenHarness<Audio580844> h = new ScreenHarness<>(Audio580844.class, 2000);
    final Application app = h.app;
    /**
     * Last segment of each manager action, in the order the actions were started.
     */
    final List<String> managerActions = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Clearing the manager's playlist, held on the class, means no test starts with a list
        // left behind by an earlier one.
        Audio580844_PlaylistManager.setCurrentPlaylist(null);
        h.others = intent -> {
            String name = intent.getComponent().getClassName();
            if (Audio580844_PlaylistManager.class.getName().equals(name)) {
                // Keeps the text after the last dot, so an action ending in .EXPAND is recorded as
                // EXPAND.
                managerActions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
                // The manager is created before it handles the intent, so its onCreate runs first;
                // the ringtone service below skips that step.
                Robolectric.buildIntentService(Audio580844_PlaylistManager.class, intent).create().handleIntent();
            } else if (SetRingtoneService.class.getName().equals(name)) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).handleIntent();
            }
        };
        h.open(2);
    }

    String rowTitle(int position) {
        return ((TextView) h.row(position).findViewById(R.id.row_title)).getText().toString();
    }

    @Test
    public void theListIsExpandedFromItsM3uAndATapPlaysATrack() {
        // The M3U gives three tracks: North, South and East, in that order.
        assertEquals(3, ((RecyclerView) h.screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("North", rowTitle(0));
        assertEquals("East", rowTitle(2));

        h.row(1).performClick();
        h.idle();
        assertTrue(h.service.isPlaying());
        assertEquals("South", h.text(R.id.track_title));
        assertEquals("0:02", h.text(R.id.time_total));
    }

    /** Waits for a task running off the main thread to post its result. */
    static void await(Object[] result) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s. Each round runs whatever the task posted to the
        // main looper, then sleeps so the worker thread can go on.
        for (int i = 0; i < 500 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails with a message instead of returning an empty slot when nothing arrived.
        assertTrue("no result", result[0] != null);
    }

    @Test
    public void refreshExpandsTheListAgainAndSavesItWhichTheNextStartLoads() {
        Menu menu = shadowOf(h.screen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.refresh).isVisible());
        managerActions.clear();

        // While the refresh runs, its item shows a ProgressBar in place of the icon; idling lets
        // the expand finish and clears it.
        h.screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof android.widget.ProgressBar);
        h.idle();
        // One refresh starts exactly one EXPAND and leaves the status SAVED.
        assertEquals("[EXPAND]", managerActions.toString());
        assertEquals(PlaylistStatus.SAVED, Audio580844_PlaylistManager.readStatus(h.screen));
        assertNull(menu.findItem(R.id.refresh).getActionView());
        assertEquals("East", rowTitle(2));

        h.controller.pause().stop().destroy();
        managerActions.clear();
        h.open(2);
        // A new start after the refresh records SAVE, LOAD, SAVE in that order, and the list still
        // shows the same tracks.
        assertEquals("[SAVE, LOAD, SAVE]", managerActions.toString());
        assertEquals("South", rowTitle(1));
    }

    @Test
    public void trackInfoShowsAnAssetsTagsOrJustItsTitleWhenTheAssetCannotBeOpened() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Points");

        h.contextItem(0, 6);
        h.awaitDialog(R.id.title_text);
        assertEquals("North", h.dialogText(R.id.title_text));
        assertEquals("Ann", h.dialogText(R.id.artist_text));
        assertEquals("Points", h.dialogText(R.id.album_text));
        assertNull(h.dialogText(R.id.year_text));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric's showDialog prepares a dialog only when it makes it, so the next is made anew.
        h.screen.removeDialog(2);

        // missing.ogg is not a bundled asset, so no tags can be read, yet the dialog still opens
        // with the title alone.
        h.service.getPlaylist().getItem(1).uri = "missing.ogg";
        h.contextItem(1, 6);
        h.awaitDialog(R.id.title_text);
        assertEquals("South", h.dialogText(R.id.title_text));
        assertNull(h.dialogText(R.id.artist_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aNotificationSoundIsCopiedAndMadeTheDefaultOrAnErrorIsBroadcast() throws Exception {
        List<String> replies = new ArrayList<>();
        // Listens for the service's two replies; CATEGORY_DEFAULT is added so that broadcasts
        // carrying that category still match.
        IntentFilter filter = new IntentFilter(APP + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(APP + "SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        // Storage is granted so the copy is not held up by a permission request.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        // Group 2 sets row 2, East, as the notification sound. Because the service runs on this
        // thread, its RINGTONE_SET reply is already in when the call returns.
        h.contextItem(2, 2);
        assertEquals("[RINGTONE_SET]", replies.toString());
        android.net.Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (java.io.InputStream in = app.getContentResolver().openInputStream(sound)) {
            // Equal available() counts show the copy has the size of east.ogg.
            assertEquals(app.getAssets().open("Audio580844/east.ogg").available(), in.available());
        }

        // An item whose file cannot be opened makes the service broadcast ERROR instead.
        h.service.getPlaylist().getItem(0).uri = "missing.ogg";
        h.contextItem(0, 2);
        assertEquals("[RINGTONE_SET, ERROR]", replies.toString());
    }

    @Test
    public void remoteTrackInfoReadsAStatusPageAndReportsABadPageOrNoAnswer() throws Exception {
        String[] page = {"<html><body>5,1,10,100,4,128,Song, Title</body></html>"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /7.html is served while the stream uri ends in /stream, so the status page is read
        // at that path on the stream's host and port. A null page answers 404 with length -1,
        // which sends no body.
        server.createContext("/7.html", exchange -> {
            if (page[0] == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            byte[] body = page[0].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            // No error is expected. The title keeps its comma because it is what follows the sixth
            // field: 5 listeners, status 1, peak 10, max 100, unique 4, bitrate 128.
            DownloadResult result = fetch(uri, null);
            assertEquals("Song, Title", result.getTitle());
            assertEquals(1, result.status);
            assertEquals(5, result.currentListeners);
            assertEquals(4, result.uniqueListeners);
            assertEquals(10, result.peakListeners);
            assertEquals(100, result.maxListeners);
            assertEquals(128, result.bitrate);

            page[0] = "<html><body>Not a status page</body></html>";
            // A page that does not parse and a 404 both report code -3 and still deliver the
            // shared none() result, which is compared by identity.
            assertTrue(DownloadResult.none() == fetch(uri, uri + " -3"));
            page[0] = null;
            assertTrue(DownloadResult.none() == fetch(uri, uri + " -3"));
        } finally {
            server.stop(0);
        }
        // With the server stopped nothing answers, and that is reported with code -1.
        assertTrue(DownloadResult.none() == fetch(uri, uri + " -1"));
    }

    /** Runs a RemoteTrackInfoTask; the error it reports must be the one expected (or none). */
    static DownloadResult fetch(String uri, String expectedError) throws InterruptedException {
        // One-slot arrays let the listener hand its results back to this method.
        Object[] result = new Object[1];
        String[] error = new String[1];
        new RemoteTrackInfoTask(new RemoteTrackInfoTask.DownloadListener() {
            @Override
            public void onDownloaded(DownloadResult downloaded) {
                result[0] = downloaded;
            }

            @Override
            public void onError(String failed, int code) {
                // Stores the failed uri and code as one string, which is compared after await.
                error[0] = failed + " " + code;
            }
        }).execute(uri);
        // await ends only once onDownloaded fills the result, so a failing fetch must deliver a
        // result as well as call onError.
        await(result);
        assertEquals(expectedError, error[0]);
        return (DownloadResult) result[0];
    }

    @Test
    public void localTrackInfoReadsAFilesTagsAndGivesNullWhenItCannotBeRead() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata("/sdcard/song.ogg", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // The bad path makes the shadow retriever throw IllegalArgumentException when it is set as
        // the data source.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/bad.ogg"),
                new IllegalArgumentException());
        assertEquals("1999", ((TrackInfo) readTags("/sdcard/song.ogg")[0]).year);
        assertTrue(readTags("/sdcard/bad.ogg")[0] == NULL_INFO);
    }

    /**
     * Sentinel for a null TrackInfo, needed because await keeps waiting for as long as the slot is
     * null.
     */
    static final Object NULL_INFO = new Object();

    static Object[] readTags(String path) throws InterruptedException {
        Object[] result = new Object[1];
        new LocalTrackInfoTask(info -> result[0] = info != null ? info : NULL_INFO).execute(path);
        await(result);
        return result;
    }
}
