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

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
