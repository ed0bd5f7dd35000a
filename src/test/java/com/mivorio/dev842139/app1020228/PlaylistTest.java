/*
 * Checks Playlist's track navigation and loading under Robolectric. It covers building from
 * resource arrays, stepping with next and previous under each repeat mode and under shuffle, and
 * expanding an entry typed PLAYLIST by fetching an M3U list over HTTP. Each test builds its own
 * playlist, so the index, repeatMode and shuffleMode set in one test never carry into another.
 */
package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    /** Audio580854's four asset tracks. */
    private Playlist fourTracks()
    {
        // The id is set as a field before fromResources. The four arrays are read as parallel
        // lists of files, titles, descriptions and types, and this playlist must come out with
        // four items, at indices 0 to 3.
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Audio580854/playlist_0";
        return builder.fromResources(context, R.array.Audio580854_track_files, R.array.Audio580854_track_titles,
                R.array.Audio580854_track_descriptions, R.array.Audio580854_track_types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode()
    {
        Playlist playlist = fourTracks();
        // An index outside 0..3 gives null rather than throwing.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(4));
        // The first manual next on a fresh playlist lands on 0, so a new playlist starts before
        // its first track, and previous from 0 has nowhere to go.
        assertTrue(playlist.next(Playlist.AdvanceSource.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());

        playlist.setCurrentIndex(3);
        // With the default repeat mode, a completion at the last track neither wraps nor moves the
        // index.
        assertFalse(playlist.next(Playlist.AdvanceSource.COMPLETION));
        assertEquals(3, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next goes from 3 to 0, and previous goes from 0 back to 3.
        assertTrue(playlist.next(Playlist.AdvanceSource.COMPLETION));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays index 3 on completion, but a manual next from the last track still
        // fails, and a manual next from 1 moves on to 2.
        assertTrue(playlist.next(Playlist.AdvanceSource.COMPLETION));
        assertEquals(3, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceSource.MANUAL));
        playlist.setCurrentIndex(1);
        assertTrue(playlist.next(Playlist.AdvanceSource.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlayVisitsEveryTrackOnce()
    {
        Playlist playlist = fourTracks();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The start index is set before shuffle(). The set's add returns false on a repeat, so the
        // loop fails if any track plays twice, and the final count of 4 requires every track to be
        // reached.
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.next(Playlist.AdvanceSource.MANUAL)) {
            assertTrue(played.add(playlist.getCurrentIndex()));
        }
        assertEquals(4, played.size());
    }

    @Test
    public void anExpandableUrlEntryIsFetchedAndBecomesItsTracks() throws Exception
    {
        // Port 0 lets the system pick a free port, and the real port is read back for the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lists/radio.m3u", exchange -> {
            // Two entries: one with duration -1 titled Radio at an absolute URL, and one with
            // duration 3 at the relative path song.mp3.
            byte[] body = "#EXTM3U\n#EXTINF:-1,Radio\nhttp://127.0.0.1:9/live\n#EXTINF:3,Song\nsong.mp3\n"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/lists/";
            // A single entry typed PLAYLIST; its title "t" and description "d" are expected to be
            // replaced by the fetched list's contents.
            Playlist playlist = new Playlist.Builder(context, "Audio580844/playlist_2", null)
                    .addTracks(new String[] {base + "radio.m3u"}, new String[] {"t"}, new String[] {"d"},
                            new String[] {"PLAYLIST"}).build();
            // The one entry becomes two tracks. The title comes from #EXTINF, the -1 entry counts
            // as a live stream, and song.mp3 is resolved against the list's directory.
            assertEquals(2, playlist.size());
            assertEquals("Radio", playlist.getItem(0).title);
            assertTrue(playlist.getItem(0).trackType.isLiveStream());
            assertEquals(base + "song.mp3", playlist.getItem(1).uri);
            assertTrue(playlist.getItem(1).isDownloadable());

            // a list that cannot be fetched fails the expansion
            assertNull(new Playlist.Builder(context, "Audio580844/playlist_2", null)
                    .addTracks(new String[] {base + "missing.m3u"}, new String[] {"t"}, new String[] {"d"},
                            new String[] {"PLAYLIST"}).build());
        } finally {
            server.stop(0);
        }
    }
}
