package com.mivorio.dev842139.app1020228;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The MediaPlayer of AudioService. It tells what the loaded source supports: a live stream has no
 * position to seek to.
 */
class AudioPlayer {

    enum PlayerFeature {
        SEEK_TO
    }

    final MediaPlayer mediaPlayer;
    private boolean liveStream;

    AudioPlayer(Context context, AudioService service) {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Keeps the CPU running while the screen is off
        mediaPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(service);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
    }

    /**
     * Loads an asset file (path inside the assets) or, when it is not an asset, a URL or a live
     * stream, and starts preparing it; the service's onPrepared follows.
     */
    void prepare(Context context, String source, boolean asset, boolean isLiveStream) throws IOException {
        // Recorded first, so supports() answers for this source from now on, even when opening it
        // throws.
        liveStream = isLiveStream;
        // reset returns the player to its idle state, the only one in which setDataSource is
        // accepted, so one MediaPlayer serves every source.
        mediaPlayer.reset();
        if (asset) {
            AssetFileDescriptor afd = context.getAssets().openFd(source);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The player keeps what it needs, so the descriptor can be closed once
                // setDataSource returns.
                afd.close();
            }
        } else {
            mediaPlayer.setDataSource(source);
        }
        // Returns at once. Failures while preparing come to the service's onError.
        mediaPlayer.prepareAsync();
    }

    boolean supports(PlayerFeature feature) {
        // The feature is not checked: every feature is unsupported for a live stream and supported
        // otherwise.
        return !liveStream;
    }

    void start() {
        mediaPlayer.start();
    }

    void pause() {
        mediaPlayer.pause();
    }

    void seekTo(int msec) {
        mediaPlayer.seekTo(msec);
    }

    int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    int getDuration() {
        return mediaPlayer.getDuration();
    }

    void release() {
        mediaPlayer.release();
    }
}
