/*
 * A playback service built on AudioService that matches action strings in onStartCommand to play,
 * pause, skip, stop, rewind, URL and conditional play or pause calls. Its playback and metadata
 * hooks are empty. A receiver registered in onCreate and removed in onDestroy turns the
 * audio-becoming-noisy broadcast into a pause. Audio focus uses one lazily built AudioFocusRequest
 * on API 26 and above and the legacy stream call below that. onPrepared marks the state as
 * Playing, updates the notification and then starts playback.
 */
package com.mivorio.dev842139.app1020228;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    
    /**
     * Builds a PAUSE intent and passes it straight to onStartCommand on this instance, so the
     * pause runs at once in the same call and never goes through startService.
     */
    private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
	    		Intent pauseIntent = new Intent("com.mivorio.dev842139.app1020228.soundboard.action.PAUSE", null, context, AudioService.class);
	            pauseIntent.putExtra("com.mivorio.dev842139.app1020228.extra.IGNORE_PAUSE_IF_STOPPED", true);
	    		SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
		}
	};
    
	@Override
	public final String getPlayAction() {
		return "com.mivorio.dev842139.app1020228.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.mivorio.dev842139.app1020228.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.mivorio.dev842139.app1020228.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.mivorio.dev842139.app1020228.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.mivorio.dev842139.app1020228.soundboard.action.REWIND";
	}

	@Override
	final int getQueueType() {
		return 1;
	}

	@Override
	final int getSessionType() {
		return 2;
	}

	@Override
	protected final void setSource(String source) {
	}

	@Override
	final void play(Intent intent) {
		// Restart from the beginning when a sound is already playing
		if (playbackState == PlaybackState.Playing && player != null && player.supports(AudioPlayer.PlayerFeature.SEEK_TO)) {
			player.seekTo(0);
		}
		
		// The base play runs whether or not the seek happened, so the player only rewinds when it
		// reports SEEK_TO support.
		super.play(intent);
	}
	
	@Override
	protected final void onPlaybackCompleted() {
	}

	@Override
	protected final void onPlaybackStopped() {
	}

	@Override
	protected final void onPlaybackPaused() {
	}

	@Override
	protected final void onPlaybackStarted() {
	}

	@Override
	protected final void onMetadataUpdated(String name, long length) {
	}

	protected AudioFocusRequest focusRequest = null;

	@Override
	final void requestAudioFocus() {
		// focusState becomes Focused only when the listener reports the request granted. A call
		// made while already Focused, or with no listener, leaves the state unchanged.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(getFocusRequest())) {
				focusState = FocusState.Focused;
			}
		} else {
			if(focusState != FocusState.Focused && focusListener != null && focusListener.requestFocusLegacy(android.media.AudioManager.STREAM_MUSIC)) {
				focusState = FocusState.Focused;
			}
		}
	}

	@Override
	final AudioFocusRequest getFocusRequest() {
		// Built once and cached, so requestAudioFocus and releaseAudioFocus give the listener the
		// same object. It asks for transient, duck-able focus and accepts a delayed grant.
		if (focusRequest == null) {
			focusRequest = new AudioFocusRequest.Builder(android.media.AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(focusListener)
					.build();
		}
		return focusRequest;
	}

	@Override
	final void releaseAudioFocus() {
		// This mirrors requestAudioFocus: the state drops to NoFocus only if it was Focused and
		// the listener reports that the abandon succeeded.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			if (focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocus(getFocusRequest()))	{
				focusState = FocusState.NoFocus;
			}
		} else {
			if(focusState == FocusState.Focused && focusListener != null && focusListener.abandonFocusLegacy()) {
				focusState = FocusState.NoFocus;
			}
		}
	}
	
	@Override
	public void onCreate()  {
		super.onCreate();
		
		// Registration uses the application context, and any exception is caught. In that case the
		// service runs without the noisy-audio pause.
		try {
			getApplicationContext().registerReceiver(noisyReceiver, new IntentFilter(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			// unregisterReceiver throws if the receiver was never registered, for example after a
			// failed onCreate, and the catch absorbs that.
			getApplicationContext().unregisterReceiver(noisyReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public IBinder onBind(Intent objIndent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action does nothing. START_NOT_STICKY tells the system not
		// to recreate the service after it is killed.
		if(intent != null) {
			String action = intent.getAction();
			if("com.mivorio.dev842139.app1020228.soundboard.action.PLAY".equals(action)) {
				this.play(intent);
			} else if("com.mivorio.dev842139.app1020228.soundboard.action.PAUSE".equals(action)) {
				this.pause(true);
			} else if("com.mivorio.dev842139.app1020228.soundboard.action.SKIP".equals(action)) {
				this.skip();
			} else if("com.mivorio.dev842139.app1020228.soundboard.action.STOP".equals(action)) {
				this.stop();
			} else if("com.mivorio.dev842139.app1020228.soundboard.action.REWIND".equals(action)) {
				this.rewind();
			} else if("com.mivorio.dev842139.app1020228.soundboard.action.URL".equals(action)) {
				this.playUrl(intent);
			} else if("com.mivorio.dev842139.app1020228.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				this.pauseIfPlaying();
			} else if("com.mivorio.dev842139.app1020228.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				this.playIfPaused(intent);
			}
		}
		
		return START_NOT_STICKY;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The state is set to Playing before the notification changes and before startPlayback.
		// The title gains the localized playing text in parentheses, so "Bell" becomes "Bell
		// (<playing text>)".
		setPlaybackState(PlaybackState.Playing);
		
		String title = getTrackTitle();
		title += " (" + getString(R.string.audio_notification_playing) + ")";
		updateNotificationText(title);

		startPlayback();
	}
}
