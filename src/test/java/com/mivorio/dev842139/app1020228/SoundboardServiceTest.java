/*
 * Checks SoundboardService's restart, focus and noisy-audio handling. setUp binds the service with
 * AudioServiceTest's helpers, hands it a test playlist, starts playback and lets 400 ms of
 * main-looper time pass, so each test begins with a sound partway through.
 */
package com.mivorio.dev842139.app1020228;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {

    SoundboardService service;

    @Before
    public void setUp() {
        // Every source reports a 1000 ms duration, so after 400 ms the sound is still playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = AudioServiceTest.bind(SoundboardService.class);
        service.setPlaylist(AudioServiceTest.playlist("Test/playlist_0"));
        AudioServiceTest.start(service, service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void playWhilePlayingStartsTheSoundOver() {
        // A precondition: the position must have moved, or the restart check below would prove
        // nothing.
        assertTrue(service.getCurrentPosition() > 0);

        // A second play action while playing starts the sound over at 0 rather than pausing it.
        AudioServiceTest.start(service, service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
        assertEquals(0, service.getCurrentPosition());
        // Focus is held with the soundboard's own request
        AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        // The request the AudioManager shadow last saw must be the very object the service holds,
        // asking for transient focus that others may duck under.
        assertSame(service.getFocusRequest(), shadowOf(audioManager).getLastAudioFocusRequest().audioFocusRequest);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, service.getFocusRequest().getFocusGain());
    }

    @Test
    public void headphonesUnpluggedPauseTheSound() {
        // The broadcast reaches the service's receiver only once the main looper runs.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPaused());
    }
}
