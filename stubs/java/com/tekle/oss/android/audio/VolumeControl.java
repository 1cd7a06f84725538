// Stand-in for the tekle VolumeControl library (com.tekle.oss.android.audio), which no package
// registry serves. Written from its callers in this app: sets the music stream volume and tells
// listeners when that volume is changed elsewhere (hardware keys, other apps).
package com.tekle.oss.android.audio;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

public class VolumeControl {

	public interface VolumeChangeListener {
		void volumeChanged(float value);
	}

	private static final long MONITOR_INTERVAL_MS = 250;
	private static VolumeControl shared;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<VolumeChangeListener> listeners = new ArrayList<VolumeChangeListener>();
	private Activity activity;
	private AudioManager audioManager;
	private int lastVolume = -1;

	private final Runnable monitor = new Runnable() {
		public void run() {
			checkVolume();
			handler.postDelayed(this, MONITOR_INTERVAL_MS);
		}
	};

	public static synchronized VolumeControl sharedVolumeControl() {
		if (shared == null || shared.handler.getLooper() != Looper.getMainLooper())
			shared = new VolumeControl();
		return shared;
	}

	// The control serves one activity at a time: configuring it for another activity drops the
	// listeners of the previous one. The volume goes through the music stream, which the player
	// plays on, so the player itself is not touched.
	public void configure(Activity activity, MediaPlayer player) {
		if (this.activity != activity)
			listeners.clear();
		this.activity = activity;
		audioManager = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
	}

	public void addVolumeChangeListener(VolumeChangeListener listener) {
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	// value from 0 to 1
	public void setVolume(float value) {
		if (audioManager == null)
			return;
		if (value < 0)
			value = 0;
		if (value > 1)
			value = 1;
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int volume = Math.round(value * max);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
		// set here, so the monitor does not report it back
		lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	// polls the music stream volume on the main thread: the first poll reports the current
	// volume, later ones report changes made elsewhere
	public void startVolumeMonitor() {
		lastVolume = -1;
		handler.removeCallbacks(monitor);
		handler.postDelayed(monitor, MONITOR_INTERVAL_MS);
	}

	private void checkVolume() {
		if (audioManager == null)
			return;
		int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (volume == lastVolume)
			return;
		lastVolume = volume;
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float value = max > 0 ? (float) volume / max : 0;
		for (VolumeChangeListener l : new ArrayList<VolumeChangeListener>(listeners))
			l.volumeChanged(value);
	}
}
