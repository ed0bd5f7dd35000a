/*
 * Tests AudioCacheService by having it download from a local HTTP server the test starts, which
 * serves a normal file, a slow file, an HTML page and a 404. Each test sends intents to the
 * service or calls it directly. It then takes the helper services the service started
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) from Robolectric's
 * started-service queue and runs each one by hand. It waits on the broadcasts that a local
 * receiver collects. Those broadcasts and the notification progress are shared across the test,
 * and the static map store is cleared after every test so that one test's maps never reach the
 * next.
 */
package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Runs the cache jobs through AudioCacheService against an HTTP server of the test's own. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix that the service's action, broadcast and extra names are built from.
     */
    private static final String X = "com.mivorio.dev842139.app1020228.";
    /**
     * Byte length served for /a.mp3, so it is the expected length of the stored file and the last
     * progress value.
     */
    private static final int SIZE = 20000;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order; tests compare indexOf positions to check that
     * DOWNLOADING came before DOWNLOADED.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<>();
    /**
     * Progress read off the download notification at each PROGRESS broadcast; the last entry
     * should equal the full size once the download ends.
     */
    private final List<Integer> progressShown = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
            if ((X + "FileDownloader.broadcast.PROGRESS").equals(intent.getAction())) {
                // AudioCacheService's receiver ran first: its notification shows the progress now
                Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification);
                // A notification without a progress extra gives 0 here, because getInt falls back
                // to 0.
                progressShown.add(n.extras.getInt(Notification.EXTRA_PROGRESS));
            }
        }
    };

    /**
     * Sends a fixed Content-Length and then writes that many zero bytes in 1000-byte chunks,
     * flushing and pausing between them. For example, 20000 bytes go out as 20 chunks; a length of
     * 10 goes out as one 10-byte chunk; /slow.mp3 sends 1,000 chunks 20 ms apart, about 20
     * seconds, so a download is still running when it is cancelled.
     */
    private static void respond(com.sun.net.httpserver.HttpExchange exchange, int code, String type, int length, int pauseMs) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int sent = 0; sent < length; sent += 1000) {
                out.write(new byte[Math.min(1000, length - sent)]);
                out.flush();
                Thread.sleep(pauseMs);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the server thread can still see that it was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, and the real port is read back into base below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", e -> respond(e, 200, "audio/mpeg", SIZE, 0));
        server.createContext("/slow.mp3", e -> respond(e, 200, "audio/mpeg", 1000000, 20));
        server.createContext("/page", e -> respond(e, 200, "text/html; charset=utf-8", 100, 0));
        server.createContext("/missing.mp3", e -> respond(e, 404, "text/plain", 10, 0));
        // A cached pool serves each exchange on its own thread, so a slow response does not hold
        // up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(X + "FileDownloader.broadcast.DOWNLOADED");
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"})
            filter.addAction(X + "AudioCache.broadcast." + action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The service is created before the receiver is registered; the receiver's progress check
        // relies on AudioCacheService's own receiver having run first for the same broadcast.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() throws Exception {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.stop(0);
        // cacheMaps is static, so maps loaded or put in one test would survive into the next;
        // setting it to null through reflection starts each test empty.
        java.lang.reflect.Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
        maps.setAccessible(true);
        maps.set(null, null);
    }

    /** Idles the main looper until the condition holds; workers doing real HTTP need real time. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of idle, check and 10 ms sleep, about ten seconds. Idling first
        // delivers whatever the worker threads posted to the main thread before the condition is
        // checked.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Returns the first match, so tests that run several downloads clear received between them.
     */
    private Intent broadcast(String action) {
        for (Intent intent : received)
            if ((X + "AudioCache.broadcast." + action).equals(intent.getAction()))
                return intent;
        return null;
    }

    /** The next service started for the class, skipping others; null when none is left. */
    private Intent started(Class<? extends Service> type) {
        Intent intent;
        // getNextStartedService takes intents off the queue, so the services skipped here are gone
        // for later calls.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName()))
                return intent;
        return null;
    }

    /**
     * Robolectric does not run started services itself; this creates one with the intent and
     * delivers that intent as start id 1.
     */
    private static <S extends Service> ServiceController<S> run(Class<S> type, Intent intent) {
        ServiceController<S> service = Robolectric.buildService(type, intent).create();
        service.startCommand(0, 1);
        return service;
    }

    private Intent downloadIntent(String uri) {
        return new Intent(X + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri);
    }

    /** DOWNLOAD as the screens send it, run to its end. */
    private void download(String uri) throws InterruptedException {
        // The DOWNLOAD intent only starts FileDownloader; the transfer happens once that service
        // is run on the next line.
        cache.onStartCommand(downloadIntent(uri), 0, 1);
        run(FileDownloader.class, started(FileDownloader.class));
        // Ends on either outcome, so callers check which broadcast arrived.
        await(() -> broadcast("DOWNLOADED") != null || broadcast("ERROR") != null);
    }

    @Test
    public void downloadStoresTheFileAndPlaysIt() throws Exception {
        // Picks the map file that the download is recorded in.
        cache.selectFile("audio_cache.dat");
        String uri = base + "/a.mp3";
        // Sent by the cache once the track is stored; its arrival shows up below as a started
        // AudioService.
        PendingIntent play = PendingIntent.getService(app, 1, new Intent(app, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        cache.onStartCommand(downloadIntent(uri).putExtra(X + "extra.AUTOPLAY", true).putExtra(X + "extra.AUTOPLAY_INTENT", play), 0, 1);
        // The foreground notification is up as soon as the DOWNLOAD intent is accepted, before any
        // byte is fetched.
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        run(FileDownloader.class, started(FileDownloader.class));
        await(() -> broadcast("DOWNLOADED") != null);
        assertTrue(received.indexOf(broadcast("DOWNLOADING")) < received.indexOf(broadcast("DOWNLOADED")));
        // The last progress shown is the full 20000 bytes.
        assertEquals(SIZE, (int) progressShown.get(progressShown.size() - 1));
        File file = new File(cache.getPath(uri));
        assertEquals(file.getPath(), broadcast("DOWNLOADED").getStringExtra(X + "extra.TO_PATH"));
        assertEquals(SIZE, file.length());
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        assertNotNull("autoplay intent sent", started(AudioService.class));
    }

    @Test
    public void aCachedUriIsAlreadyInCache() throws Exception {
        String uri = base + "/a.mp3";
        download(uri);
        // A second DOWNLOAD of the same URI, as start id 2, after the first has finished.
        cache.onStartCommand(downloadIntent(uri), 0, 2);
        // One idle is enough here, because no worker thread is involved.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cache.getPath(uri), broadcast("ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        // An item answered from the cache is left READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
        assertNull(started(FileDownloader.class));
        assertTrue("no download notification stays up", shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelDownloadStopsIt() throws Exception {
        String uri = base + "/slow.mp3";
        // Goes through the method rather than an intent, so no autoplay or foreground extras are
        // involved.
        cache.download(uri);
        ServiceController<FileDownloader> downloader = run(FileDownloader.class, started(FileDownloader.class));
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(uri);
        // cancelDownload starts FileDownloader again with a second intent, which is handed to the
        // downloader already running, as start id 2.
        downloader.withIntent(started(FileDownloader.class)).startCommand(0, 2);
        await(() -> cache.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getPath(uri)).exists());
        // Neither the final file nor its .tmp file is left behind.
        assertFalse(new File(cache.getPath(uri) + ".tmp").exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "/a.mp3";
        download(uri);
        cache.onStartCommand(new Intent(X + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(X + "extra.FROM_URI", uri), 0, 2);
        await(() -> broadcast("DELETED") != null);
        assertFalse(new File(cache.getPath(uri)).exists());
        assertFalse(cache.isCached(uri));
        // The item stays in the map as READY after its file is deleted.
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void savedCacheLoadsInANewService() throws Exception {
        String uri = base + "/a.mp3";
        cache.selectFile("a.dat");
        // Marks the URI as cached without any download, so the only thing under test is the save.
        cache.setState(uri, CacheItem.CacheState.READY);
        cache.setCompleted(uri, true);
        cache.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 1);
        ServiceController<AudioCacheSaver> saver = run(AudioCacheSaver.class, started(AudioCacheSaver.class));
        assertNotNull(shadowOf(saver.get()).getLastForegroundNotification());
        await(() -> broadcast("SAVED") != null);
        // destroy alone would leave the map in the static store, so putCacheMap(null) forces the
        // new service to read it from the file.
        controller.destroy();
        AudioCacheService.putCacheMap("a.dat", null);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // LOAD_CACHE names the file; the actual read is done by the AudioCacheLoader run on the
        // next line.
        cache.onStartCommand(new Intent(X + "AudioCache.action.LOAD_CACHE").putExtra(X + "extra.FILENAME", "a.dat"), 0, 1);
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        await(() -> AudioCacheService.getCacheMap("a.dat") != null);
        // The loaded map is used only once it is selected.
        cache.selectFile("a.dat");
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, cache.getItem(uri).state);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
        // Map of capacity 16 with no delete listener, written straight to a file of its own, as
        // the one to be merged.
        AudioCacheMap old = new AudioCacheMap(16, null);
        old.setCompleted("http://old/b.mp3", true);
        old.write(app, "Audio580776_cache.dat");
        cache.selectFile("audio_cache.dat");
        cache.setState("http://new/a.mp3", CacheItem.CacheState.READY);
        cache.mergeAndDelete("Audio580776_cache.dat");
        // mergeAndDelete starts two loaders; the first is dropped and only the one for the merged
        // file is run.
        started(AudioCacheLoader.class); // the load of audio_cache.dat
        run(AudioCacheLoader.class, started(AudioCacheLoader.class));
        File file = app.getFileStreamPath("Audio580776_cache.dat");
        // The merge ends with LOADED, and the merged file is deleted afterwards.
        await(() -> broadcast("LOADED") != null && !file.exists());
        assertTrue(cache.isCached("http://old/b.mp3"));
        // The current map keeps its own item as well as the merged one.
        assertTrue(cache.contains("http://new/a.mp3"));
        // A second merge of the same name must start no loader.
        cache.mergeAndDelete("Audio580776_cache.dat");
        assertNull("a merged file is not loaded again", started(AudioCacheLoader.class));
    }

    @Test
    public void aDownloadEndingAfterTheFileChangedIsRecordedInItsOwnFile() throws Exception {
        String uri = base + "/a.mp3";
        cache.selectFile("a.dat");
        cache.download(uri);
        Intent download = started(FileDownloader.class);
        // The map file changes between queuing the download and running it.
        cache.selectFile("b.dat");
        run(FileDownloader.class, download);
        await(() -> received.stream().anyMatch(i -> i.getAction().equals(X + "FileDownloader.broadcast.DOWNLOADED")));
        // The downloader's own DOWNLOADED broadcast, which is a FileDownloader action, leads to an
        // AudioCacheUpdater being started; the updater records the result.
        ServiceController<AudioCacheUpdater> updater = run(AudioCacheUpdater.class, started(AudioCacheUpdater.class));
        assertNotNull(shadowOf(updater.get()).getLastForegroundNotification());
        await(() -> broadcast("DOWNLOADED") != null);
        // The result goes into a.dat, where the download was queued, not into the now current
        // b.dat, while the downloaded file itself stays on disk.
        assertFalse(cache.contains(uri));
        assertTrue(AudioCacheMap.read(app, "a.dat").isCached(uri));
        assertTrue(new File(cache.getPath(uri)).exists());
    }

    @Test
    public void aDownloadFailingAfterTheFileChangedCanBeAskedForAgain() throws Exception {
        String uri = base + "/missing.mp3";
        cache.selectFile("a.dat");
        cache.download(uri);
        Intent download = started(FileDownloader.class);
        cache.selectFile("b.dat");
        run(FileDownloader.class, download);
        // /missing.mp3 answers 404, so the end of the download is seen as the foreground
        // notification being stopped.
        await(() -> shadowOf(cache).isForegroundStopped());
        // The failed URI is not left blocked: a new request returns true and starts a downloader.
        assertTrue(cache.download(uri));
        assertNotNull(started(FileDownloader.class));
    }

    @Test
    public void aChangeMadeAfterASaveWasWrittenIsSavedNext() throws Exception {
        cache.selectFile("a.dat");
        cache.setState("http://x/1.mp3", CacheItem.CacheState.READY);
        cache.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE"), 0, 1);
        run(AudioCacheSaver.class, started(AudioCacheSaver.class));
        // the saver has written the file once its reply waits on the main thread
        for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
            Thread.sleep(10);
        // Puts the next change a couple of milliseconds after the write.
        Thread.sleep(2);
        cache.setState("http://x/2.mp3", CacheItem.CacheState.READY);
        await(() -> broadcast("SAVED") != null);
        // The file holds only what existed when it was written.
        assertFalse(AudioCacheMap.read(app, "a.dat").contains("http://x/2.mp3"));
        // With ONLY_IF_CHANGED, a save still starts because the later change has not been saved
        // yet.
        cache.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE").putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 2);
        assertNotNull(started(AudioCacheSaver.class));
    }

    @Test
    public void httpErrorsAndRefusedTypesEndInError() throws Exception {
        for (String path : new String[] {"/missing.mp3", "/page"}) {
            // Cleared for each path so that broadcast() finds this path's ERROR, not the previous
            // one.
            received.clear();
            String uri = base + path;
            download(uri);
            // /page is refused for its text/html type and /missing.mp3 for its 404 status; each
            // message names its cause.
            assertTrue(broadcast("ERROR").getStringExtra(X + "extra.ERROR_MESSAGE").contains(path.equals("/page") ? "text/html" : "404"));
            assertEquals(uri, broadcast("ERROR").getStringExtra(X + "extra.FILE"));
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem(uri).state);
            assertFalse(new File(cache.getPath(uri)).exists());
        }
    }

    @Test
    public void noNetworkStartsNoDownload() {
        // A null active network means there is no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        cache.onStartCommand(downloadIntent(base + "/a.mp3"), 0, 1);
        // The intent and the direct call are both refused.
        assertFalse(cache.download(base + "/a.mp3"));
        assertNull(started(FileDownloader.class));
        assertFalse(cache.contains(base + "/a.mp3"));
        // Since nothing started, no foreground notification was ever shown.
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aFullMapDropsItsOldestItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new CopyOnWriteArrayList<>();
        // Capacity 1; the listener records each deleted URI together with the result of deleting
        // its file.
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, result) -> deleted.add(uri + " " + result));
        map.setCompleted("http://x/1.mp3", true);
        File file = new File(map.getPath("http://x/1.mp3"));
        // The item's file is created by hand so there is something on disk for the eviction to
        // delete.
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        // Adding a second item to a full map evicts the first one, deletes its file and reports
        // true.
        map.setState("http://x/2.mp3", CacheItem.CacheState.QUEUED);
        assertFalse(map.contains("http://x/1.mp3"));
        assertFalse(file.exists());
        assertEquals(List.of("http://x/1.mp3 true"), deleted);
    }
}
