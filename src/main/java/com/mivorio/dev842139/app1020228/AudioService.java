package com.mivorio.dev842139.app1020228;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current playlist; the audio screens bind and start it.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    public enum FocusState {
        Focused, NoFocus
    }

    /**
     * A playlist manager has loaded a saved playlist (called on its worker thread).
     */
    static void onPlaylistLoaded(Playlist playlist) {
    }

    /**
     * A playlist manager has expanded a playlist (called on its worker thread).
     */
    static void onPlaylistExpanded(Playlist playlist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
