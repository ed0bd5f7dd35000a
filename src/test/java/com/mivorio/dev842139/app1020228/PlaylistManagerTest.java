/*
 * Runs one test class for each of the five screen playlist managers, each with the number of
 * tracks its expansion should give. Each manager class is looked up by the screen's name, and its
 * static playlist setter and getter are found by signature because their names differ. Requests go
 * to one service controller with a rising start id, and each waits for the broadcast that ends it
 * on the main looper. The tests cover expanding, saving, loading, the age check, errors and
 * cancelling, and reading the manager's saved status through its static readStatus.
 */
package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The five playlist managers, driven by the intents their screens send; they run on their own
 * worker thread, so each request waits for the broadcast that ends it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String PKG = "com.mivorio.dev842139.app1020228.";
    private static final String EXTRA = PKG + "PlaylistManager.extra.";
    /**
     * One day in milliseconds, used as the max age of loads.
     */
    private static final long DAY = 86400000L;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers()
    {
        // Screen name and expected size after expansion; Audio580844 expands to 3 tracks, the
        // others to 4.
        return Arrays.asList(new Object[][] {
            {"Audio580776", 4}, {"Audio580831", 4}, {"Audio580844", 3}, {"Audio580854", 4}, {"Audio580868", 4}});
    }

    private final String screen;
    private final int expandedSize;
    private Class<? extends Service> manager;
    private ServiceController<? extends Service> controller;
    private Context context;
    private String filename;
    /**
     * Raised for every request so each startCommand gets a new start id.
     */
    private int startId;
    private final List<Intent> received = new ArrayList<>();

    public PlaylistManagerTest(String screen, int expandedSize)
    {
        this.screen = screen;
        this.expandedSize = expandedSize;
    }

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception
    {
        context = RuntimeEnvironment.getApplication();
        filename = screen + "_playlist.json";
        // Each screen has a manager class named after it.
        manager = (Class<? extends Service>) Class.forName(PKG + screen + "_PlaylistManager");
        controller = Robolectric.buildService(manager).create();
        IntentFilter filter = new IntentFilter();
        // Broadcasts that can end a request; received keeps them in order until send clears it.
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                received.add(intent);
            }
        }, filter);
    }

    private Method staticMethod(Class<?> returns, Class<?>... params)
    {
        // Returns the first static method with exactly this return type and these parameters; if
        // none fits, the test fails with an AssertionError.
        for (Method m : manager.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getReturnType() == returns
                    && Arrays.equals(m.getParameterTypes(), params)) {
                m.setAccessible(true);
                return m;
            }
        }
        throw new AssertionError("no such method");
    }

    /** The static playlist the screen hands over (setCurrentPlaylist and its other names). */
    private void setTemplate(Playlist playlist) throws Exception
    {
        staticMethod(void.class, Playlist.class).invoke(null, playlist);
    }

    private Playlist shared() throws Exception
    {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    private PlaylistStatus status() throws Exception
    {
        // readStatus is static, so the status persists apart from any service instance.
        return (PlaylistStatus) manager.getDeclaredMethod("readStatus", ContextWrapper.class).invoke(null, context);
    }

    private Intent intent(String action)
    {
        return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, context, manager);
    }

    private Intent load(long maxAge)
    {
        // MAX_AGE_MILLISECS bounds how old a saved list may be and still load.
        return intent("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** The EXPAND request of the screen, with a skeleton playlist as the screen builds it. */
    private Intent expand() throws Exception
    {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = screen + "/playlist_0";
        builder.origin = Playlist.Origin.AUTOMATIC;
        // A skeleton with only an id and AUTOMATIC origin; the manager fills in its tracks.
        setTemplate(builder.build());
        Intent intent = intent("EXPAND");
        for (String part : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            // Array names such as Audio580776_track_files and Audio580776_track_types;
            // getIdentifier gives 0 for a name that does not exist.
            String array = screen + "_track_" + (part.equals("TRACK_TYPES") ? "types" : part.toLowerCase());
            intent.putExtra(EXTRA + part + "_RES_ID",
                    context.getResources().getIdentifier(array, "array", context.getPackageName()));
        }
        // SAVE_AFTER_EXPANDING makes the request end in PLAYLIST_SAVED, not PLAYLIST_EXPANDED.
        return intent.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the request and returns the broadcast that ends it. */
    private Intent send(Intent intent, String broadcast) throws Exception
    {
        // Cleared before starting, so only this request's broadcasts are searched.
        received.clear();
        controller.withIntent(intent).startCommand(0, ++startId);
        // At most 1000 rounds of 10 ms; the match is on the action suffix, so it does not depend
        // on the screen's prefix.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent r : received) {
                if (r.getAction().endsWith(".broadcast." + broadcast)) {
                    return r;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + broadcast + " broadcast");
    }

    private void assertError(Intent intent, PlaylistStatus expected) throws Exception
    {
        // The STATUS extra carries the enum name, and readStatus must agree with it.
        assertEquals(expected.name(), send(intent, "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals(expected, status());
    }

    @Test
    public void expandsSavesAndReloadsThePlaylist() throws Exception
    {
        // Before any save there is no file, so the load reports NOT_FOUND.
        assertEquals("NOT_FOUND", send(load(DAY), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        Intent saved = send(expand(), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());
        // The first broadcast of the expand request names the playlist id.
        assertEquals(screen + "/playlist_0", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(filename, saved.getStringExtra(EXTRA + "FILENAME"));
        Playlist playlist = shared();
        assertEquals(expandedSize, playlist.size());
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            assertTrue(item.title.length() > 0);
            // Expansion leaves no nested PLAYLIST entries, and every asset track opens under the
            // playlist's folder.
            assertTrue(item.trackType != AudioItem.TrackType.PLAYLIST);
            if (item.isAsset()) {
                context.getAssets().open(playlist.folder + "/" + item.uri).close();
            }
        }

        // Clears the template so the next load has to read the saved file.
        setTemplate(null);
        send(load(DAY), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
        // The loaded list must match the expanded one in identity and in tracks.
        assertTrue(shared().isSameAs(playlist) && shared().hasSameTracks(playlist));

        // An empty filename cannot be saved.
        assertError(intent("SAVE").putExtra(EXTRA + "FILENAME", ""), PlaylistStatus.ERROR_SAVING);
    }

    /** Rewrites the saved file's time of saving. */
    private void saveAt(long timestamp) throws Exception
    {
        File file = context.getFileStreamPath(filename);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Only the timestamp field is changed; the rest of the saved list stays as written.
        json.put("timestamp", timestamp);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aSavedPlaylistIsStalePastItsMaxAgeOrInTheFutureAndBadOnesFail() throws Exception
    {
        send(expand(), "PLAYLIST_SAVED");
        long now = System.currentTimeMillis();

        // Two days old with a one-day max age is STALE.
        saveAt(now - 2 * DAY);
        assertEquals("STALE", send(load(DAY), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // A timestamp one hour in the future is STALE too.
        saveAt(now + 3600000L);
        assertEquals("STALE", send(load(DAY), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // One hour old is within the day, so it loads.
        saveAt(now - 3600000L);
        send(load(DAY), "PLAYLIST_LOADED");
        // the screens' download-and-play intent takes a saved list of any age
        saveAt(now - 2 * DAY);
        // createLoadIntent loads the file even when it is two days old, and the status is FRESH.
        Method create = manager.getDeclaredMethod("createLoadIntent", Context.class, String.class);
        send((Intent) create.invoke(null, context, filename), "PLAYLIST_LOADED");
        assertEquals(PlaylistStatus.FRESH, status());
        // a file that is no playlist is an error
        Files.write(context.getFileStreamPath(filename).toPath(), "{}".getBytes(StandardCharsets.UTF_8));
        assertEquals("ERROR_LOADING", send(load(DAY), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandingNeedsATemplate() throws Exception
    {
        // expand() sets a template, which is cleared before the request runs.
        Intent intent = expand();
        setTemplate(null);
        assertError(intent, PlaylistStatus.ERROR_EXPANDING);
    }

    @Test
    public void aServiceWaitingForTheListPlaysTheExpandedOne() throws Exception
    {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = AudioServiceTest.bind(AudioService.class);
        // PLAY names a playlist the service does not have, with a pending load intent, so the
        // service waits for that list.
        service.onStartCommand(new Intent(PKG + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", 1).putExtra(PKG + "extra.PLAYLIST_ID", screen + "/playlist_0")
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 7, load(DAY), 0)), 0, 1);
        // The expanded list is broadcast with PLAYLIST_EXPANDED, which the waiting service takes.
        send(expand(), "PLAYLIST_EXPANDED");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expandedSize, service.getPlaylist().size());
        // The track index from the PLAY intent is applied to the expanded list.
        assertEquals(service.getPlaylist().getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aCancelBeforeTheFirstExpandReportsItOnce() throws Exception
    {
        // All three requests are queued without waiting, so they run one after another on the
        // worker thread.
        for (Intent intent : new Intent[] {intent("CANCEL"), expand(), load(DAY)}) {
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        List<String> errors = new ArrayList<>();
        // The status list is rebuilt from every broadcast on each round, until the cancelled load
        // is reported.
        for (int i = 0; i < 1000 && !errors.contains("CANCELLED_LOADING"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            errors.clear();
            for (Intent r : received) {
                errors.add(r.getStringExtra(EXTRA + "STATUS"));
            }
        }
        // Exactly two broadcasts: CANCEL itself sends none, and the expand and the load each
        // report their cancel.
        assertEquals(Arrays.asList("CANCELLED_EXPANDING", "CANCELLED_LOADING"), errors);
    }

    @Test
    public void afterCancelLoadsAndExpandsReportCancelled() throws Exception
    {
        send(expand(), "PLAYLIST_SAVED");
        // After a successful save, a CANCEL still makes the later load and expand report as
        // cancelled.
        controller.withIntent(intent("CANCEL")).startCommand(0, ++startId);
        assertError(load(DAY), PlaylistStatus.CANCELLED_LOADING);
        assertError(expand(), PlaylistStatus.CANCELLED_EXPANDING);
    }
}
