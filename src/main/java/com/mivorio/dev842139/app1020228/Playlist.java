package com.mivorio.dev842139.app1020228;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position, play modes and the metadata the playlist
 * managers carry over. Its id is "Folder/name": the part before the slash is the asset folder
 * that holds its asset tracks.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum Origin
    {
        AUTOMATIC
    }

    /**
     * Why the playlist moves on: a MANUAL skip always moves, the end of a track (COMPLETION)
     * stays on it in ONE_TRACK mode.
     */
    public enum AdvanceSource
    {
        MANUAL, COMPLETION
    }

    /**
     * The form is "Folder/name", and folder is derived from it.
     */
    public final String id;
    public final String name;
    /** The asset folder of asset tracks; "" when the id has none. */
    public final String folder;
    public final String activityClassName;
    public final Origin origin;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    public String title;
    public String author;
    public String description;
    public String imageUrl;
    public String copyright;
    public String category;
    public String link;
    public String info;
    public String options;
    public String attributes;
    public String extras;
    public AudioItem.TrackType defaultTrackType;

    private final List<AudioItem> items;
    /**
     * -1 means no current track. setCurrentIndex keeps it either valid or -1.
     */
    private int currentIndex = -1;
    /** The play order in SHUFFLE mode, made by shuffle(). */
    private int[] order;

    private Playlist(Builder builder)
    {
        id = builder.id;
        name = builder.name;
        // "Music/Best" gives "Music", while "Best" and a null id give "".
        folder = folderOf(builder.id);
        activityClassName = builder.activityClassName;
        origin = builder.origin;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        title = builder.title;
        author = builder.author;
        description = builder.description;
        imageUrl = builder.imageUrl;
        copyright = builder.copyright;
        category = builder.category;
        link = builder.link;
        info = builder.info;
        options = builder.options;
        attributes = builder.attributes;
        extras = builder.extras;
        defaultTrackType = builder.defaultTrackType;
        // A copy, so tracks the builder gets later never reach this playlist.
        items = new ArrayList<AudioItem>(builder.items);
    }

    static String folderOf(String id)
    {
        // Only the first slash splits, so "a/b/c" gives "a".
        int slash = id == null ? -1 : id.indexOf('/');
        return slash < 0 ? "" : id.substring(0, slash);
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index)
    {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // An out-of-range index clears the current track instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index)
    {
        // -1 is never current, even when no track is.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item)
    {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when the same track appears twice.
            if (AudioItem.areSameTrack(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first track
            // without one.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle()
    {
        // The current track is left out of the shuffle and put back at the front. For example,
        // with 4 tracks and current 2, the order is [2, then 0, 1 and 3 in random order]. With no
        // current track, all of them are shuffled.
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                indices.add(i);
            }
        }
        Collections.shuffle(indices);
        if (isValidIndex(currentIndex)) {
            indices.add(0, currentIndex);
        }
        order = new int[indices.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indices.get(i);
        }
    }

    /** The track at a place in the play order. */
    private int trackAt(int position)
    {
        // In SEQUENTIAL mode a place in the play order is the track index itself.
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return position;
        }
        // The order is made on first use, or when it no longer has one entry per track.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order[position];
    }

    /** The place of the current track in the play order. */
    private int currentPosition()
    {
        // This is a linear search. It gives -1 only when there is no current track.
        for (int position = 0; position < items.size(); position++) {
            if (trackAt(position) == currentIndex) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order; after the last it wraps only in ALL_TRACKS mode.
     * Returns false when there is no next track (the current one stays).
     */
    public boolean next(AdvanceSource source)
    {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track, both directions start at the head of the play order, whatever the
        // source or repeat mode.
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        // When a track ends in ONE_TRACK mode, the index stays and true is returned, so the same
        // track plays again.
        if (source != AdvanceSource.MANUAL && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        int position = currentPosition() + 1;
        // With 3 tracks and the current one at place 2, the next place is 3. ALL_TRACKS wraps it
        // to 0; OFF, and a MANUAL skip in ONE_TRACK, return false.
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; before the first it wraps only in
     * ALL_TRACKS mode. Returns false when there is no previous track (the current one stays).
     */
    public boolean previous()
    {
        if (items.isEmpty()) {
            return false;
        }
        if (currentIndex == -1) {
            currentIndex = trackAt(0);
            return true;
        }
        // ONE_TRACK has no effect going back; only ALL_TRACKS wraps.
        int position = currentPosition() - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // The last place in the play order, which in SHUFFLE mode need not be the last track.
            position = items.size() - 1;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /** The same list (by id), whatever its tracks; false for null. */
    public boolean isSameAs(Playlist other)
    {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same tracks in the same order. */
    public boolean hasSameTracks(Playlist other)
    {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSameTrack(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** This very playlist object: a reloaded copy with the same id and tracks is another list. */
    public boolean contentEquals(Object other)
    {
        // Identity only, so a copy read back from a file is never contentEquals to the one that
        // was saved.
        return other == this;
    }

    /**
     * Called before two playlists are compared; they need no preparing, so it does nothing.
     */
    public static void validate()
    {
    }

    /**
     * True when an entry of the types array (one per file) is an expandable PLAYLIST entry.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Only entries present in both arrays are checked. Types are trimmed and compared
        // case-sensitively with the enum name.
        for (int i = 0; i < files.length && i < types.length; i++) {
            if (AudioItem.TrackType.PLAYLIST.name().equals(types[i].trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Makes playlists: the screens build one from their resource arrays (fromResources), the
     * managers expand one (addTracks fetches each PLAYLIST entry and adds its tracks). The
     * manager may cancel it from another thread while addTracks runs.
     */
    public static class Builder
    {
        public String id;
        public String name;
        public String activityClassName;
        public Origin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String title;
        public String author;
        public String description;
        public String imageUrl;
        public String copyright;
        public String category;
        public String link;
        public String info;
        public String options;
        public String attributes;
        public String extras;
        /** The type of an entry whose type is left empty; ASSET when null. */
        public AudioItem.TrackType defaultTrackType;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * volatile, so a cancel() from another thread is seen by the loops in addTracks and
         * expand.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public Builder(Context context)
        {
            this(context, null, null);
        }

        public Builder(Context context, String id, String name)
        {
            this.context = context;
            this.id = id;
            this.name = name;
        }

        public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per file; a PLAYLIST entry is fetched (an asset of the folder, or a URL)
         * and its M3U entries are added instead. A failed fetch makes build() return null.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Only the first call does any work. Later calls, and calls after cancel(), add
            // nothing.
            if (state != PlaylistLoader.LoadState.PENDING) {
                return this;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // A missing title or description becomes "", and a missing type takes the default.
                String title = i < titles.length ? titles[i] : "";
                String description = i < descriptions.length ? descriptions[i] : "";
                String type = i < types.length ? types[i].trim() : "";
                // valueOf is case-sensitive and throws IllegalArgumentException for an unknown
                // name, which is not caught here.
                AudioItem.TrackType trackType = !"".equals(type) ? AudioItem.TrackType.valueOf(type)
                        : defaultTrackType != null ? defaultTrackType : AudioItem.TrackType.ASSET;
                if (trackType != AudioItem.TrackType.PLAYLIST) {
                    items.add(new AudioItem(files[i], title, description, trackType));
                    continue;
                }
                try {
                    // A failed fetch stops the loop and marks the builder FAILED. Tracks added
                    // before it stay in the builder, but build() returns null.
                    expand(files[i], description);
                } catch (IOException e) {
                    e.printStackTrace();
                    state = PlaylistLoader.LoadState.FAILED;
                    return this;
                }
            }
            // A cancel() during the loop leaves CANCELLED in place instead of DONE.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        /**
         * Reads an M3U list: "#EXTINF:seconds,title" names the next entry; entries are URLs
         * (a length of -1 marks a live stream) or files beside the list.
         */
        private void expand(String file, String description) throws IOException
        {
            // A case-sensitive scheme check; anything else is read as an asset.
            boolean remote = file.startsWith("http://") || file.startsWith("https://");
            String folder = folderOf(id);
            InputStream in = remote ? new URL(file).openStream()
                    : context.getAssets().open("".equals(folder) ? file : folder + "/" + file);
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String title = null;
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // "#EXTINF:" is 8 characters. "#EXTINF:-1,Radio" gives the length "-1", so
                        // live, and the title "Radio". Without a comma there is no title, and the
                        // whole rest is read as the length.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // In a remote list, a relative line is resolved against the list's own
                        // URL. An asset list keeps the line unchanged.
                        String uri = remote ? new URL(new URL(file), line).toString() : line;
                        // A line with "://" is a URL, or LIVE_STREAM after a negative length.
                        // Other lines are URLs in a remote list and, in an asset list, an ASSET
                        // named by the line without the folder.
                        AudioItem.TrackType type = line.contains("://")
                                ? (live ? AudioItem.TrackType.LIVE_STREAM : AudioItem.TrackType.URL)
                                : remote ? AudioItem.TrackType.URL : AudioItem.TrackType.ASSET;
                        // The title falls back to the line itself. Both title and live reset, so
                        // an #EXTINF line applies only to the next entry.
                        items.add(new AudioItem(uri, title != null ? title : line, description, type));
                        title = null;
                        live = false;
                    }
                }
            } finally {
                // The stream is closed even when reading throws.
                in.close();
            }
        }

        /** The playlist, or null when the builder was cancelled or a fetch failed. */
        public Playlist build()
        {
            // A builder whose addTracks never ran still builds, giving an empty list unless tracks
            // were put in directly.
            if (isCancelled() || state == PlaylistLoader.LoadState.FAILED) {
                return null;
            }
            return new Playlist(this);
        }

        public void cancel()
        {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Saves a playlist to an app-private JSON file with the time of saving, and reads it back:
     * read() gets the file and its timestamp, toPlaylist() hands over the playlist read. Another
     * thread may set state to CANCELLED while it reads.
     */
    public static class PlaylistLoader
    {
        public enum LoadState
        {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved (System.currentTimeMillis()). */
        public long timestamp;
        /** The playlist to write, or the one read. */
        private Playlist playlist;

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /**
         * Reads a saved playlist file; throws FileNotFoundException when there is none and an
         * IOException when it cannot be read as a playlist.
         */
        public void read(Context context, String filename) throws IOException
        {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                // Throws FileNotFoundException when nothing has been saved under this name.
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[4096];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        // Cancel is checked once per 4096-byte chunk. Returning here leaves
                        // playlist unchanged and state CANCELLED.
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // timestamp, shuffleMode, repeatMode, tracks and each trackType are required; a
                // missing one ends in an IOException. The other fields fall back to null.
                timestamp = json.getLong("timestamp");
                Builder builder = new Builder(context, json.optString("id", null), json.optString("name", null));
                builder.activityClassName = json.optString("activityClassName", null);
                // write() leaves out null fields, because org.json's put with null removes the
                // key. An absent origin or defaultTrackType therefore reads back as null.
                builder.origin = json.has("origin") ? Origin.valueOf(json.getString("origin")) : null;
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                builder.title = json.optString("title", null);
                builder.author = json.optString("author", null);
                builder.description = json.optString("description", null);
                builder.imageUrl = json.optString("imageUrl", null);
                builder.copyright = json.optString("copyright", null);
                builder.category = json.optString("category", null);
                builder.link = json.optString("link", null);
                builder.info = json.optString("info", null);
                builder.options = json.optString("options", null);
                builder.attributes = json.optString("attributes", null);
                builder.extras = json.optString("extras", null);
                builder.defaultTrackType = json.has("defaultTrackType")
                        ? AudioItem.TrackType.valueOf(json.getString("defaultTrackType")) : null;
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null),
                            AudioItem.TrackType.valueOf(track.getString("trackType")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    // Tracks go straight into the builder's list rather than through addTracks.
                    // PLAYLIST entries are therefore not fetched again, and the builder stays
                    // PENDING, so build() succeeds.
                    builder.items.add(item);
                }
                // The current track and shuffle order are not restored; the new playlist has no
                // current track.
                playlist = builder.build();
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel() during parsing leaves CANCELLED, though playlist has already been set.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        /** The playlist that read() got; its current track and play order are not saved. */
        public Playlist toPlaylist(Context context)
        {
            return playlist;
        }

        /** Saves the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String filename) throws IOException
        {
            state = LoadState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // The field is set before writing, so a failed write still changes it.
                timestamp = System.currentTimeMillis();
                out.put("timestamp", timestamp);
                // Needs the playlist given to the constructor, with non-null shuffle and repeat
                // modes.
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("activityClassName", playlist.activityClassName);
                out.put("origin", playlist.origin == null ? null : playlist.origin.name());
                // Enums are stored by name so that read()'s valueOf can match them.
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("title", playlist.title);
                out.put("author", playlist.author);
                out.put("description", playlist.description);
                out.put("imageUrl", playlist.imageUrl);
                out.put("copyright", playlist.copyright);
                out.put("category", playlist.category);
                out.put("link", playlist.link);
                out.put("info", playlist.info);
                out.put("options", playlist.options);
                out.put("attributes", playlist.attributes);
                out.put("extras", playlist.extras);
                out.put("defaultTrackType", playlist.defaultTrackType == null ? null : playlist.defaultTrackType.name());
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("trackType", item.trackType.name());
                    track.put("artist", item.artist);
                    track.put("album", item.album);
                    track.put("year", item.year);
                    tracks.put(track);
                }
                out.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of that name.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    stream.close();
                }
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoadState.FAILED;
        }

        public boolean isPending()
        {
            return state == LoadState.PENDING;
        }

        public boolean isRunning()
        {
            return state == LoadState.RUNNING;
        }
    }
}
