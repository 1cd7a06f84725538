package com.zenbenia.InStreamPlayer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts VideoPlayerActivity as the host does and runs the main looper while the app's threads
 * work. After each test the activity's update loop is ended, since the activity is never stopped
 * (its onStop exits the process).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
	protected VideoPlayerActivity activity;

	protected VideoPlayerActivity startActivity() {
		activity = Robolectric.buildActivity(VideoPlayerActivity.class).setup().get();
		run(500);
		return activity;
	}

	/** Lets the app's threads work for about ms while the main looper runs the same app time. */
	protected void run(long ms) {
		for (long t = 0; t < ms; t += 50) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	@After
	public void endLoops() {
		if (activity != null)
			VideoPlayerActivity.app.isPlaying = false;
	}
}
