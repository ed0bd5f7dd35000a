/*
 * Runnable that closes dialog 3 on an Audio580868 and shows a long toast saying the track info is
 * unavailable.
 */
package com.mivorio.dev842139.app1020228;

import android.widget.Toast;

final class Audio580868_NoTrackInfoRunnable
        implements Runnable {

    final Audio580868 audio;

    Audio580868_NoTrackInfoRunnable(Audio580868 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
